package com.beldario.appid413.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.start.PopUpItem;

import java.util.ArrayList;

/**
 * Promotion shown around the map: the top banner and the pop-up's items, and the links they open.
 */
public class PromoHelper {

    /**
     * Users without premium get the banner between the status bar and the toolbar.
     */
    public boolean isPromoAvailable(Context context) {
        return !Prefs.isPremium();
    }

    /**
     * There is no cross-promotion source, so the list starts empty; the pop-up adds its premium
     * item to it.
     */
    public ArrayList<PopUpItem> buildPromoItems(Context context) {
        return new ArrayList<>();
    }

    public void openInMarket(Context context, String packageName) {
        // Without an app that handles the market scheme, startActivity throws
        // ActivityNotFoundException.
        openLink(context, "market://details?id=" + packageName);
    }

    public void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires NEW_TASK when starting from a context that is not an Activity, such as
        // the application context AllInOne passes.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
