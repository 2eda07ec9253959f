package com.beldario.appid413.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.ViewCallbacks;
import com.beldario.appid413.helper.MyContextWrapper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.map_module.MyLocationManager;
import com.beldario.appid413.menu.DownloadButton;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map itself: the VTM map and its view, the offline map file as its base layer, and the map
 * screen state that the download and directions layers above share.
 */
public abstract class MapActivity extends BaseMapActivity implements ViewCallbacks {

    /**
     * The zoom at which a start without a link shows the city.
     */
    protected static final int CITY_ZOOM = 12;

    protected MapView mapView;
    protected Map map;
    protected DownloadButton downloadButton;
    protected boolean routeActive = false;
    protected final ArrayList<HashMap<String, String>> routeItems = new ArrayList<>();
    private MyLocationManager locationSource;

    @Override
    protected void attachBaseContext(Context baseContext) {
        preferences = new MyPreferencesManager(baseContext);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if (lang.isEmpty()) {
            super.attachBaseContext(baseContext);
        } else {
            super.attachBaseContext(MyContextWrapper.wrap(baseContext, lang));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusText = (TextView) findViewById(R.id.open_gl_download_status);
        locationSource = new MyLocationManager(this, "MapActivity");
        View.OnClickListener controlListener = new ControlClickListener();
        viewHolder.addButton.setOnClickListener(controlListener);
        viewHolder.removeButton.setOnClickListener(controlListener);
        viewHolder.myLocationButton.setOnClickListener(controlListener);
        viewHolder.compassButton.setOnClickListener(controlListener);
        viewHolder.threeDButton.setOnClickListener(controlListener);
        if (isOfflineMapDownloaded()) {
            openMapFile(getOfflineMapPath());
        } else {
            createMapView();
        }
    }

    private void createMapView() {
        viewHolder.contentView.removeAllViews();
        mapView = new MapView(this);
        viewHolder.contentView.addView(mapView);
        map = mapView.map();
    }

    void openMapFile(String path) {
        createMapView();
        MapFileTileSource tileSource = new MapFileTileSource();
        tileSource.setMapFile(path);
        TileSource.OpenResult result = tileSource.open();
        if (result.isSuccess()) {
            map.setBaseMap(tileSource);
            GeoPoint center = tileSource.getMapInfo().mapCenter;
            moveMap(center.getLatitude(), center.getLongitude(), CITY_ZOOM);
        } else {
            Toast.makeText(this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void moveMap(double latitude, double longitude, int zoomLevel) {
        MapPosition position = map.getMapPosition();
        position.setPosition(latitude, longitude);
        if (zoomLevel > 0) {
            position.setZoomLevel(zoomLevel);
        }
        map.setMapPosition(position);
    }

    boolean checkPermission(int requestCode) {
        if (hasStoragePermission()) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    void onStoragePermissionGranted() {
        refreshData();
    }

    public boolean getDownloadState() {
        return isOfflineMapDownloaded();
    }

    public void applyDownloadState(boolean downloaded) {
        if (downloaded) {
            downloadButton.setType("delete", 100, false, false);
        }
    }

    public void refreshMapState() {
        if (isOfflineMapDownloaded()) {
            startDownload();
        } else {
            // A deleted map leaves the screen as a start without it, where the map stood.
            MapPosition position = map.getMapPosition();
            map.destroy();
            createMapView();
            map.setMapPosition(position);
        }
    }

    protected boolean isMapReady() {
        return isOfflineMapDownloaded() && hasValidMapFiles();
    }

    protected void showMapInfoDialog(final int requestCode) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.map_download_first)
                .setPositiveButton(R.string.wiki_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkPermission(requestCode)) {
                            startDownload();
                        }
                    }
                })
                .setNegativeButton(R.string.default_cancel, null)
                .show();
    }

    protected boolean isLocationReady() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        return false;
    }

    protected void applyLastLocation(Location location) {
        if (location != null) {
            currentLocation = location;
        }
    }

    protected void updateNavigator() {
        if (currentLocation != null) {
            moveMap(currentLocation.getLatitude(), currentLocation.getLongitude(), 0);
        }
    }

    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
    }

    protected void logAction(String action) {
        sendEvent("map", "vector", action);
    }

    protected boolean isRouteVisible() {
        return getSupportFragmentManager().findFragmentByTag("info_window") != null;
    }

    protected void hideRouteFragment() {
        removeFragment("info_window");
    }

    protected void removeFragment(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    protected void setRouteTitle(String title) {
        setTitle(title);
    }

    /**
     * Each route built uses up one of the free tries while the offline map is restricted.
     */
    protected void onRouteShown() {
        showTriesLeft();
    }

    /**
     * Route panel hooks with no view on this screen: it has no saved-route panel (RouteTable,
     * routeActive, routeItems), so they show and hide nothing.
     */
    protected void hideRouteLoader() {
    }

    protected void showRouteDetails() {
    }

    protected void updateRouteUi() {
    }

    protected void resetSummary() {
    }

    protected void resetRouteState() {
    }

    protected void clearRouteOverlay() {
    }

    public abstract void showAdIfReady();

    public abstract boolean hasValidMapFiles();

    public abstract void setupActionBarIcon();

    abstract SparseArray<HashMap<String, String>> getMapCache();

    @Override
    public void onDestroy() {
        super.onDestroy();
        map.destroy();
        locationSource.disconnectClient();
    }

    /**
     * Zoom in and out by one level, my position, compass (back to north) and 3D (tilt on and off).
     */
    private class ControlClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MapPosition position = map.getMapPosition();
            if (v.getId() == R.id.open_gl_plus) {
                position.setZoomLevel(position.getZoomLevel() + 1);
            } else if (v.getId() == R.id.open_gl_minus) {
                position.setZoomLevel(position.getZoomLevel() - 1);
            } else if (v.getId() == R.id.open_gl_compass) {
                position.setBearing(0);
                mapController.setCompassRotation(0);
            } else if (v.getId() == R.id.open_gl_3d) {
                position.setTilt(position.getTilt() == 0 ? map.viewport().getMaxTilt() : 0);
            } else {
                Location location = locationSource.getLocation();
                if (location == null) {
                    Toast.makeText(MapActivity.this, R.string.map_my_position_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                position.setPosition(location.getLatitude(), location.getLongitude());
            }
            map.setMapPosition(position);
        }
    }
}
