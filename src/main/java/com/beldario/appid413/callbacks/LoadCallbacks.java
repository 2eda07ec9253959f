package com.beldario.appid413.callbacks;

/**
 * The rating prompt's answers: a low rating, a high rating with the app's package name, or later.
 */
public interface LoadCallbacks {

    void onLowRating();

    void onHighRating(String packageName);

    void onRateLater();
}
