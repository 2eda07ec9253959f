/*
 * A settings screen whose download button switches among the cancel, startDownload, update and
 * delete states. A database-renewal row appears when Helper reports a newer database for this app.
 * attachBaseContext reads the saved language before anything else and applies it to the context;
 * onCreate and the download code reuse the preferences manager it creates. checkDownloadButton
 * picks the button state from the running download, the map file on disk and Helper's update
 * check. The button calls back into this activity through ViewCallbacks for startDownload and
 * cancelDownload, and startDownload registers a completion receiver, builds the versioned URL and
 * switches the button to cancel once the download has begun.
 */
package com.beldario.appid413.preferences;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.ViewCallbacks;
import com.beldario.appid413.helper.DownloadHelper;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.MyContextWrapper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.ProgressManager;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.helper.V4Helper;
import com.beldario.appid413.map_module.MapForgeDownloadReceiver;
import com.beldario.appid413.menu.DownloadButton;
import com.beldario.appid413.theme.BackgroundColorProvider;

import java.io.File;

/**
 * Settings of the offline map: download, update or delete it; and the database's renewal when the
 * server has a newer one.
 */
public class SettingsActivity extends AppCompatActivity implements ViewCallbacks {

    public DownloadButton downloadButton;
    private MyPreferencesManager preferences;
    private Helper helper;
    private DownloadHelper downloadHelper;
    private ProgressManager progressManager;

    @Override
    protected void attachBaseContext(Context base) {
        // Created here, before onCreate, because the language preference is needed while the base
        // context is attached.
        preferences = new MyPreferencesManager(base);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // An empty preference keeps the system locale; any other value wraps the context in that
        // language.
        if (lang.isEmpty()) {
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        helper = new Helper(this);
        downloadHelper = new DownloadHelper(this);
        progressManager = new ProgressManager(this, preferences);
        downloadButton = (DownloadButton) findViewById(R.id.settings_download_btn);
        downloadButton.setBackGround(new BackgroundColorProvider(this).getMainColor());
        downloadButton.setOnMapDownload(this);
        // The renewal row is visible only when Helper reports a newer server database for this app
        // id.
        findViewById(R.id.settings_db_update).setVisibility(helper.isDbHaveUpdate(new Settings().getAppId(this)) ? View.VISIBLE : View.GONE);
        findViewById(R.id.download_data_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.renewDb();
            }
        });
        checkDownloadButton();
    }

    /**
     * The saved archive name with ".zip" removed, e.g. city.zip gives city.
     */
    private String getMapName() {
        return preferences.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    private File getMapFolder() {
        // The folder is the mobotex folder plus the name plus "-gh/", e.g. city-gh/, and the .map
        // file is looked up inside it.
        return new File(helper.getMobotexFolder() + getMapName() + "-gh/");
    }

    @Override
    public void checkDownloadButton() {
        // Checked in order: a running download with id 0 wins. Then a missing city.map means
        // download, an available update means update, and otherwise the map is present and
        // current, so the button offers delete at 100.
        if (downloadHelper.isDownloading(0)) {
            downloadButton.setType("cancel", 0, false, false);
            progressManager.startProgress(null, null, downloadButton, 0);
        } else if (!new File(getMapFolder(), getMapName() + ".map").exists()) {
            downloadButton.setType("startDownload", 0, false, false);
        } else if (helper.isMapHaveUpdate()) {
            downloadButton.setType("update", 0, false, false);
        } else {
            downloadButton.setType("delete", 100, false, false);
        }
        // The button's listener is re-bound with this activity and the map folder each time a
        // state is chosen.
        updateDownloadState();
    }

    public void updateDownloadState() {
        downloadButton.setMyOnClickListener(this, getMapFolder());
    }

    @Override
    public void startDownload() {
        String mapName = getMapName();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context, so the receiver is tied to the app rather than to
        // this activity and can still get the completion after the screen closes.
        getApplicationContext().registerReceiver(new MapForgeDownloadReceiver(this, downloadHelper, mapName), filter);
        String url = preferences.loadStringPreferences("offline_map_url");
        // Swaps ".zip" for "-v4.zip" or "-v3.zip" according to the app's map version, e.g.
        // .../city.zip becomes .../city-v3.zip.
        url = url.replace(".zip", V4Helper.isMapMustV4(new Settings().getAppId(this)) ? "-v4.zip" : "-v3.zip");
        // The size stays 0 when the preference does not parse as a number.
        float size = 0;
        try {
            size = Float.parseFloat(preferences.loadStringPreferences("offline_map_file_size_v3"));
        } catch (NumberFormatException ignored) {
        }
        // The button turns to cancel and progress starts only when beginDownload reports success;
        // otherwise the button keeps its state.
        if (downloadHelper.beginDownload(size, url, mapName + ".zip", 0, true)) {
            downloadButton.setType("cancel", 0, false, false);
            progressManager.startProgress(null, null, downloadButton, 0);
        }
    }

    @Override
    public void cancelDownload() {
        // Stops the progress display, then the download with id 0, the same id that
        // checkDownloadButton tests.
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
    }
}
