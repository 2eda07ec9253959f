package com.beldario.appid413.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.beldario.appid413.R;

import java.io.File;

/**
 * Starts DownloadManager downloads into the public Downloads folder and keeps their ids in the
 * preferences under the keys ProgressManager polls: type 0 vector map, 1 raster map, 2 database.
 */
public class DownloadHelper {

    private final Activity activity;
    private final DownloadManager downloadManager;
    private final MyPreferencesManager preferences;
    private final ProgressManager progressManager;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.preferences = new MyPreferencesManager(activity);
        this.progressManager = new ProgressManager(activity, preferences);
    }

    /**
     * Returns false, starting nothing, when the storage permission is missing (it is then requested
     * with code 544 if demandPermission) or when expectedSize bytes are not free.
     */
    public boolean beginDownload(float expectedSize, String url, String fileName, int objectType, boolean demandPermission) {
        // Before M the permission is granted at install, so only M and above check it at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (demandPermission) {
                // The result comes to the activity under code 544; nothing is started now, so the
                // caller must call again after the grant.
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 544);
            }
            return false;
        }
        // expectedSize is compared with free bytes, so it must be in bytes; unmounted storage
        // reports 0 free, so any positive size fails.
        if (new Helper(activity).getFreeSpaceOnStorage() < expectedSize) {
            Toast.makeText(activity, R.string.no_free_disk_space, Toast.LENGTH_LONG).show();
            return false;
        }
        enqueue(url, fileName, objectType);
        return true;
    }

    /**
     * Throws IllegalStateException when the Downloads folder cannot be used.
     */
    public void startDownloadSQLite(String url) {
        // Type 2 stores the id under the database key, the one ProgressManager polls for the
        // database.
        enqueue(url, "main.sqlite", 2);
    }

    public void stopDownload(int objectType) {
        long id = getEnqueue(objectType);
        // 0 is the stored default when no download of this type was enqueued.
        if (id != 0) {
            downloadManager.remove(id);
        }
    }

    public boolean isDownloading(int objectType) {
        return progressManager.isDownloading(objectType);
    }

    public long getEnqueue(int objectType) {
        return progressManager.getEnqueue(objectType);
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * A file left under the same name is deleted first, or DownloadManager would save under a
     * renamed file that the unzip and copy steps never look for. The id is saved before returning,
     * since progress polling starts right after.
     */
    private void enqueue(String url, String fileName, int objectType) {
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        target.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The same path as target, so the file deleted above is exactly the one DownloadManager
        // would collide with.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long id = downloadManager.enqueue(request);
        // apply updates the in-memory preferences at once, so polling right after reads this id.
        preferences.saveLongPreferences(getEnqueueKey(objectType), id);
    }

    private static String getEnqueueKey(int objectType) {
        // Any type other than 0 or 1 shares the database key.
        if (objectType == 0) {
            return "download_helper_enqueue_vector";
        } else if (objectType == 1) {
            return "download_helper_enqueue_raster";
        }
        return "download_helper_enqueue_db";
    }
}
