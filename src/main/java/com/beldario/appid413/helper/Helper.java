package com.beldario.appid413.helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.beldario.appid413.start.StartActivity;

import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.util.Locale;

/**
 * Storage folder, sizes, connectivity and update checks shared by the screens and services.
 */
public class Helper {

    /**
     * Map type under which the server's map build date is stored (Prefs.getMapDateFromServer).
     */
    public static final String VECTOR_MAP = "vector";
    /**
     * Freshest server database build date in seconds, written by AssetJsonLoader.
     */
    public static final String DB_UPDATE_SECONDS_PREF = "db_update_seconds";

    private final Context context;
    private final MyPreferencesManager preferences;

    public Helper(Context context) {
        this.context = context;
        this.preferences = new MyPreferencesManager(context);
    }

    /**
     * The chosen storage path from "maps_storage", else "mobotex" on external storage; always ends
     * in "/".
     */
    public String getMobotexFolder() {
        String folder = preferences.loadStringPreferences("maps_storage");
        // An unset key reads as "", so the default folder applies.
        if (folder.isEmpty()) {
            folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex";
        }
        // Callers append names directly, so "/sdcard/x" must become "/sdcard/x/".
        return folder.endsWith("/") ? folder : folder + "/";
    }

    public float dipToPixel(float dp) {
        // Not rounded: at density 3, 1.5dp gives 4.5px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null manager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The language chosen in the settings, else the system language, as one that the places
     * database names its columns in: ru, else en.
     */
    public String getPersistLang() {
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // Any language but ru gives "en"; an empty setting falls back to the system language.
        return "ru".equals(lang.isEmpty() ? Locale.getDefault().getLanguage() : lang) ? "ru" : "en";
    }

    /**
     * The downloaded database and its copy exist side by side until the download is deleted, so
     * twice its size must be free.
     */
    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        // With a 300,000,000-byte database, 600,000,000 bytes must be free; an unknown size of 0
        // always passes.
        return getFreeSpaceOnStorage() >= 2 * getDbSize(preferences);
    }

    /**
     * The database renewal that the catalog's download-data button and the settings offer.
     */
    public void renewDb() {
        if (isHaveFreeSpaceForDb(preferences)) {
            // This flag is set only when enough space was found. Setting it before
            // starting StartActivity signals that activity to fetch the database.
            preferences.saveIntPreferences("is_db_need_update", 1);
            context.startActivity(new Intent(context, StartActivity.class));
        } else {
            // Integer division truncates to whole megabytes, for example 5,500,000 bytes shows as 5
            // Mb.
            Toast.makeText(context, "Error. No free space. You have: " + getFreeSpaceOnStorage() / 1024 / 1024 + " Mb. You need: " + getDbSize(preferences) / 1024 / 1024 + " Mb.", Toast.LENGTH_LONG).show();
        }
    }

    public long getDbSize(MyPreferencesManager preferences) {
        // The size is stored as a float; the cast drops any fraction, and an absent size gives 0.
        return (long) preferences.loadFloatPreferences("db_size_server");
    }

    /**
     * Free bytes on external storage; 0 when it is not mounted.
     */
    public long getFreeSpaceOnStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * True when the server's map build date (seconds) is later than the date in the installed
     * map file's header; false when either is unknown.
     */
    public boolean isMapHaveUpdate() {
        String serverDate = Prefs.getMapDateFromServer(VECTOR_MAP);
        // The stored name is the downloaded zip; the unzipped files drop ".zip": "x.zip" gives
        // <folder>x-gh/x.map.
        String mapName = Prefs.getOfflineMapName().replace(".zip", "");
        File mapFile = new File(getMobotexFolder() + mapName + "-gh/" + mapName + ".map");
        if (serverDate.isEmpty() || mapName.isEmpty() || !mapFile.isFile()) {
            return false;
        }
        MapFileTileSource source = new MapFileTileSource();
        // A file that cannot be set or opened counts as having no update.
        if (!source.setMapFile(mapFile.getAbsolutePath()) || !source.open().isSuccess()) {
            return false;
        }
        // The header date is in milliseconds, hence the server's seconds times 1000: 1,000 s
        // compares as 1,000,000 ms.
        long mapDate = source.getMapInfo().mapDate;
        source.close();
        try {
            return Long.parseLong(serverDate) * 1000L > mapDate;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public long getDbUpdateSeconds() {
        return preferences.loadLongPreferences(DB_UPDATE_SECONDS_PREF);
    }

    /**
     * The stored server build date is compared as text with the current seconds value; any
     * difference, or an empty new value, means a new database.
     */
    public boolean isDbHaveUpdate(String appId) {
        String currentBD = preferences.loadStringPreferences("db_build_date_server_" + appId);
        // Absent seconds read as 0, giving "0".
        String newBD = String.valueOf(getDbUpdateSeconds());
        // Compared as text, so any other value stored for this appId counts as an update.
        return newBD.isEmpty() || !currentBD.equals(newBD);
    }
}
