package com.beldario.appid413.activities;

public class PreferenceKeys2 {

    public static final String TRACKER_ENABLED = "tracker_enabled";
}
