package com.beldario.appid413.activities;

public class PreferenceKeys {

    public static final String POP_UP_DISABLED = "pop_up_disabled";

    public static final String TRACKER_ENABLED = "tracker_enabled";
}
