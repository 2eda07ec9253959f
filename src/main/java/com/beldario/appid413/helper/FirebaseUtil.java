package com.beldario.appid413.helper;

import android.os.Bundle;

import com.beldario.appid413.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase events, sent only with the user's analytics consent.
 */
public class FirebaseUtil {

    public void logEvent(String event, Bundle params) {
        // Consent is checked on every call, so withdrawing it stops events at once.
        if (Prefs.isCanSendAnalytics()) {
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent(event, params);
        }
    }
}
