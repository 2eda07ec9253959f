/*
 * Runs on a worker thread to fetch the remote center-menu config, hand it to AssetJsonLoader and
 * then notify the user when an offline map or database update is available. onHandleIntent
 * prepares the preferences, app id and loader, then calls fetchConfig, which always finishes by
 * calling checkForUpdates. Without internet, neither step runs. On Oreo and later, onCreate puts
 * the service in the foreground, matching how AlarmReceiver starts it.
 */
package com.beldario.appid413.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.NotificationHelper;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.preferences.SettingsActivity;
import com.beldario.appid413.start.AssetJsonLoader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {

    AssetJsonLoader updateHandler;
    MyPreferencesManager preferences;

    private NotificationHelper notificationHelper;
    boolean showNotifications = true;
    private String appId = "";

    public NewMapOrDbService() {
        // Used to name the worker thread, important only for debugging.
        super("NewMapOrDbService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationHelper = new NotificationHelper(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent notificationIntent = new Intent(NewMapOrDbService.this, SplashActivity.class);

            // A service started with startForegroundService must call startForeground promptly.
            // The minimal-importance "channel_info" notification with id 2 satisfies this.
            startForeground(2, notificationHelper.getNotification(getString(R.string.app_name),
                    "",
                    notificationIntent,
                    "channel_info",
                    "Info",
                    NotificationManager.IMPORTANCE_MIN));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The default is true, so starts without this extra, such as those from AlarmReceiver,
        // show notifications.
        showNotifications = intent.getBooleanExtra("show_notifications", true);
        preferences = new MyPreferencesManager( this );
        appId = new Settings().getAppId(this);

        // The loader must exist before fetchConfig runs, because fetchConfig passes it the parsed
        // reply.
        updateHandler = new AssetJsonLoader(this, preferences, appId);

        Helper helper = new Helper(this);
        if ( helper.isInternetAvailable() ) {
            fetchConfig(Settings.getCenterMenuUrl(appId));
        }
    }

    private void fetchConfig(String url) {

        try {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().url(url).build();

            Response response = client.newCall(request).execute();

            // The body is read before the status is checked. Only a successful reply is parsed and
            // loaded.
            String entity = response.body().string();

            if ( response.isSuccessful() ) {

                JSONParser parser = new JSONParser();

                JSONObject json = (JSONObject) parser.parse(entity);

                if (json != null)
                    updateHandler.load(json);
            }
        } catch (IOException ie) {
            // Network and parse errors are only reported, so the update check below runs whether
            // or not the config loaded.
            FlurryUtil.onError("NewMapOrDbService", "makeRequest IOException", ie);
        } catch (ParseException pe) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest ParseException", pe);
        }

        checkForUpdates();
    }

    private void checkForUpdates() {

        Helper helper = new Helper(this);

        // A map update takes precedence: when both a map and a database update exist, only the map
        // notification is shown.
        if (helper.isMapHaveUpdate()) {
            if ( showNotifications )
                showUpdateNotification(getString(R.string.new_offline_map_is_available));

        } else if (helper.isDbHaveUpdate(appId)) {
            if ( showNotifications )
                showUpdateNotification(getString(R.string.new_version_db_is_available));
        }
    }

    private void showUpdateNotification(String title) {

        Log.d ("NewMapOrDbService", "needUpdateFromService" );

        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        notificationIntent.putExtra("is_from_service", true);

        // The default channel importance level; below N the value stays 0.
        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        // Both notification kinds share the "channel_new" channel, whose display name is always
        // the new-offline-map string. Both open SettingsActivity with is_from_service set to true.
        notificationHelper.createNotification(title, getString(R.string.touch_to_renew), notificationIntent, "channel_new", getString(R.string.new_offline_map_is_available), importance);
    }

}
