package com.beldario.appid413.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.MapDownloadTest;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.map_module.UnZipService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen shows the offline map's state (download, update, remove) and acts on it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MyPreferencesManager preferences;

    @Before
    public void setUp() {
        preferences = MapDownloadTest.prepare();
    }

    private static SettingsActivity openSettings() {
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    private static TextView button(SettingsActivity settings) {
        return (TextView) settings.findViewById(R.id.settings_download_btn);
    }

    private ShadowDownloadManager.ShadowRequest lastRequest() {
        return shadowOf(shadowOf(MapDownloadTest.downloadManager())
                .getRequest(preferences.loadLongPreferences("download_helper_enqueue_vector")));
    }

    @Test
    public void settingsFromMapMenuShowTheMapAndRemoveIt() throws Exception {
        File mapFile = TestData.installMap();
        SearchGlActivity screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        ListView menu = (ListView) screen.findViewById(R.id.open_gl_left_menu);
        shadowOf(menu).performItemClick(5);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.wiki_remove), button(settings).getText().toString());

        button(settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.map_delete_offline_map), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(mapFile.getParentFile().exists());
        assertEquals(settings.getString(R.string.wiki_download), button(settings).getText().toString());
    }

    @Test
    public void newerServerMapIsOfferedAsUpdateThatReplacesTheOldOne() throws Exception {
        File mapFile = TestData.installMap();
        Prefs.setMapDateFromServer("vector", String.valueOf(1704067200L + 86400));
        SettingsActivity settings = openSettings();
        assertEquals(settings.getString(R.string.renew), button(settings).getText().toString());

        button(settings).performClick();

        assertFalse(mapFile.exists());
        assertEquals("http://mt.example/files/offlineMaps/413/offlineMap413-v3.zip", lastRequest().getUri().toString());
    }

    @Test
    public void downloadFromSettingsShowsRemoveWhenDoneAndUnzips() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals(settings.getString(R.string.wiki_download), button(settings).getText().toString());

        button(settings).performClick();
        assertEquals(settings.getString(R.string.default_cancel) + " (0%)", button(settings).getText().toString());
        MapDownloadTest.finishDownload(lastRequest(), true);

        assertEquals(settings.getString(R.string.wiki_remove), button(settings).getText().toString());
        Intent unzip = MapDownloadTest.startedService();
        assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
        assertEquals("offlineMap413", unzip.getStringExtra("mapFileName"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap413.zip").exists());
    }
}
