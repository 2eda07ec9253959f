package com.beldario.appid413.activities;

import android.content.Context;

import com.beldario.appid413.ads.PromoHelper;
import com.beldario.appid413.helper.Helper;

class NetworkChecker {

    static boolean isOnline(Context context) {
        return new Helper(context).isInternetAvailable();
    }

    static void openUrl(Context context, String url) {
        new PromoHelper().openLink(context, url);
    }
}
