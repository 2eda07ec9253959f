/*
 * Handles DownloadManager broadcasts for a download whose id DownloadHelper holds. When a download
 * completes, it queries that download's status. On success it starts CopyDatabaseService with the
 * stored hashes and unregisters itself; on failure it logs details to Flurry and notifies a
 * StartActivity host. onReceive uses the activity, helper, preferences and Firebase object, so the
 * four-argument constructor is needed, and the hash setters must run before the broadcast or empty
 * hashes are passed on. Notification clicks are only logged.
 */
package com.beldario.appid413.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.beldario.appid413.helper.DownloadHelper;
import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class StartDownloadReceiver extends BroadcastReceiver {

    final String logTag = "StartDownloadReceiver";

    /**
     * The host activity starts the copy service, unregisters this receiver and is cast to
     * StartInitActivity or StartActivity for status and failure calls.
     */
    Activity activity;
    DownloadHelper downloadHelper;
    /**
     * Passed unchanged to CopyDatabaseService as the newHash extra; oldHash below is passed the
     * same way.
     */
    String newHash = "";
    private String oldHash = "";
    MyPreferencesManager preferencesManager;
    private FirebaseUtil firebaseUtil;

    public StartDownloadReceiver() {
    }

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager preferencesManager, FirebaseUtil firebaseUtil) {
        this.downloadHelper = downloadHelper;
        this.preferencesManager = preferencesManager;
        this.activity = activity;
        this.firebaseUtil = firebaseUtil;
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            firebaseUtil.logEvent("new_user_db_download_complete", new Bundle());

            // The cursor holds the row for the tracked download id; an empty cursor means there is
            // no row for that id, which is logged as "cursor is null".
            final Cursor c = queryDownloadStatus();
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                    Log.d(logTag, "Все успешно скачали");

                    final String mapsStorage = preferencesManager.loadStringPreferences("maps_storage");

                    // When maps_storage names a path outside the primary external storage, such as
                    // a removable card, the host shows a copying status; the host must be a
                    // StartInitActivity for this cast.
                    if (!mapsStorage.isEmpty() && !mapsStorage.contains(Environment.getExternalStorageDirectory()
                            .getAbsolutePath())) {

                        ((StartInitActivity) activity).setStatus("Copying to SD card");
                    }
                    startCopyService();

                    // After a success this instance stops receiving broadcasts, so later
                    // completions are not handled by it.
                    activity.unregisterReceiver(this);
                } else {
                    handleDownloadError(c, columnIndex);
                }
            } else {

                logFlurryEvent("start", "db updater", "cursor is null");
            }
            // The cursor is closed on both the success and the error path of the completed branch.
            c.close();
        }

        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {

            Log.d(logTag, "ACTION_NOTIFICATION_CLICKED");

        }
    }

    private Cursor queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        // The query is filtered by the id DownloadHelper returns, so only that download's row is
        // read.
        query.setFilterById(downloadHelper.getEnqueue(2));
        DownloadManager manager = downloadHelper.getDownloadManager();
        return manager.query(query);
    }

    private void startCopyService() {

        firebaseUtil.logEvent("new_user_db_startCopyService", new Bundle());


        Intent service = new Intent(activity, CopyDatabaseService.class);
        service.putExtra("newHash", newHash);
        service.putExtra("oldHash", oldHash);

        activity.startService(service);
    }

    /**
     * Sends a generic failure event, then one with the status code and device, and then notifies
     * the host.
     */
    private void handleDownloadError(Cursor c, int columnIndex) {
        logFlurryEvent("start", "db updater", "finish download with error");
        logDownloadError(c, columnIndex);
        handleInstallationError();
    }

    private void handleInstallationError() {
        try {
            // Only a StartActivity host is notified and unregistered; any other host keeps this
            // receiver registered.
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).onDownloadFailed();
                activity.unregisterReceiver(this);
            }
        } catch (Exception e) {
            // Any exception from the callback or from unregisterReceiver, for example the
            // IllegalArgumentException thrown when a receiver is unregistered twice, becomes a
            // Flurry error event instead of a crash.
            logFlurryEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    private void logDownloadError(Cursor c, int columnIndex) {
        try {
            // The value is the raw COLUMN_STATUS code, such as STATUS_FAILED, followed by model,
            // manufacturer and product, with manufacturer and product joined without a separator.
            logFlurryEvent("start", "db updater", "finish download with error=" + c.getInt(columnIndex) +
                    ", device name= " + Build.MODEL + "(" + Build.MANUFACTURER +
                    Build.PRODUCT + ")");
        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }


    /**
     * Same helper as in CopyDatabaseService and StartActivity: a null or empty appInfoId is sent
     * as "load".
     */
    public void logFlurryEvent(String eventType, String category, String appInfoId) {
        String id = appInfoId != null && !appInfoId.isEmpty() ? appInfoId : "load";

        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put(category, id);
        FlurryUtil.logEvent(eventType, articleParams);
    }
}
