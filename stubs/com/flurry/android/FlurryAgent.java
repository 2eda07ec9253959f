// Stand-in for the Flurry analytics agent: the session, events and errors are written to the log,
// nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.e(TAG, errorId + ": " + message, error);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            // The flag is ignored: no uncaught-exception handler is installed, unlike Flurry.
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d(TAG, "session started");
        }
    }
}
