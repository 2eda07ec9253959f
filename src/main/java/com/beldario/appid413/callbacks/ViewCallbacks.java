package com.beldario.appid413.callbacks;

/**
 * The download button's actions on the offline map: start, check the button's state, cancel.
 */
public interface ViewCallbacks {

    void startDownload();

    void checkDownloadButton();

    void cancelDownload();
}
