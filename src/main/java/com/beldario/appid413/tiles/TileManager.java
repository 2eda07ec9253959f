/*
 * Map-screen hooks that only record events. reload and release write debug lines tagged
 * TileManager. registerDevice and onFeatureLocked send analytics events through FirebaseUtil
 * carrying the app id, plus the module id for a locked feature. The constructor keeps neither of
 * its arguments.
 */
package com.beldario.appid413.tiles;

import android.app.Activity;
import android.os.Bundle;

import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.views.MapViewController;

/**
 * Map data hooks of the map screen. They only report what happens: no connection is opened and
 * nothing is unlocked.
 */
public class TileManager {

    private static final String TAG = "TileManager";

    private final FirebaseUtil analytics = new FirebaseUtil();

    public TileManager(Activity activity, MapViewController mapController) {
    }

    public void reload(String appId) {
        LogUtils.debug(TAG, "reload " + appId);
    }

    public void registerDevice(String appId) {
        Bundle params = new Bundle();
        params.putString("app_id", appId);
        analytics.logEvent("register_device", params);
    }

    public void onFeatureLocked(int moduleId, String appId) {
        Bundle params = new Bundle();
        params.putInt("module_id", moduleId);
        params.putString("app_id", appId);
        analytics.logEvent("feature_locked", params);
    }

    public void release() {
        LogUtils.debug(TAG, "release");
    }
}
