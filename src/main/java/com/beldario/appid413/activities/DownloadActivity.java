/*
 * Adds offline-map acquisition to the map activity: on creation and resume, checkDownloadButton
 * shows the download toolbar and the map size only while the map file is absent or storage
 * permission is missing. startDownload opens an existing map, copies it with mapFileChecker when
 * isObbMapExist reports true, or otherwise registers a DownloadManager receiver and downloads the
 * zip whose URL and expected size come from preferences. ProgressManager drives the progress bar
 * from onResume until onPause, and unzipIfDownloaded unpacks a complete zip on resume. The storage
 * permission request uses code 544, and a grant retries startDownload.
 */
package com.beldario.appid413.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.ViewCallbacks;
import com.beldario.appid413.helper.DownloadHelper;
import com.beldario.appid413.helper.ProgressManager;
import com.beldario.appid413.helper.UnZipHelper;
import com.beldario.appid413.helper.UnzipReceiver;
import com.beldario.appid413.helper.V4Helper;
import com.beldario.appid413.map_module.MapForgeDownloadReceiver;
import com.beldario.appid413.map_module.UnZipService;
import com.beldario.appid413.menu.DownloadButton;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class DownloadActivity extends MapActivity implements ViewCallbacks {

    public android.support.b.a.a.a_2 logger = new android.support.b.a.a.a_2("DownloadGlActivity");

    /**
     * Runs the download progress display; its downloading flag also feeds the unzip check on
     * resume.
     */
    private ProgressManager progressManager;
    protected DownloadHelper downloadHelper;
    /**
     * Registered in onCreate for the download-finished action and unregistered in onDestroy.
     */
    private UnzipReceiver unzipReceiver;
    private MapForgeDownloadReceiver mapDownloadReceiver;
    private LinearLayout downloadToolbar;
    private ProgressBar downloadProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadToolbar = (LinearLayout) findViewById(R.id.open_gl_download_toolbar);
        // downloadButton is not declared in this class; the view is bound here and used by every
        // download method below.
        downloadButton = (DownloadButton) findViewById(R.id.open_gl_download_btn);
        downloadProgress = (ProgressBar) findViewById(R.id.open_gl_download_pb);
        // super.onCreate has already set mainColor and preferences; this must come after super,
        // because the view and fields only exist then.
        downloadButton.setBackGround(mainColor);
        downloadButton.setOnMapDownload(this);
        progressManager = new ProgressManager(this, preferences);
        downloadHelper = new DownloadHelper(this);
        // The receiver listens for a custom broadcast action; registering it with this activity
        // ties it to the activity's lifetime.
        IntentFilter intentFilter = new IntentFilter("com.beldario.supermap.downloadfinished");
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, intentFilter);
        // Sets the toolbar's initial state once the views and helpers above exist.
        checkDownloadButton();
    }

    /**
     * Resets the button to its start state, passing whether the copy source and the map exist, and
     * clears the progress bar. The click listener receives the same "<name>-gh/" folder that
     * getOfflineMapPath uses.
     */
    public void updateDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity", "isObbMapExist: " + mapFileChecker.isObbMapExist());
        Log.d("DownloadGlActivity", "checkIsMapExists: " + mapFileChecker.checkIsMapExists());
        downloadButton.setType("startDownload", 0, mapFileChecker.isObbMapExist(), mapFileChecker.checkIsMapExists());
        downloadProgress.setProgress(0);
        String mapName = getOfflineMapName();
        File baseDirectory = new File(helper.getMobotexFolder() + mapName + "-gh/");
        downloadButton.setMyOnClickListener(this, baseDirectory);
    }

    @Override
    public void checkDownloadButton() {
        Log.d("DownloadGlActivity", "checkBtn");
        // The short-circuit && skips the file check when storage permission is missing, so the
        // toolbar is shown in that case too.
        boolean offlineMapDownloaded = hasStoragePermission() && isOfflineMapDownloaded();
        if (offlineMapDownloaded) {
            Log.d("DownloadGlActivity", "Offline map exist");
            downloadToolbar.setVisibility(View.GONE);
        } else {
            Log.d("DownloadGlActivity", "Offline map NOT exist");
            showMapSize();
            downloadToolbar.setVisibility(View.VISIBLE);
            updateDownloadButton();
        }
    }

    /**
     * A background thread waits one second and then polls UnZipService.entryName once a second,
     * posting each entry name to statusText on the UI thread. The loop ends when the name is empty
     * or equals the no-free-space message, and any exception, including an interrupt, is logged
     * and also ends it.
     */
    public void showUnzipProgress() {
        Log.d("Test","Start 1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test","Start 2");
                try {
                    Thread.sleep(1000);
                    while (true) {
                        if (!UnZipService.entryName.equals("")) {
                            Log.d("Test", "entryName: " + UnZipService.entryName);
                            Thread.sleep(1000);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (statusText != null) {
                                        statusText.setText(String.format("Unzip: %s", UnZipService.entryName));
                                    }
                                }
                            });
                            if (UnZipService.entryName.equals("Unzip error. No free space.")) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("DownloadGlActivity", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The stored value is a size in bytes; for example "52428800" divided by 1048576 gives "50.00
     * Mb". An unparsable value shows a toast and displays "0.00 Mb", and String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    private void showMapSize() {
        String sMapSize = preferences.loadStringPreferences("offline_map_file_size_v3");
        float mapSize = 0;
        try {
            mapSize = Float.parseFloat(sMapSize);
        }catch (NumberFormatException e){
            Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT).show();
        }
        float bytesPerMb = 1024 * 1024;
        float mapSizeInMb = mapSize/bytesPerMb;
        String fmtMapSize = String.format("%.2f", mapSizeInMb) + " Mb";
        if (statusText != null){
            statusText.setText(fmtMapSize);
        }
    }

    /**
     * Destroys the current map and its layers before a different map file is opened or downloaded.
     */
    private void clearMapView() {
        if (mapView != null) {
            mapView.destroyDrawingCache();
        }
        if (map != null) {
            map.layers().clear();
            map.destroy();
        }
    }

    @Override
    public void startDownload() {
        Log.d("DownloadGlActivity", "startDownload");
        // When permission is not yet granted, the method returns here; the answer arrives in
        // onRequestPermissionsResult with code 544, which calls startDownload again.
        if (!checkPermission(544)) return;
        clearMapView();
        boolean offlineMapDownloaded = isOfflineMapDownloaded();
        // Three paths: open the already extracted map, copy it in the background when
        // isObbMapExist reports true, or download the zip.
        if (offlineMapDownloaded) {
            String path = getOfflineMapPath();
            openMapFile(path);
            checkDownloadButton();
        } else {
            boolean isObbMapExist = mapFileChecker.isObbMapExist();
            if (isObbMapExist) {
                copyOfflineMap();
            } else {
                String mapName = getOfflineMapName();
                mapDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
                IntentFilter finishFilter = new IntentFilter();
                finishFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                finishFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                // Registered on the application context, so the receiver is bound to the process
                // rather than to this activity and is not removed in onDestroy.
                getApplicationContext().registerReceiver(mapDownloadReceiver, finishFilter);
                String url = getDownloadUrl();
                Log.d("DownloadGlActivity", "url: " + url);
                boolean demandPermission = true;
                // The download is made to the name "<mapName>.zip", which unzipIfDownloaded later
                // looks for, and the progress display starts only when beginDownload reports
                // success.
                if (downloadHelper.beginDownload(
                    getExpectedFileSize(), url, mapName + ".zip", 0, demandPermission)) {
                    startDownloadProgress();
                }
            }
        }
    }

    /**
     * The copy runs on the AsyncTask thread pool, and onPostExecute then opens the copied map and
     * refreshes the toolbar on the UI thread.
     */
    private void copyOfflineMap() {
        Log.d("DownloadGlActivity", "copyMapAsync");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mapFileChecker.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                String path = getOfflineMapPath();
                openMapFile(path);
                checkDownloadButton();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * String.replace swaps every literal ".zip" for a suffix chosen by appId; for example
     * ".../europe.zip" becomes ".../europe-v4.zip" when V4Helper requires v4 and
     * ".../europe-v3.zip" otherwise.
     */
    private String getDownloadUrl() {
        String url = preferences.loadStringPreferences("offline_map_url");
        if (V4Helper.isMapMustV4(appId)) {
            url = url.replace(".zip", "-v4.zip");
        }else {
            url = url.replace(".zip", "-v3.zip");
        }
        return url;
    }

    /**
     * Stops the progress display and then the download in slot 0, the same slot beginDownload and
     * startProgress use.
     */
    @Override
    public void cancelDownload() {
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
    }

    public void startDownloadProgress() {
        progressManager.startProgress(downloadProgress, null, downloadButton, 0);
        // Switches the button to its cancel state so the next tap calls cancelDownload.
        downloadButton.setType("cancel", 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");
        super.onResume();
        checkDownloadButton();
        // Progress tracking restarts on every resume because onPause stops it.
        progressManager.startProgress(downloadProgress, null, downloadButton, 0);
        unzipIfDownloaded();
    }

    /**
     * Unzips when the downloading flag equals whether the extracted map exists, the zip exists and
     * its length equals the expected size. For example, with no download running and no extracted
     * map (false == false) and a complete zip, the file is unpacked. A partial zip fails the size
     * check and is left alone.
     */
    private void unzipIfDownloaded() {
        String mapName = getOfflineMapName();
        File mapFile = new File(helper.getMobotexFolder() + mapName + ".zip");
        boolean nativeMapExists = isOfflineMapDownloaded();
        if (progressManager.downloading == nativeMapExists
            && mapFile.exists() && mapFile.length() == getExpectedFileSize()) {
            UnZipHelper unZipHelper = new UnZipHelper();
            unZipHelper.unzipFile(this, mapFile, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check guards against onDestroy running when onCreate did not reach the
        // registration.
        if (unzipReceiver != null)
            unregisterReceiver(unzipReceiver);
    }

    /**
     * Reads the stored size in bytes as a float; a null, empty or unparsable value yields 0, and
     * then no existing zip can match the expected size unless it is empty.
     */
    private float getExpectedFileSize() {
        String offlineMapFileV3Size = preferences.loadStringPreferences("offline_map_file_size_v3");
        float expectedFileV3Size = 0;
        if (offlineMapFileV3Size != null && !offlineMapFileV3Size.equals("")) {
            try {
                expectedFileV3Size = Float.parseFloat(offlineMapFileV3Size);
            }catch (NumberFormatException e){
                expectedFileV3Size = 0;
            }
        }
        return expectedFileV3Size;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 544) {
            // A grant first runs the inherited storage callback and then retries the download. A
            // denial shows a dialog that cannot be cancelled and whose Help button opens a FAQ
            // page in Russian for Russian-language devices and in English otherwise.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
                startDownload();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No permission to read external storage.");
                builder.setPositiveButton("Help", (dialog, which) -> {
                    String locale = Locale.getDefault().getLanguage();
                    if (locale.equals("ru")) {
                        NetworkChecker.openUrl(this, "http://mapfaq.example/ru/site/faq");
                    } else {
                        NetworkChecker.openUrl(this, "http://mapfaq.example/en/site/faq");
                    }
                });
                builder.setNegativeButton("OK", (dialog, which) -> {});
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    SparseArray<HashMap<String, String>> getMapCache() {
        return null;
    }
}
