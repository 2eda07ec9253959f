package com.beldario.appid413.helper;

import android.content.Context;
import android.net.Uri;

import com.beldario.appid413.MyApplication;
import com.beldario.appid413.ads.PromoHelper;

public class AllInOne {

    /**
     * Opens this app's store page; source is passed on as the install referrer.
     */
    public static void openInAppStore(String source) {
        // This is an application context, so openLink adds NEW_TASK.
        Context context = MyApplication.getAppContext();
        String url = "market://details?id=" + context.getPackageName()
                + "&referrer=" + Uri.encode("utm_source=" + source);
        new PromoHelper().openLink(context, url);
    }
}
