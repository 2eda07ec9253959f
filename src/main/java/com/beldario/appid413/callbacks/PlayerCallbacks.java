/*
 * Declares player hooks: pause, seek, banner, web view, clearing video and reset.
 */
package com.beldario.appid413.callbacks;

public interface PlayerCallbacks {

    void pause();

    void seekTo(int i);

    void showBanner();

    void clearVideo();

    void showWeb();

    void reset();
}
