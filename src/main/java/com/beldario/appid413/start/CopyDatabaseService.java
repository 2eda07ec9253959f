/*
 * Installs a downloaded SQLite database. It takes main.sqlite from the Downloads folder, checks
 * its MD5 against the hash passed in the intent, and copies it to the database path StartHelper
 * reports. If the source was readable, every .sqlite file in Downloads is deleted, favorite marks
 * are carried into the markers database and SearchGlActivity opens. Only a verified copy also
 * stores the new hash and clears the update flag. If the source is missing or unreadable, the
 * reason goes to Flurry and SearchGlActivity opens without a copy. An empty oldHash marks a first
 * install.
 */
package com.beldario.appid413.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.database.MarkersTable;
import com.beldario.appid413.database.UserTable;
import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.maps.StartHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CopyDatabaseService extends IntentService {

    final String logTag = "CopyDatabaseService";
    /**
     * Holds the expected MD5 of the downloaded file, taken from the intent.
     */
    String newHash = "";
    private String oldHash = "";
    String ifNotExistingDbFileName = "";
    /**
     * The markers database name from Settings, used by MarkersTable in the fallback branch and in
     * updateFavoriteMarkers.
     */
    String dbFileName = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {


        Log.d(logTag, "onStartCommand");


        if (intent != null) {
            // getStringExtra returns null for a missing extra, which is why each later use of
            // either hash checks for null.
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }


        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        FirebaseUtil firebaseUtil = new FirebaseUtil();
        String appId = new Settings().getAppId(this);


        ifNotExistingDbFileName = new Settings().getDbFileNameIfDbNotExisting(this);

        dbFileName = new Settings().getDbFileName(this, logTag);

        // The source is always <public Downloads>/main.sqlite; the name is not taken from the
        // download record.
        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/main" + ".sqlite");


        // The user database is closed before any file work; updateFavoriteMarkers opens it again
        // later.
        new UserTable(this).closeDatabase();


        // The anonymous subclass gives updateZipStatus an empty body, so status messages from
        // StartHelper go nowhere in this service.
        StartHelper startHelper = new StartHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(String message) {

            }
        };

        // The destination is the OBB database path from StartHelper, and copyFile creates its
        // missing parent folders.
        String databasePath = startHelper.getObbDBPath();

        File dbPathFile = new File(databasePath);

        Log.d(logTag, "to = " + dbPathFile.getAbsolutePath());
        Log.d(logTag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(logTag, "from.exists() = " + from.exists());
        Log.d(logTag, "from.canRead() = " + from.canRead());



        boolean result = false;
        // Both conditions must hold; otherwise the else branch logs which one failed and returns
        // early, skipping the cleanup, the hash save and the favorite transfer.
        if (from.exists() && from.canRead()) {

            // Only a file whose MD5 matches the server's hash replaces the database.
            result = newHash != null && newHash.equalsIgnoreCase(startHelper.calculateMD5(from))
                    && copyFile(from, dbPathFile);

            // A null or mismatched hash short-circuits before copyFile, so result stays false and
            // the existing database file is left untouched.
            if (result) {

                // Only an empty, non-null oldHash logs the new-user event; a null oldHash from a
                // missing extra does not.
                if (oldHash != null && oldHash.isEmpty()) {


                    firebaseUtil.logEvent("new_user_db_copy_success", new Bundle());
                }

                Log.d(logTag, "Копирование выполнено");
            } else {
                Log.d(logTag, "Ошибка копирования");
                logFlurryEvent("start", "db updater", "service copy file error");
            }


        } else {
            Log.d(logTag, "Копирование скаченной БД невозможно");
            logFlurryEvent("start", "db updater", "service copy impossible = " + Environment
                    .getExternalStorageDirectory().getPath());

            // Only the first failing condition is sent to Flurry.
            if (!from.exists()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if (!from.canRead()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from" + " can't read!");
            } else if (!dbPathFile.canWrite()) {
                logFlurryEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }



            MarkersTable table = new MarkersTable(this, dbFileName);
            // SearchGlActivity opens whether or not the markers table exists; the check only
            // decides which Flurry event is sent.
            if (table.isTableExists()) {



                logFlurryEvent("start", "db updater", "service copy impossible, table exist");

                startSearchActivity();
            } else {
                if (table.isTableExists()) {



                    logFlurryEvent("start", "db updater", "service copy impossible, copied");
                    table.closeDatabase();

                    startSearchActivity();
                    return;
                } else {

                    logFlurryEvent("start", "db updater", "service copy impossible, table isn't exist");
                    startSearchActivity();
                }
            }
            // This closes the table opened for the check, and the service then ends without
            // deleting files or saving a hash.
            table.closeDatabase();
            return;
        }

        // This is reached whenever the source was readable, even if the hash did not match, so an
        // unverified download is deleted as well and must be fetched again.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                // This removes every .sqlite file in Downloads, not only main.sqlite, and ignores
                // any failed delete.
                if (f.getName().endsWith(".sqlite")) {
                    f.delete();
                }
            }
        }

        Log.d(logTag, "Выполнили удаление старых файлов");
        Log.d(logTag, "newHash: " + newHash);

        // The stored hash under sqlite_hash_<appId> (for example sqlite_hash_42) and the update
        // flag change only after a verified copy; otherwise both keep their old values.
        if (result && newHash != null && !newHash.equals("")) {
            preferencesManager.saveStringPreferences("sqlite_hash_" + appId, newHash);

            preferencesManager.saveIntPreferences("is_db_need_update", 0);
        }

        // the name is read again: on a first run the database exists only after the copy above
        dbFileName = new Settings().getDbFileName(this, logTag);
        updateFavoriteMarkers();

        preferencesManager.saveIntPreferences("map_setting_type_user", 2);
        Log.d(logTag, "Запустили MainActivity");
        startSearchActivity();
    }

    // переносим отметки избранного из пользовательской БД в новую БД точек
    private void updateFavoriteMarkers() {

        // The user database is read and closed before the markers database opens, so the two are
        // never open together here.
        UserTable userTable = new UserTable(this);

        SparseArray<HashMap<String, String>> list = userTable.select(new String[]{"server_id"}, "favorite=?", new
                String[]{"1"});

        userTable.closeDatabase();

        MarkersTable markersTable = new MarkersTable(this, dbFileName);


        for (int i = 0; i < list.size(); i++) {
            String serverId = list.get(i).get("server_id");

            SparseArray<HashMap<String, String>> m = markersTable.select(new String[]{"id"}, "server_id=?", new
                    String[]{serverId});

            // A favorite whose server_id is absent from the markers database is dropped; for
            // example, favorites 10 and 11 with only 10 present leave one marked row.
            if (m.size() > 0) {
                Log.d(logTag, "Обновили точку " + serverId);

                ContentValues values = new ContentValues();
                values.put("favorite", "1");

                // This sets favorite to "1" on every row with that server_id, not only the first
                // match.
                markersTable.update(values, "server_id=?", new String[]{serverId});
            }
        }

        markersTable.closeDatabase();


    }

    private void startSearchActivity() {
        Intent i = new Intent(CopyDatabaseService.this, SearchGlActivity.class);

        // An empty oldHash sends is_new_from_start; any other value, including null, sends
        // is_old_from_start.
        if (oldHash != null && oldHash.isEmpty()) {
            i.putExtra("is_new_from_start", true);
        } else {
            i.putExtra("is_old_from_start", true);
        }

        i.putExtra("map_trigger", "offline_map");

        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK removes
        // the activities already in that task, so the search screen becomes its root.
        startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }


    private boolean copyFile(File from, File to) {

        // The result of mkdirs is ignored; if the folder cannot be made, opening the output stream
        // fails and the method returns false.
        to.getParentFile().mkdirs();
        try (InputStream myInput = new FileInputStream(from);
             OutputStream myOutput = new FileOutputStream(to)) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, so the data is copied in 1 KB chunks; a 2,500-byte
            // file goes as 1024, 1024 and 452 bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            // The method returns true only after the whole file has been written, and
            // try-with-resources closes both streams on every path.
            return true;

        } catch (IOException e) {
            // Any IO error is logged, and the method returns false.
            Log.e(logTag, e.getMessage());
        }
        return false;
    }

    /**
     * Sends one Flurry event whose single parameter maps category to appInfoId, falling back to
     * "load" when appInfoId is null or empty; ("start", "db updater", "") sends {"db updater":
     * "load"}.
     */
    public void logFlurryEvent(String eventType, String category, String appInfoId) {
        String id = appInfoId != null && !appInfoId.isEmpty() ? appInfoId : "load";

        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put(category, id);
        FlurryUtil.logEvent(eventType, articleParams);
    }
}
