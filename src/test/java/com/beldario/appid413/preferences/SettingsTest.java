/*
 * Robolectric tests for the settings screen's single map button, whose text follows the state of
 * the offline map. The button offers download when no map is present, "cancel (n%)" while a
 * download runs, renew when the server's map is newer, and remove when the map is installed.
 * Before each test, `MapDownloadTest.prepare()` supplies the preferences manager. The download id
 * stored there leads to the request held by the download manager's shadow. The map-removal test
 * also goes back to the map screen and checks its layers, download bar and position. A separate
 * button, shown when the screen is opened from a notice with a newer server database, starts
 * `StartActivity` to renew the data.
 */
package com.beldario.appid413.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.MapDownloadTest;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.map_module.UnZipService;
import com.beldario.appid413.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen shows the offline map's state (download, running download, update, remove) and the database's renewal, and acts on them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Assigned afresh before every test. Used to read the stored download id and the database
     * flags.
     */
    private MyPreferencesManager preferences;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the state that `prepare()` sets up.
        preferences = MapDownloadTest.prepare();
    }

    private static SettingsActivity openSettings() {
        // The activity is built without an extra intent and taken through its lifecycle.
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    private static TextView button(SettingsActivity settings) {
        return (TextView) settings.findViewById(R.id.settings_download_btn);
    }

    /**
     * The id saved when the map download was queued selects the request that the shadow download
     * manager recorded.
     */
    private ShadowDownloadManager.ShadowRequest lastRequest() {
        return shadowOf(shadowOf(MapDownloadTest.downloadManager())
                .getRequest(preferences.loadLongPreferences("download_helper_enqueue_vector")));
    }

    @Test
    public void settingsFromMapMenuShowTheMapAndRemoveIt() throws Exception {
        File mapFile = TestData.installMap();
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        SearchGlActivity screen = controller.get();
        ListView menu = (ListView) screen.findViewById(R.id.open_gl_left_menu);
        // Menu position 5 starts the settings screen. Pausing the map matches its leaving the
        // foreground before settings are built from the recorded intent.
        shadowOf(menu).performItemClick(5);
        controller.pause();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.wiki_remove), button(settings).getText().toString());

        button(settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.map_delete_offline_map), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog removes the map's whole folder, not just the file, and the button
        // falls back to download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(mapFile.getParentFile().exists());
        assertEquals(settings.getString(R.string.wiki_download), button(settings).getText().toString());

        // back on the map screen: no base layer left, the download bar, still over the city
        settings.finish();
        // Cancelled is handed back with no data before resume, as if settings were closed with
        // back.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // The map view is the first child of the container. The assertions below expect one layer
        // and latitude 55.75 within 1e-4.
        Map map = ((MapView) ((ViewGroup) screen.findViewById(R.id.open_gl_map_container)).getChildAt(0)).map();
        assertEquals(1, map.layers().size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        assertEquals(55.75, map.getMapPosition().getLatitude(), 1e-4);
    }

    @Test
    @Config(shadows = MapDownloadTest.SystemDownloadManager.class)
    public void settingsOpenedWhileTheMapDownloadsShowItAndCancelIt() throws Exception {
        // The map screen's download button queues the request that `lastRequest()` then finds.
        ActivityController<SearchGlActivity> screen = Robolectric.buildActivity(SearchGlActivity.class).setup();
        screen.get().findViewById(R.id.open_gl_download_btn).performClick();
        screen.pause();
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        // 400 of 1000 bytes gives 400 × 100 / 1000 = 40, which the button shows as "(40%)". The
        // wait polls until the screen has read the progress.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(1000);
        request.setBytesSoFar(400);

        SettingsActivity settings = openSettings();
        MapDownloadTest.waitFor(() -> button(settings).getText().toString().equals(settings.getString(R.string.default_cancel) + " (40%)"));
        button(settings).performClick();

        // After cancel, the download manager holds no requests, and the button offers download
        // again.
        assertEquals("cancelled, none queued again", 0, shadowOf(MapDownloadTest.downloadManager()).getRequestCount());
        assertEquals(settings.getString(R.string.wiki_download), button(settings).getText().toString());
    }

    /** The database notice opens settings, which offer the catalog's database renewal while the server's database is newer. */
    @Test
    public void databaseNoticeOpensSettingsThatRenewTheDatabase() {
        // The extra marks the screen as opened from the database notice. The renew button is only
        // checked in this state.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(TestData.app(), SettingsActivity.class).putExtra("is_from_service", true)).setup().get();
        View renew = settings.findViewById(R.id.download_data_btn);
        assertTrue(renew.isShown());
        renew.performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The click both starts `StartActivity` and stores 1 under `is_db_need_update`.
        assertEquals(1, preferences.loadIntPreferences("is_db_need_update"));

        // With this value stored as the server's build date, a new settings screen no longer shows
        // the renew button.
        preferences.saveStringPreferences("db_build_date_server_413", String.valueOf(1704067200L));
        assertFalse(openSettings().findViewById(R.id.download_data_btn).isShown());
    }

    @Test
    public void newerServerMapIsOfferedAsUpdateThatReplacesTheOldOne() throws Exception {
        File mapFile = TestData.installMap();
        // The server's map date is set 86400 seconds after the base value, one day later, so the
        // button reads renew.
        Prefs.setMapDateFromServer("vector", String.valueOf(1704067200L + 86400));
        SettingsActivity settings = openSettings();
        assertEquals(settings.getString(R.string.renew), button(settings).getText().toString());

        // The click deletes the old map file and queues the download whose address is asserted
        // below.
        button(settings).performClick();

        assertFalse(mapFile.exists());
        assertEquals("http://mt.example/files/offlineMaps/413/offlineMap413-v3.zip", lastRequest().getUri().toString());
    }

    @Test
    public void downloadFromSettingsShowsRemoveWhenDoneAndUnzips() throws Exception {
        // No map is installed in this test, so the button starts at download.
        SettingsActivity settings = openSettings();
        assertEquals(settings.getString(R.string.wiki_download), button(settings).getText().toString());

        button(settings).performClick();
        // The button shows 0% as soon as the download is queued, before any bytes are reported.
        assertEquals(settings.getString(R.string.default_cancel) + " (0%)", button(settings).getText().toString());
        // Finishing the request with success turns the button to remove and starts `UnZipService`.
        MapDownloadTest.finishDownload(lastRequest(), true);

        assertEquals(settings.getString(R.string.wiki_remove), button(settings).getText().toString());
        Intent unzip = MapDownloadTest.startedService();
        assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
        // The unzip service gets the archive name without its ".zip" suffix, and the archive
        // itself is in the public downloads folder.
        assertEquals("offlineMap413", unzip.getStringExtra("mapFileName"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap413.zip").exists());
    }
}
