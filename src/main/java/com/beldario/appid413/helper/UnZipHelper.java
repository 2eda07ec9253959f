/*
 * Extracts a zip archive into its own folder on an AsyncTask and reports progress as a
 * whole-number percentage of entries done. doInBackground walks the entries and passes each to
 * unzipEntry, which creates directories and copies file data after resolveEntryFile confirms the
 * target stays inside the archive's folder. Any exception ends the work with null, leaving the
 * archive and any entries already written in place. On success the archive is deleted and the task
 * returns 1. onPostExecute then logs an event through FlurryUtil and, when the activity is a
 * DownloadActivity, refreshes its button, download state and map state in that order.
 */
package com.beldario.appid413.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid413.activities.DownloadActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

    final static String LOG_TAG = "UnZipHelper";


    public void unzipFile(final Activity activity, final File file, final ProgressBar progressBar, final TextView textProgress) {


        AsyncTask<File, Integer, Integer> task = new AsyncTask<File, Integer, Integer>() {

            @Override
            protected Integer doInBackground(File... params) {


                Log.d(LOG_TAG, "Start unzip");

                // An empty archive skips the loop, so the division by entriesNumber below never
                // runs with zero.
                try (ZipFile zipFile = new ZipFile(params[0])) {
                    int entriesNumber = zipFile.size();
                    int unzipCounter = 0;

                    Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

                    while (zipEntries.hasMoreElements()) {
                        unzipEntry(zipFile, zipEntries.nextElement(), params[0].getParent());

                        // The share of entries done, e.g. 1 of 3 gives 33 and 3 of 3 gives 100.
                        unzipCounter++;
                        publishProgress(100 * unzipCounter / entriesNumber);
                    }


                } catch (IOException ex) {
                    Log.d(LOG_TAG, "IOException", ex);
                    return null;
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "Exception", ex);
                    return null;
                }

                // Reached only after every entry was written without an exception.
                params[0].delete();

                return 1;
            }


            @Override
            protected void onProgressUpdate(Integer... values) {
                // Both views must be present; if either one is null, neither is updated.
                if (progressBar != null && textProgress != null) {
                    progressBar.setProgress(values[0]);
                    textProgress.setText(values[0] + "%");
                }
            }


            @Override
            protected void onPostExecute(Integer val) {

                Log.d(LOG_TAG, "Finished unzip");

                // Null marks a failed extraction, so no event is logged and the activity is not
                // refreshed.
                if (val == null) {
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("vector", "unzip through activity finished");
                FlurryUtil.logEvent("map", params);


                if (activity instanceof DownloadActivity) {

                    ((DownloadActivity) activity).checkDownloadButton();
                    ((DownloadActivity) activity).applyDownloadState(((DownloadActivity) activity).getDownloadState());
                    ((DownloadActivity) activity).refreshMapState();


                }

            }
        };

        // From API 11 a plain execute runs tasks one at a time, so the thread pool lets this
        // extraction run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } else {
            task.execute(file);
        }
    }

    private static void unzipEntry(ZipFile zipfile, ZipEntry entry,
                                   String outputDir) throws IOException {

        // Directory entries only create their folder. If mkdirs fails it throws a
        // RuntimeException, which doInBackground catches and turns into null.
        if (entry.isDirectory()) {
            File dir = resolveEntryFile(outputDir, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }

            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry.getName());
        // File entries also get their parent folders created, since an archive may list a file
        // without a separate entry for its folder.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(
                zipfile.getInputStream(entry));

        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {

            IOUtils.copy(inputStream, outputStream);


        } finally {
            // The finally block closes both streams even when the copy throws.
            outputStream.close();
            inputStream.close();
        }

    }

    private static File resolveEntryFile(String outputDir, String entryName) throws IOException {
        File target = new File(outputDir, entryName);
        // A null outputDir falls back to the working directory, whose canonical path then becomes
        // the base.
        File base = outputDir == null ? new File("") : new File(outputDir);
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling folder such as /data/maps2 from matching the
        // prefix /data/maps.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        String targetPath = target.getCanonicalPath();
        // Canonical paths resolve .. and symbolic links. With base /data/maps, entry a/b.map
        // passes, while ../x resolves to /data/x and is rejected. An entry naming the base itself
        // passes through the second test.
        if (!targetPath.startsWith(basePath) && !(targetPath + File.separator).equals(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    private static void createDir(File dir) {
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
