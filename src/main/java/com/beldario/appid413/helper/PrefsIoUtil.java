/*
 * Static wrapper over the app's default SharedPreferences, reached on every call through the
 * context from MyApplication. Each value type has two overload pairs. The int versions turn a
 * string resource id into the key text via getKey and then delegate to the String versions, which
 * do the actual reads and writes. Reads return the caller's default when a key is absent. Writes
 * open a fresh editor and finish with apply(), so the in-memory value changes at once while the
 * disk write happens in the background. Separate setter calls are therefore never grouped into one
 * atomic edit.
 */
package com.beldario.appid413.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid413.MyApplication;

import java.util.Collections;
import java.util.Set;

public final class PrefsIoUtil {


    public static String getString(int keyRes, String def) {
        return getString(getKey(keyRes), def);
    }

    public static void setString(int keyRes, String value) {
        setString(getKey(keyRes), value);
    }

    public static Set<String> getStringSet(int keyRes, Set<String> def) {
        return getStringSet(getKey(keyRes), def);
    }

    public static void setStringSet(int keyRes, Set<String> value) {
        setStringSet(getKey(keyRes), value);
    }


    public static long getLong(int keyRes, long def) {
        return getLong(getKey(keyRes), def);
    }

    public static void setLong(int keyRes, long value) {
        setLong(getKey(keyRes), value);
    }


    public static int getInt(int keyRes, int def) {
        return getInt(getKey(keyRes), def);
    }

    public static void setInt(int keyRes, int value) {
        setInt(getKey(keyRes), value);
    }


    public static boolean getBoolean(int keyRes, boolean def) {
        return getBoolean(getKey(keyRes), def);
    }

    public static void setBoolean(int keyRes, boolean value) {
        setBoolean(getKey(keyRes), value);
    }


    public static String getString(String key, String def) {
        return getPreferences().getString(key, def);
    }

    public static void setString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public static Set<String> getStringSet(String key, Set<String> def) {
        Set<String> targetSet = getPreferences().getStringSet(key, def);
        // The stored set is wrapped read-only, so a caller's add or remove throws
        // UnsupportedOperationException instead of altering the set held by the preferences. A
        // null default with no stored value passes through as null.
        return (targetSet == null) ? null : Collections.unmodifiableSet(targetSet);
    }

    public static void setStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }


    public static long getLong(String key, long def) {
        return getPreferences().getLong(key, def);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }


    public static int getInt(String key, int def) {
        return getPreferences().getInt(key, def);
    }

    public static void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }


    public static boolean getBoolean(String key, boolean def) {
        return getPreferences().getBoolean(key, def);
    }

    public static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }


    public static void remove(int keyRes) {
        remove(getKey(keyRes));
    }

    public static void remove(String key) {
        edit().remove(key).apply();
    }


    public static boolean contains(int keyRes) {
        return getPreferences().contains(getKey(keyRes));
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }


    /**
     * Formats the resource string with args. The int overloads pass none, so their key is the
     * resource text as it stands.
     */
    public static String getKey(int keyRes, Object... args) {
        return getResources().getString(keyRes, args);
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    private static Context getContext() {
        return MyApplication.getAppContext();
    }

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private PrefsIoUtil() {
    }
}
