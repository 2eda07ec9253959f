/*
 * Passes messages straight to Android's Log at debug level.
 */
package com.beldario.appid413.helper;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
