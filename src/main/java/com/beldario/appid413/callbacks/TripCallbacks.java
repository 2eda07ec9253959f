package com.beldario.appid413.callbacks;

/**
 * Trip flow hooks; sendRoute's needsId flag travels with the id, value and userId strings.
 */
public interface TripCallbacks {

    void showAgreement();

    void hideAnnouncement();

    void reroute();

    void arrive();

    void setStatus(boolean muted, String msg);

    void showError(String message);

    void showInfo(String announce);

    void sendRoute(String id, String value, String userId, boolean needsId);
}
