package com.beldario.appid413.callbacks;

/**
 * Settings hooks; setZoom takes an int progress value.
 */
public interface SettingsCallbacks {

    void setSound(boolean isChecked);

    void setZoom(int progress);
}
