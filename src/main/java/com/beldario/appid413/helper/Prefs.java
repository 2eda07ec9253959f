/*
 * Typed getters and setters over app-wide preference keys, each a one-line call into PrefsIoUtil
 * with a fixed key and a default for when nothing is stored. The class holds no state of its own.
 * Every value lives in the default shared preferences, so whatever a setter writes is returned by
 * the matching getter anywhere in the app. Some values are stored as one type and read as a flag:
 * premium is an int and paid status is a string. Several keys, such as the map borders, the web
 * style level, the offline map name and the banner id, are only read here.
 */
package com.beldario.appid413.helper;

public class Prefs {

    /**
     * The key text differs from the constant name, and renaming it would leave values already
     * stored under the old text unread.
     */
    private static final String IS_PREMIUM_PREF = "offline_map_access";
    private static final String TAILOR_ADS_STATUS_PREF = "tailor_ads_status_pref";
    private static final String TAILOR_ADS_PREF = "tailor_ads_pref";
    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";
    private static final String OFFLINE_MAP_NAME_PREF = "offline_map_name";
    private static final String IS_POWER_DEVICE_PREF = "is_power_device";

    private static final String STYLE_FROM_WEB_REF = "style_level";
    private static final String STYLE_SAVED_LEVEL_REF = "saved_map_style_level";
    private static final String LEFT_BORDER = "map_border_left";
    private static final String BOTTOM_BORDER = "map_border_bottom";
    private static final String RIGHT_BORDER = "map_border_right";
    private static final String TOP_BORDER = "map_border_top";
    private static final String ADMOB_BANNER_PREF = "admob_number_banner";
    private static final String UUID_PREF = "uuid_pref";
    private static final String PRICE_PREF = "price_pref";
    private static final String IS_MILES = "is_miles";
    private static final String ROUTE_TYPE_PREF = "route_type";
    private static final String IS_APP_PAID = "is_offline_map_paid";
    private static final String IS_TURN_ENABLED = "is_turn_enabled";
    /**
     * Each date method adds a map type to this prefix, e.g. type "vector" gives the key
     * map_build_date_v3_server_vector, so every type keeps its own date.
     */
    private static final String MAP_DATE_SERVER_PREFIX = "map_build_date_v3_server_";

    public static void setMapDateFromServer(String type, String date) {
        PrefsIoUtil.setString(MAP_DATE_SERVER_PREFIX + type, date);
    }

    public static String getMapDateFromServer(String type) {
        return PrefsIoUtil.getString(MAP_DATE_SERVER_PREFIX + type, "");
    }

    public static String getOfflineMapName() {
        return PrefsIoUtil.getString(OFFLINE_MAP_NAME_PREF, "");
    }

    public static void setDevicePower(boolean isPower) {
        PrefsIoUtil.setBoolean(IS_POWER_DEVICE_PREF, isPower);
    }

    public static boolean isDevicePower() {
        // Defaults to true, so a device that was never marked counts as powerful.
        return PrefsIoUtil.getBoolean(IS_POWER_DEVICE_PREF, true);
    }


    public static int getMapStyleFromWeb() {
        return PrefsIoUtil.getInt(STYLE_FROM_WEB_REF, 0);
    }

    public static void setMapStyle(int level) {
        PrefsIoUtil.setInt(STYLE_SAVED_LEVEL_REF, level);
    }

    public static int getSavedMapStyle() {
        return PrefsIoUtil.getInt(STYLE_SAVED_LEVEL_REF, 0);
    }

    /**
     * Returns the raw stored text, while isAppPaid reads the same key as a flag.
     */
    public static String isAppPaidString() {
        return PrefsIoUtil.getString(IS_APP_PAID, "0");
    }

    public static boolean isAppPaid() {
        // Any stored text other than exactly "0" counts as paid, e.g. "1" or "2". An absent key
        // falls back to "0" and gives false.
        return !PrefsIoUtil.getString(IS_APP_PAID, "0").equals("0");
    }

    public static void setRouteType(boolean isFoot) {
        PrefsIoUtil.setBoolean(ROUTE_TYPE_PREF, isFoot);
    }

    public static boolean isRouteTypeFoot() {
        return PrefsIoUtil.getBoolean(ROUTE_TYPE_PREF, false);
    }

    public static boolean isMiles() {
        return PrefsIoUtil.getBoolean(IS_MILES, false);
    }

    public static void setIsMiles(boolean isMiles) {
        PrefsIoUtil.setBoolean(IS_MILES, isMiles);
    }

    public static void savePrice(String price) {
        PrefsIoUtil.setString(PRICE_PREF, price);
    }

    public static String getPrice() {
        return PrefsIoUtil.getString(PRICE_PREF, "");
    }

    public static String getUUID() {
        return PrefsIoUtil.getString(UUID_PREF, "");
    }

    public static void setUUID(String uuid) {
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }

    public static String getAdmobBanner() {
        return PrefsIoUtil.getString(ADMOB_BANNER_PREF, "");
    }


    /**
     * Boxes a primitive read, so the result is never null.
     */
    public static Boolean isTurnEnabled() {
        return PrefsIoUtil.getBoolean(IS_TURN_ENABLED, false);
    }

    public static void setIsTurnEnabled(boolean isTurnEnabled) {
        PrefsIoUtil.setBoolean(IS_TURN_ENABLED, isTurnEnabled);
    }

    public static String getLeftBorder() {
        return PrefsIoUtil.getString(LEFT_BORDER, "");
    }

    public static String getBottomBorder() {
        return PrefsIoUtil.getString(BOTTOM_BORDER, "");
    }

    public static String getRightBorder() {
        return PrefsIoUtil.getString(RIGHT_BORDER, "");
    }

    public static String getTopBorder() {
        return PrefsIoUtil.getString(TOP_BORDER, "");
    }


    public static void setPremium(int access) {
        PrefsIoUtil.setInt(IS_PREMIUM_PREF, access);
    }

    public static boolean isPremium() {
        // Only the int 1 means premium. 0, 2 or -1 all give false, though setPremium accepts any
        // int.
        return PrefsIoUtil.getInt(IS_PREMIUM_PREF, 0) == 1;
    }


    public static boolean isCanSendAnalytics() {
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }

    public static void setCanUserSendAnalytics(boolean isCan) {
        PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, isCan);
    }

    public static int getAnalyticsConsentStatus() {
        // With nothing saved, the consent status reads as 0, just as the tailor-ads status and
        // both consent flags read as 0 or false.
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, 0);
    }

    public static void setAnalyticsConsentStatus(int status) {
        PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, status);
    }

    public static void setTailorAdsStatus(int status) {
        PrefsIoUtil.setInt(TAILOR_ADS_STATUS_PREF, status);
    }

    public static int getTailorAdsStatus() {
        return PrefsIoUtil.getInt(TAILOR_ADS_STATUS_PREF, 0);
    }

    public static boolean isTailorAds() {
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean isTailorAds) {
        PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, isTailorAds);
    }
}
