/*
 * Turns the tracker off when a broadcast with the action "stop" arrives, by saving false under
 * PreferenceKeys.TRACKER_ENABLED; any other action, or a null intent, leaves the preference
 * unchanged.
 */
package com.beldario.appid413.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid413.activities.PreferenceKeys;
import com.beldario.appid413.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver {


    public TrackerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TrackerReceiver", "onReceive");

        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("stop")) {
                new MyPreferencesManager(context).saveBooleanPreferences(PreferenceKeys.TRACKER_ENABLED, false);
            }
        }
    }
}
