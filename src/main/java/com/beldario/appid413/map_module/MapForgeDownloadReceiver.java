/*
 * Reacts to the download manager's completion broadcast for a map file download. It looks the
 * download up by the first id kept in DownloadHelper. On success it updates the settings screen's
 * button, shows unzip progress on a DownloadActivity and starts UnZipService with the map file
 * name; on failure it shows a toast and resets the download screen. In both status branches it
 * unregisters itself from the application context, so each registration handles one finished
 * download.
 */
package com.beldario.appid413.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.DownloadActivity;
import com.beldario.appid413.helper.DownloadHelper;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class MapForgeDownloadReceiver extends BroadcastReceiver {
    final String LOG_TAG = "MapForgeReceiver";
    Activity activity;
    DownloadHelper downloadHelper;
    String mapFileName;

    /**
     * Leaves all three fields null; only the three-argument form supplies the activity, helper and
     * file name that onReceive uses.
     */
    public MapForgeDownloadReceiver() {
    }

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");
            DownloadManager.Query query = new DownloadManager.Query();
            long enqueue = downloadHelper.getEnqueue(0);
            Log.d(LOG_TAG, "enqueue= " + enqueue);
            // The broadcast's extras are not read; the download is identified solely by index 0 of
            // the helper's queued ids.
            query.setFilterById(enqueue);
            Cursor c = downloadHelper.getDownloadManager().query(query);
            // An empty cursor means the id is unknown to the download manager; only an analytics
            // event is sent, and the receiver stays registered.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);
                if (DownloadManager.STATUS_SUCCESSFUL == c
                        .getInt(columnIndex)) {
                    sendEvent("end download success");

                    new Settings().getAppId(context);
                    // The settings screen's button is switched to its delete state at 100, but
                    // only when that screen hosts the receiver and the button exists.
                    if (activity instanceof SettingsActivity) {
                        SettingsActivity settingsActivity = (SettingsActivity) activity;
                        if (settingsActivity.downloadButton != null) {
                            settingsActivity.downloadButton.setType("delete", 100, false, false);
                            settingsActivity.updateDownloadState();
                        }
                    }
                    sendEvent("start unzip through service");

                    Log.d("Test", "Start -1");
                    if (activity instanceof DownloadActivity) {
                        Log.d("Test", "Start 0");
                        ((DownloadActivity) activity).showUnzipProgress();
                    }
                    // The unzip runs in UnZipService, which receives the file name under the
                    // mapFileName extra.
                    Intent unzipIntent = new Intent(activity, UnZipService.class);
                    unzipIntent.putExtra("mapFileName", mapFileName);
                    activity.startService(unzipIntent);
                    // Unregistering through the application context requires that the receiver was
                    // registered there; otherwise the call throws IllegalArgumentException.
                    activity.getApplicationContext().unregisterReceiver(this);
                } else {
                    // Any status other than successful is treated as a failure and reported with
                    // the no-free-disk-space string.
                    sendEvent("end download with error");
                    Toast.makeText(context, context.getString(R.string.no_free_disk_space),
                            Toast.LENGTH_LONG).show();
                    if (activity instanceof DownloadActivity) {
                        ((DownloadActivity) activity).cancelDownload();
                        ((DownloadActivity) activity).checkDownloadButton();
                    }
                    activity.getApplicationContext().unregisterReceiver(this);
                }
            } else {
                sendEvent("end download, cursor is null");
            }
            c.close();
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    /**
     * Every event is logged under the map key, with its text stored as the vector value.
     */
    private void sendEvent(String event) {
        Map<String, String> map = new HashMap<>();
        map.put("vector", event);
        FlurryUtil.logEvent("map", map);
    }
}
