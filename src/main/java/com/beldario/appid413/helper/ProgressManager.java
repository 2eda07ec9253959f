/*
 * Tracks a DownloadManager download chosen by object type and mirrors its percentage onto optional
 * UI widgets. The download id is read from stored long preferences on every query, so a newly
 * enqueued download is picked up without restarting. startProgress spawns a thread that polls once
 * a second while the volatile downloading flag is set. stopProgress clears the flag from any
 * thread, and the poller clears it itself when the download succeeds, fails or has no row. Widget
 * updates are posted to the activity's UI thread. Starting twice creates two pollers sharing one
 * flag, and a single stopProgress ends both.
 */
package com.beldario.appid413.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid413.menu.DownloadButton;

public class ProgressManager {

    /**
     * Volatile so that a write from the UI thread is seen by the polling thread's loop check.
     */
    public volatile boolean downloading = false;
    final String LOG_TAG = "ShowProgress";
    DownloadManager downloadManager;
    Activity activity;
    MyPreferencesManager myPreferencesManager;

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

    public void stopProgress() {
        downloading = false;
    }

    public boolean isDownloading(final int objectType) {

        DownloadManager.Query q = new DownloadManager.Query();

        final long enqueue = getEnqueue(objectType);
        Log.d(LOG_TAG, "enqueue = " + enqueue);
        q.setFilterById(enqueue);
        Cursor cursor = downloadManager.query(q);

        // True only for a row in the running state. Pending, paused, finished or missing downloads
        // all give false.
        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int objectType) {

        downloading = true;
        new Thread(new Runnable() {

            @Override
            public void run() {

                while (downloading) {
                    // Sleeps before the first query, so the first update arrives after about one
                    // second.
                    SystemClock.sleep(1000);
                    DownloadManager.Query q = new DownloadManager.Query();

                    final long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);

                    q.setFilterById(enqueue);

                    Cursor cursor = downloadManager.query(q);


                    if (cursor != null && cursor.moveToFirst()) {
                        final long bytes_downloaded = cursor.getLong(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));


                        // A finished download, successful or failed, ends polling.
                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        // The total size is unknown (0 or -1) until the server reports it;
                        // skipping avoids a wrong percentage while polling goes on.
                        if (bytes_total <= 0) {
                            cursor.close();
                            continue;
                        }

                        // The counts are longs, so files over 2 GB do not overflow; e.g.
                        // 30,000,000 of 60,000,000 bytes gives 50.
                        final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // All three updates are skipped when downloaded equals total, so
                                // the completed state is never shown here and widgets keep the
                                // last partial value.
                                if (button != null && bytes_downloaded != bytes_total) {
                                    button.setType("cancel", dl_progress, false, false);
                                }
                                if (progressBar != null && bytes_downloaded != bytes_total) {
                                    progressBar.setProgress(dl_progress);
                                }
                                if (textProgress != null && bytes_downloaded != bytes_total) {
                                    textProgress.setText(dl_progress + "%");
                                }
                            }


                        });


                    } else {
                        // No row for the stored id, e.g. a removed download, ends polling.
                        downloading = false;
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }
        }).start();

    }

    public long getEnqueue(final int objectType) {

        long answer;
        // 0 selects the vector id, 1 the raster id, and any other value, such as 2 or -1, the db
        // id.
        if (objectType == 0) {
            answer = myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if (objectType == 1) {
            answer = myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            answer = myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
        return answer;
    }
}
