/*
 * Holds constants for server hosts, API paths, purchase SKUs and analytics ids, plus helpers that
 * build request URLs and database file names around the fixed app id "413". The static URL builder
 * joins MAIN_URL2, a path and query parameters. The instance helpers use getAppId, which returns
 * the same id for any context. getDbFileName creates a StartHelper only to ask it for the patch
 * expansion file name. isDbPath classifies a database name with a regular expression.
 */
package com.beldario.appid413.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid413.maps.StartHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {

    public static final boolean isLoadImagesFromWeb = true;
    public static final boolean isUserCanChangeId = false;
    public static final boolean isEasyMap = true;
    public static final boolean SHOW_OFFLINE_MAP = true;
    public static final int USER_DB_VERSION = 5;
    public static final String MAP_SKU_SALE = "offline_map_access_sale";
    public static final String MAP_SKU = "offline_map_access413";
    public static final String FLURRY_OFFLINE_MAPS_ALONE = "YOUR_FLURRY_OFFLINE_MAPS_ALONE_KEY";
    public static final String FLURRY_OFFLINE_MAPS = "YOUR_FLURRY_OFFLINE_MAPS_KEY";
    public static final String FLURRY_GUIDE_SEPARATE = "YOUR_FLURRY_GUIDE_SEPARATE_KEY";
    public static final String FLURRY_GUIDE = "YOUR_FLURRY_GUIDE_KEY";
    public static final String APP_RELATIONS2 = "/api.php?action=getRelation&relationVersion=3";
    public static final String MAIN_URL = "http://mt.example";
    public static final String MAIN_URL2 = "http://api.mt.example";
    private static final String ID = "413";
    private static final String TAG = "Settings";
    private static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=";
    public static final String ADMOB_FOR_MAP = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String ANALYTICS_FOR_GUIDE = "UA-XXXXXXXX-3";
    public static final String ANALYTICS_FOR_SERVICES = "UA-XXXXXXXX-4";
    public static final String ANALYTICS_FOR_EASYMAP = "UA-XXXXXXXX-2";
    public static final String ANALYTICS_FOR_REMINDERS = "UA-XXXXXXXX-5";
    public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-XXXXXXXX-10";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-XXXXXXXX-6";
    public static final String ANALYTICS_FOR_TOURISTS = "UA-XXXXXXXX-7";
    public static final String ANALYTICS_FOR_RESIDENTS = "UA-XXXXXXXX-8";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-XXXXXXXX-9";
    public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-XXXXXXXX-11";
    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";

    /**
     * Appends the default locale's language and then the app id, e.g. language "en" and id "413"
     * end the URL with lang=en&appId=413.
     */
    public static String getCenterMenuUrl(String appId) {
        String lang = Locale.getDefault().getLanguage();

        lang += "&appId=";

        return MAIN_URL2 + CENTER_MENU + lang + appId;
    }

    public String getSqliteUrl(Context context) {
        // For id 413 this gives /files/sqliteForAll/413/main.sqlite under MAIN_URL.
        return MAIN_URL + "/files/sqliteForAll/" + getAppId(context) + "/main.sqlite";

    }

    public String getDbFileName(Context context, String tag) {
        // The anonymous subclass gives updateZipStatus an empty body, so no zip status is reported
        // while the helper is used here.
        StartHelper startHelper = new StartHelper(context, getAppId(context), new MyPreferencesManager(context)) {

            @Override
            public void updateZipStatus(String textFromWeb) {

            }
        };

        return startHelper.getAPKExpansionFiles("patch");
    }

    public static boolean isDbPath(String dbName) {
        // The dot is not escaped and the end is not anchored, so any one character may sit before
        // "sqlite" and more text may follow it.
        Pattern p = Pattern.compile("^main[0-9]+.sqlite");
        Matcher m = p.matcher(dbName);
        // Returns false for names that begin with main, digits and then sqlite, e.g.
        // main413.sqlite. Returns true otherwise, e.g. for main.sqlite or db413.sqlite.
        return !m.find();
    }

    public String getDbFileNameIfDbNotExisting(Context context) {
        // For id 413 this gives main413.sqlite, a name for which isDbPath returns false.
        return "main" + getAppId(context) + ".sqlite";
    }

    public String getAppId(Context context) {
        Log.d(TAG, "ID: " + ID);
        return ID;
    }
}
