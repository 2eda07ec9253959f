/*
 * Drives the start screen that decides whether the local SQLite database must be downloaded before
 * the map screen opens. onCreate wires the views, helpers and download receiver and reads the
 * stored database hash. checkDbUpdate then compares that hash with the one in jsonObject, which
 * must be set before the call, and routes to checkApkPatch, checkUrlAndDownload or straight to
 * openMap. The download path checks the URL on a background thread, registers the receiver and
 * starts the download with a progress display. Each branch that does not start a download ends in
 * openMap, which the launched flag lets run only once.
 */
package com.beldario.appid413.start;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.database.MarkersTable;
import com.beldario.appid413.helper.DownloadHelper;
import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.ProgressManager;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.maps.StartHelper;
import com.beldario.appid413.objects.MyGeoPoint;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class StartInitActivity extends Activity {

    /**
     * Server-side database size read from preferences in checkDbUpdate and handed on to
     * checkUrlAndDownload.
     */
    protected float dbSize;
    public android.support.b.a.a.a_2 logger = new android.support.b.a.a.a_2("StartInitActivity");
    protected TextView statusView;
    protected ProgressBar dbProgressBar;
    protected TextView dbProgressText;
    public DownloadHelper downloadHelper;
    private StartDownloadReceiver downloadReceiver;
    protected String appId = "";
    /**
     * Set by the first openMap call, so later calls from the asset, marker or download paths do
     * nothing.
     */
    protected boolean launched = false;
    /**
     * Hash of the last recorded database; empty means none was recorded, which selects the
     * new-user branches and analytics event names.
     */
    protected String oldHash = "";
    private String newHash;
    /**
     * Set when the menu JSON could not be fetched; checkUrlAndDownload then skips the download.
     */
    protected boolean badConnection = false;
    protected StartHelper apkExpansionManager;
    protected ProgressManager progressManager;
    private Intent launchIntent;
    /**
     * Parsed menu JSON; when null, checkDbUpdate opens the map without looking at any hash.
     */
    protected JSONObject jsonObject;
    protected MyPreferencesManager preferencesManager;
    protected FirebaseUtil firebaseUtil;
    private Helper helper;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        firebaseUtil = new FirebaseUtil();
        appId = new Settings().getAppId(this);
        helper = new Helper(this);

        // The anonymous subclass relays unzip progress to the status text through runOnUiThread,
        // so it can be called from any thread. The null check covers calls made before statusView
        // is looked up a few lines below.
        apkExpansionManager = new StartHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusView != null) {
                            statusView.setText(String.format("Unzip: %s", message));
                        }
                    }
                });
            }
        };

        progressManager = new ProgressManager(this, preferencesManager);
        progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
        dbProgressBar = (ProgressBar) findViewById(R.id.start_progressBarDb);
        dbProgressText = (TextView) findViewById(R.id.start_progressBarDb_int);
        // Built once here; openMap adds the extras just before starting it.
        launchIntent = new Intent(this, SearchGlActivity.class);
        statusView = (TextView) findViewById(R.id.start_launchstatus);
        downloadHelper = new DownloadHelper(this);
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferencesManager, firebaseUtil);
        // Same key format that saveSqliteHash writes, so a saved hash is found on the next start.
        final String hashKey =  "sqlite_hash_" + appId;
        oldHash = preferencesManager.loadStringPreferences(hashKey);
        // The receiver gets the old hash now and the new one later in checkDbUpdate, once the JSON
        // is known.
        downloadReceiver.setOldHash(oldHash);
    }

    /**
     * Routes on jsonObject and oldHash: no JSON opens the map; no stored hash goes to
     * checkApkPatch; a stored hash downloads only when the is_db_need_update preference is 1,
     * otherwise the map opens.
     */
    protected void checkDbUpdate() {
        Log.d("StartInitActivity", "Проверяем, что с БД");
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_checkIsDbUpdateNeed", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_checkIsDbUpdateNeed", new Bundle());
        }
        dbSize = preferencesManager.loadFloatPreferences("db_size_server");
        String sqliteUrl = new Settings().getSqliteUrl(this);
        if (jsonObject == null) {
            Log.d("StartInitActivity", "Есть json, но нет БД");
            openMap();
        } else {
            // When the key is absent newHash keeps its previous value, which starts as null; only
            // a non-null value reaches the receiver.
            if (jsonObject.get("sqlite_hash") != null) {
                newHash = jsonObject.get("sqlite_hash").toString();
            }
            if (newHash != null) {
                downloadReceiver.setNewHash(newHash);
            }
            if (oldHash.equals("")) {
                Log.d("StartInitActivity", "newUserCase");
                checkApkPatch(sqliteUrl);
            } else {
                // Any stored value other than 1 keeps the current database, for example 0 as
                // written by saveSqliteHash.
                final int isDbNeedUpdate = preferencesManager.loadIntPreferences("is_db_need_update");
                if (isDbNeedUpdate == 1) {
                    checkUrlAndDownload(dbSize, sqliteUrl);
                } else {
                    Log.d("StartInitActivity", "oldHash: " + oldHash);
                    openMap();
                }
            }
        }
    }

    /**
     * The launched check makes repeat calls no-ops. SearchGlActivity is started only when the
     * incoming intent has is_need_easymap_activity set to true; otherwise the activity just
     * finishes.
     */
    protected void openMap() {
        if (!launched) {
            launched = true;
            progressBar.setProgress(100);
            preferencesManager.saveIntPreferences("map_setting_type_user", 2);
            boolean isNeedEasymapActivity = getIntent().getBooleanExtra("is_need_easymap_activity", false);
            boolean isForceRefresh = getIntent().getBooleanExtra("refresh_map", false);
            launchIntent.putExtra("refresh_map", isForceRefresh);
            Serializable intentSerializable = getIntent().getSerializableExtra("my_geo_point");
            // The my_geo_point extra is optional; when present its zoom, label and coordinates are
            // copied as separate extras.
            if (intentSerializable != null) {
                MyGeoPoint myGeopoint = (MyGeoPoint) intentSerializable;
                launchIntent.putExtra("zoom", myGeopoint.getZoom());
                launchIntent.putExtra("label", myGeopoint.getLabel());
                launchIntent.putExtra("latitude", myGeopoint.getLatitude());
                launchIntent.putExtra("longitude", myGeopoint.getLongitude());
            }
            if (isNeedEasymapActivity) {
                Log.d("StartInitActivity", "Start MainActivity");
                try {
                    launchIntent.putExtra("map_trigger", "offline_map");
                    // Tells the next screen whether a database hash had been stored when this
                    // screen started.
                    if (oldHash.equals("")) {
                        launchIntent.putExtra("is_new_from_start", true);
                    } else {
                        launchIntent.putExtra("is_old_from_start", true);
                    }
                    startActivity(launchIntent);
                    finish();
                } catch (IllegalArgumentException e) {
                    String error = "" + e.getMessage();
                    Log.e("StartInitActivity", error);
                }
            } else {
                finish();
            }
            // The receiver is registered only once a download starts, so unregistering can throw
            // IllegalArgumentException, which is ignored.
            if (downloadReceiver != null) {
                try {
                    unregisterReceiver(downloadReceiver);
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }
    
    /**
     * Stores the new hash under the key onCreate reads and clears the update flag; does nothing
     * when the JSON supplied no non-empty hash.
     */
    private void saveSqliteHash() {
        if (newHash != null && !newHash.equals("")) {
            final String hashKey = "sqlite_hash_" + (new Settings().getAppId(this));
            preferencesManager.saveStringPreferences(hashKey, newHash);
            preferencesManager.saveIntPreferences("is_db_need_update", 0);
        }
    }

    /**
     * An existing patch expansion file is taken as the database being present, so the hash is
     * recorded and the map opens without a download.
     */
    private void checkApkPatch(String sqliteUrl) {
        boolean isApkPatchFileExist = !(apkExpansionManager.getAPKExpansionFiles("patch").isEmpty());
        if (isApkPatchFileExist) {
            saveSqliteHash();
            openMap();
        } else {
            checkUrlAndDownload(dbSize, sqliteUrl);
        }
    }

    /**
     * Checks in order: a bad connection skips the download; on Android 6 and later, missing
     * storage write permission skips it without requesting it; a null or empty URL skips it.
     * Otherwise the URL is probed off the main thread and onUrlChecked decides.
     */
    protected void checkUrlAndDownload(final float dbSize, final String sqliteUrl) {
        Log.d("StartInitActivity", "sqliteUrl: " + sqliteUrl);
        if (badConnection) {
            Log.d("StartInitActivity", "Skip downloading, bad internet connection");
            openMap();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            openMap();
        } else if (sqliteUrl != null && !sqliteUrl.equals("")) {
            @SuppressLint("StaticFieldLeak") AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return isUrlAvailable(params);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onUrlChecked(result);
                }

                // A plain GET whose body is closed unread, since only the status matters. Returns
                // true only for a 2xx response; any IOException counts as unavailable.
                protected Boolean isUrlAvailable(String... params) {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(params[0]).build();
                    try {
                        Response response = client.newCall(request).execute();
                        response.body().close();
                        if (response.isSuccessful()) {
                            return true;
                        }
                    } catch (IOException ignored) {
                    }
                    return false;
                }

                protected void onUrlChecked(Boolean isAvailable) {
                    Log.d("StartInitActivity", "onPostExecute");
                    if (isAvailable) {
                        // Space is checked before the receiver is registered, so a failed check
                        // leaves nothing to unregister.
                        if (helper.isHaveFreeSpaceForDb(preferencesManager)) {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                            StartInitActivity.this.registerReceiver(downloadReceiver, filter);
                            StartInitActivity.this.continueDownload(dbSize, sqliteUrl);
                        } else {
                            // Bytes to whole megabytes, rounded down: 52,428,800 bytes gives 50,
                            // and 1,572,864 gives 1.
                            long inMb = helper.getDbSize(preferencesManager) / 1024L / 1024L;
                            Toast.makeText(StartInitActivity.this, "Error. No free space. You need: " + inMb + " Mb.", Toast.LENGTH_LONG).show();
                            openMap();
                            firebaseUtil.logEvent("new_user_db_noFreeSpace", new Bundle());
                        }
                    } else {
                        openMap();
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets this check run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqliteUrl);
        } else {
            openMap();
        }
    }

    /**
     * If startDownloadSQLite throws IllegalStateException the map opens instead, and the progress
     * views below are still made visible and started.
     */
    private void continueDownload(float dbSize, String sqliteUrl) {
        Log.d("StartInitActivity", "continueDownload");
        firebaseUtil.logEvent("new_user_db_continueDownload", new Bundle());
        try {
            logger.a();
            downloadHelper.startDownloadSQLite(sqliteUrl);
        } catch (IllegalStateException e) {
            Log.e("StartInitActivity", e.getMessage());
            openMap();
        }
        dbProgressBar.setVisibility(View.VISIBLE);
        dbProgressText.setVisibility(View.VISIBLE);
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    protected void setStatus(String text) {
        statusView.setText(text);
    }

    /**
     * Runs when no JSON is available: logs a fatal_error event, then throws RuntimeException if
     * the markers table is missing from the database file. If the table exists it reads only the
     * id column and opens the map when at least one row comes back; with zero rows nothing
     * happens.
     */
    protected void checkMarkersTable() {
        firebaseUtil.logEvent("fatal_error", new Bundle());
        MarkersTable markersTable = new MarkersTable(this, new Settings().getDbFileName(this, "StartInitActivity"));
        if (!markersTable.isTableExists()) {
            throw new RuntimeException();
        } else {
            SparseArray<HashMap<String, String>> marks = markersTable.select(new String[]{"id"});
            // Closed before openMap, which may finish the activity.
            markersTable.closeDatabase();
            if (marks.size() > 0) {
                if (!this.launched) {
                    openMap();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted on every resume and stopped in onPause, so progress updates run only while the
        // screen is in the foreground.
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

}
