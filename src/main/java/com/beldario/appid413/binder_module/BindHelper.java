package com.beldario.appid413.binder_module;

import android.app.Activity;
import android.content.Intent;

import com.beldario.appid413.callbacks.AnalyticsSender;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.map_module.MapHelper;
import com.beldario.appid413.objects.MyGeoPoint;
import com.beldario.appid413.start.StartActivity;

/**
 * Binds links and other regions to this map: whether a point lies inside the map borders, and
 * opening a region at a point through the start screen.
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
     * Starts the start screen, which checks the data and then opens the map at the point.
     */
    public void openRegion(Activity activity, AnalyticsSender analytics, String appId, String name,
                           MyGeoPoint point, BindSource source) {
        analytics.sendEvent("bind", source.name(), appId + " " + name);
        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("my_geo_point", point);
        intent.putExtra("is_need_easymap_activity", true);
        activity.startActivity(intent);
    }
}
