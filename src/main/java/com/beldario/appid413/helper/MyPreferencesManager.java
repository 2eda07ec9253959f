package com.beldario.appid413.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Typed access to the default SharedPreferences, the same file that PrefsIoUtil uses. Absent
 * strings read as "", absent numbers as 0.
 */
public class MyPreferencesManager {

    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        // apply writes to disk in the background; the new value is readable at once in this
        // process.
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        // Throws ClassCastException if the key holds another type, such as a long saved under it.
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long loadLongPreferences(String key) {
        // The stored value must be a long; an int saved under the key fails this read.
        return preferences.getLong(key, 0);
    }

    public void saveLongPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float loadFloatPreferences(String key) {
        return preferences.getFloat(key, 0);
    }

    public void saveFloatPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stored as Gson JSON, so loadSerializable needs the class to read it back.
     */
    public void saveSerializable(String key, Serializable value) {
        // Gson writes the fields as JSON; Java serialization is not used, Serializable only limits
        // what callers pass.
        saveStringPreferences(key, new Gson().toJson(value));
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Object loadSerializable(String key, Class<?> type) {
        // A null default, not "", tells an absent key apart from a stored empty string.
        String json = preferences.getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }
}
