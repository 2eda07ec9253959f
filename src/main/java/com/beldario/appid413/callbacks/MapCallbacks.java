package com.beldario.appid413.callbacks;

/**
 * Map control hooks; moveCamera takes the zoom as a String, so callers pass text, not a number.
 */
public interface MapCallbacks {

    boolean isRunning();

    void refresh();

    void stop();

    void start2();

    void show2();

    void hide();

    void setLocked(boolean showTilt);

    void setEnabled(boolean simulating);

    void setVisible(boolean back);

    void setMuted(boolean b);

    void moveCamera(double lat, double lon, String zoom);
}
