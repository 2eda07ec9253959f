package com.beldario.appid413.helper;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Flurry events and errors, sent only with the user's analytics consent.
 */
public class FlurryUtil {

    public static void logEvent(String event, Map<String, String> params) {
        // Checked per call, so consent can change between events.
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.logEvent(event, params);
        }
    }

    public static void onError(String errorId, String message, Throwable error) {
        // Errors too are dropped without analytics consent.
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.onError(errorId, message, error);
        }
    }
}
