/*
 * Declares two analytics calls: a Firebase event by id, and a category/event/label event.
 */
package com.beldario.appid413.callbacks;

public interface AnalyticsSender {
    void sendFirebaseEvent(String id);

    void sendEvent(String category, String event, String label);
}
