package com.beldario.appid413.binder_module;

import android.app.Activity;
import android.content.Intent;

import com.beldario.appid413.ads.PromoHelper;
import com.beldario.appid413.callbacks.AnalyticsSender;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.map_module.MapHelper;
import com.beldario.appid413.objects.MyGeoPoint;
import com.beldario.appid413.start.StartActivity;

/**
 * Binds links and other regions to this map: whether a point lies inside the map borders, and
 * opening a region: this one at a point through the start screen, another in its own app.
 */
public class BindHelper {

    public enum BindSource {
        Scheme
    }

    public BindHelper(MyPreferencesManager preferences) {
    }

    public boolean isInsideBorders(double latitude, double longitude) {
        return MapHelper.isPointInMap(latitude, longitude);
    }

    /**
     * This app's own region starts the start screen, which checks the data and then opens the map at
     * the point. Another region is its own app, com.beldario.appid<appId>, opened when installed,
     * else its store page.
     */
    public void openRegion(Activity activity, AnalyticsSender analytics, String appId, String name,
                           MyGeoPoint point, BindSource source) {
        // Sent before the branch, so the event is logged for this region and for other regions
        // alike.
        analytics.sendEvent("bind", source.name(), appId + " " + name);
        String ownAppId = new Settings().getAppId(activity);
        if (!ownAppId.equals(appId)) {
            // Sibling packages differ only in the app id: with own id "413" and appId "12",
            // com.beldario.appid413 becomes com.beldario.appid12. replace changes every occurrence
            // of the own id.
            String packageName = activity.getPackageName().replace(ownAppId, appId);
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            // Null when the package is not installed or has no launcher activity; then its store
            // page opens instead.
            if (launch == null) {
                new PromoHelper().openInMarket(activity, packageName);
            } else {
                activity.startActivity(launch);
            }
            return;
        }
        Intent intent = new Intent(activity, StartActivity.class);
        // These extra keys are what StartActivity receives; renaming one here alone drops that
        // value.
        intent.putExtra("my_geo_point", point);
        intent.putExtra("is_need_easymap_activity", true);
        activity.startActivity(intent);
    }
}
