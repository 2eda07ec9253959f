package com.beldario.appid413.helper;

public class GDPR {

    /**
     * Analytics follow the ad consent just stored by Prefs.setTailorAds: no consent, no analytics.
     */
    public static void saveIsUseAnalyticsStatus() {
        // Until this runs again, a later change of the ad consent is not reflected.
        Prefs.setCanUserSendAnalytics(Prefs.isTailorAds());
    }
}
