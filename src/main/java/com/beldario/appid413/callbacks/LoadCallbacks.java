package com.beldario.appid413.callbacks;

/**
 * Load lifecycle hooks covering start, end and error with a message.
 */
public interface LoadCallbacks {

    void onLoadEnd();

    void onLoadError(String msg);

    void onLoadStart();
}
