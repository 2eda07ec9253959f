/*
 * Declares what the report screen calls on its host: toasts and dismissal, logging at three
 * levels, progress, terms visibility, premium and token lookup, and analytics events.
 */
package com.beldario.appid413.callbacks;

public interface ReportCallbacks {

    void showToast(String message);

    void clear();

    void dismiss();

    void setFlag(boolean code, String tag);

    void logError(String msg);

    boolean isPremium();

    String getToken();

    void logWarning(String msg);

    void logMessage(String msg);

    void sendReport(String mapid, String token, String userId, boolean isPremium);

    void setProgress(int progress);

    void showTerms();

    void hideTerms();

    void setMessage(boolean o, String val);

    /**
     * Takes the map id, departure, destination, token and user id, in that order, and returns the
     * URL as a string.
     */
    String buildUrl(String mapid, String departure, String destination, String token, String userId);

    void finish();

    void sendEvent(String category, String event, String label);

    void cancel();
}
