package com.beldario.appid413.activities;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the latest registered activity without keeping it alive.
 */
class ActivityTracker {

    private static WeakReference<Activity> current;

    static void register(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
