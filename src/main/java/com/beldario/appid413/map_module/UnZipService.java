/*
 * Unpacks a downloaded map archive from the public downloads folder into the folder returned by
 * Helper, one queued intent at a time on the IntentService worker thread. On Android O and later
 * it runs as a foreground service with a minimal-importance notification. The static entryName
 * holds the entry currently being written, an error text after a failure, or an empty string once
 * done. A success sends the downloadfinished broadcast, a failure removes the partly unpacked map
 * folder, and both paths delete the archive.
 */
package com.beldario.appid413.map_module;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.NotificationHelper;
import com.beldario.appid413.helper.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipService extends IntentService {
    private NotificationHelper notificationHelper;
    /**
     * Static and public so it can be read without a reference to the service; it is overwritten
     * for each entry, so it only ever shows the latest one.
     */
    public static String entryName = "";
    private String mapFileName = "";

    public UnZipService() {
        super("UnZipService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("UnZipService", "onCreate");
        notificationHelper = new NotificationHelper(this);
        // On O and later the service promotes itself to foreground with notification id 2 on the
        // minimal-importance "channel_info" channel, built with an intent for SplashActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationCode = 2;
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            String title = getString(R.string.app_name);
            String text = "";

            Notification notification = notificationHelper.getNotification(title, text, notificationIntent, "channel_info", "Info", NotificationManager.IMPORTANCE_MIN);
            startForeground(notificationCode, notification);

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("UnZipService", "Start Service");
        // The archive is found by name only: for mapFileName "city" the path is the public
        // downloads folder plus /city.zip. A missing extra or a missing file ends the intent
        // without any broadcast.
        mapFileName = intent.getStringExtra("mapFileName");
        if (mapFileName == null) {
            return;
        }
        String zipFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + mapFileName + ".zip";
        final File file = new File(zipFilePath);
        if (!file.exists()) return;

        Helper helper = new Helper(this);
        Log.d("UnZipService", "Start unzip: " + file.getAbsolutePath());
        // try-with-resources closes the ZipFile on success and failure alike; an IOException from
        // any one entry aborts all remaining entries.
        try (ZipFile zip = new ZipFile(file)) {
            int entrySize = zip.size();
            int entriesFinished = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                entryName = entry.getName();
                unzipEntry(zip, entry, helper.getMobotexFolder());
                entriesFinished++;
                int progress = (100 * entriesFinished / entrySize);
            }
        } catch (IOException e) {
            Toast.makeText(this, "Unzip error (IOException)", Toast.LENGTH_SHORT).show();
            Log.e("UnZipService", e.getMessage());
            entryName = "Unzip error. No free space.";
            String appId = new Settings().getAppId(this);
            removeMap(appId);
            file.delete();
            return;
        }
        // Cleared to mark completion before the finished broadcast goes out.
        entryName = "";
        file.delete();

        Log.d("UnZipService", "Unzip finished");
        Intent i = new Intent("com.beldario.supermap.downloadfinished");
        sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Directory entries are only created. File entries first get their parent folders created,
     * because an archive need not list a directory before its files, and then have their bytes
     * streamed to disk. Both kinds pass checkInsideDir before anything is written.
     */
    private void unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws IOException {

        if (entry.isDirectory()) {
            File dir = new File(outputDir, entry.getName());
            checkInsideDir(dir, outputDir);
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        checkInsideDir(outputFile, outputDir);
        if (!outputFile.getParentFile().exists()) {
            Log.d("UnZipService", "outputFile.getParentFile() = " + outputFile.getParentFile());
            createDir(outputFile.getParentFile());
        }

        try (BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    // Rejects zip entries whose names lead outside the output folder
    private void checkInsideDir(File target, String outputDir) throws IOException {
        // The appended separator stops a sibling such as /data/maps2 from passing as inside
        // /data/maps. Example: outputDir /data/maps with entry ../x resolves to /data/x, which
        // lacks the prefix /data/maps/, so it throws.
        String rootPath = new File(outputDir).getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Zip entry outside target dir: " + target);
        }
    }

    private void createDir(File dir) throws IOException {
        // mkdirs returns false when the directory already exists, so isDirectory keeps that case
        // from counting as an error.
        if (dir.mkdirs() || dir.isDirectory()) {
            Log.d("UnZipService", "Zip directory is created");
        } else {
            throw new IOException("Can not create dir " + dir);
        }
    }

    /**
     * Renames the folder to "_" plus its name plus a random number from 0 to 99 in the same
     * parent, then deletes the renamed tree; for example offlineMap413-gh becomes
     * _offlineMap413-gh57.
     */
    private void renameAndDeleteMap(File dir) {
        File mapDir = new File(dir.getParent() + File.separator + "_" + dir.getName() + new Random().nextInt(100));
        dir.renameTo(mapDir);
        deleteRecursive(mapDir);
    }

    /**
     * Children are deleted before their folder, since File.delete removes only empty directories.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return;

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Targets offlineMap<appId>-gh/ appended directly to the Helper folder path; with app id 413
     * that is offlineMap413-gh/.
     */
    private void removeMap(String appId) {
        String mapdirname = "offlineMap" + appId;
        String mapdir = new Helper(this).getMobotexFolder() + mapdirname + "-gh/";
        renameAndDeleteMap(new File(mapdir));
    }
}
