/*
 * Supplies the device's location by combining Google Play services' fused provider with the
 * platform LocationManager. The constructor starts connecting the GoogleApiClient at once and
 * registers this object for its callbacks. getLocation asks the fused provider only after that
 * client reports connected; otherwise it falls back to the platform's last known fixes.
 * startPeriodicUpdates and stopPeriodicUpdates share one lazily built listener, so a single
 * removeUpdates call undoes both provider registrations. Every location read or registration first
 * requires both fine and coarse location permission.
 */
package com.beldario.appid413.map_module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.beldario.appid413.R;

public class MyLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built and connected in the constructor; disconnectClient is the only shown place that closes
     * it.
     */
    protected GoogleApiClient googleApiClient;
    private Context context;
    LocationManager locationManager;
    /**
     * Checked in onConnected to decide whether a fresh connection should start periodic updates
     * straight away.
     */
    boolean mUpdatesRequested = false;
    /**
     * Created on the first startPeriodicUpdates call and then kept, so stopPeriodicUpdates removes
     * exactly the listener that was registered.
     */
    private android.location.LocationListener locationListener;
    final String LOG_TAG = "MyLocationManager";


    /**
     * The tag parameter is ignored; logging always uses the field's own tag.
     */
    public MyLocationManager(Context context, String tag) {
        this.context = context;
        locationManager = (LocationManager)
                this.context.getSystemService(Context.LOCATION_SERVICE);
        googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // connect is asynchronous, so right after construction isConnected is still false and
        // getLocation goes straight to the platform fallback until onConnected fires.
        googleApiClient.connect();

        mUpdatesRequested = false;


    }
    public void disconnectClient() {
        if (googleApiClient != null) googleApiClient.disconnect();
    }

    /**
     * Returns the freshest cached fix it can find without waiting for a new one, or null when no
     * source has one. The fused provider wins when it is usable; otherwise providers are tried in
     * the order GPS, network, passive, and a later provider is read only while the result is still
     * null. For example, with GPS enabled but holding no fix and network enabled, GPS yields null
     * and the network fix is returned.
     */
    public Location getLocation() {
        Location location = null;
        // Both checks are needed: Play services can be installed while the client connection is
        // still pending or has failed.
        if (servicesConnected() && googleApiClient.isConnected()) {
            Log.d(LOG_TAG, "servicesConnected()");
            if (isGPSPermissionHave()) {
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    return location;
                }
            }
        }

        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

            // With no provider enabled, location stays null and null is returned below.
            if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled) {
                Log.d(LOG_TAG, "!isGPSEnabled && !isNetworkEnabled");
            } else {
                if (isGPSEnabled) {
                    Log.d(LOG_TAG, "GPS Enabled");
                    if (locationManager != null && isGPSPermissionHave()) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }

                if (isNetworkEnabled) {
                    Log.d(LOG_TAG, "Network Enabled");
                    if (location == null && locationManager != null && isGPSPermissionHave()) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                if (isPassiveEnabled && location == null) {
                    Log.d(LOG_TAG, "Passive Enabled");
                    if (locationManager != null && isGPSPermissionHave()) {
                        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }
            }
        }
        return location;
    }

    /**
     * Logs availability under a separate tag and returns true only for ConnectionResult.SUCCESS;
     * any other result code, such as missing or outdated Play services, counts as unavailable.
     */
    private boolean servicesConnected() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                        context);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("LocationSample", context.getString(R.string.play_services_available));
            return true;
        } else {
            Log.d("LocationSample", context.getString(R.string.play_services_unavailable));
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(LOG_TAG, "onConnected");
        if (mUpdatesRequested) {
            startPeriodicUpdates();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "onConnectionFailed");
    }

    /**
     * Registers the same listener with the network and GPS providers, each only if that provider
     * is enabled and permission is held, asking for updates at most every 3000 ms with no minimum
     * distance (0 metres).
     */
    public void startPeriodicUpdates() {
        Log.d(LOG_TAG, "startPeriodicUpdates");
        if (locationListener == null) locationListener = new MyLocationListener();

        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isNetworkEnabled && isGPSPermissionHave()) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        3000,
                        0, locationListener);
            }

            if (isGPSEnabled && isGPSPermissionHave()) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        3000,
                        0, locationListener);
            }
        }
    }

    /**
     * Requires both permissions; holding only coarse location returns false, which blocks every
     * location read and registration in this class.
     */
    private boolean isGPSPermissionHave() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removing by listener drops the GPS and network registrations in one call; if
     * startPeriodicUpdates never ran, the listener is null and nothing is removed.
     */
    public void stopPeriodicUpdates() {
        Log.d(LOG_TAG, "stopPeriodicUpdates");
        if (locationListener != null && isGPSPermissionHave()) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Receives the periodic updates but only logs each fix; provider enable, disable and status
     * changes are ignored.
     */
    private class MyLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "onLocationChanged= " + location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
