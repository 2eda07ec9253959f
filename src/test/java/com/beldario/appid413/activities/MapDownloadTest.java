/*
 * Drives the map screen's offline map download bar end to end under Robolectric, with
 * SystemDownloadManager standing in for the system's download service. prepare seeds preferences
 * from the bundled JSON and pushes the download ids past 0. startDownload clicks the bar and looks
 * up the request the app enqueued. The test then sets status and byte counts on that request, and
 * finishDownload plays the system's completion broadcast. The UnZipService intent the app starts
 * is taken with startedService and run by hand. prepare, waitFor, finishDownload and writeMapZip
 * are static so the other screen tests reuse the same setup.
 */
package com.beldario.appid413.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.ProgressManager;
import com.beldario.appid413.map_module.UnZipService;
import com.beldario.appid413.start.AssetJsonLoader;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.tile.TileLayer;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen's offline map download bar: request, progress, cancel, and the finished download unzipped and opened. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapDownloadTest.SystemDownloadManager.class)
public class MapDownloadTest {
    /**
     * The zip entry path and also the path under the mobotex folder where the unzipped map must
     * end up, so the opened map file can be checked against it.
     */
    static final String MAP_ENTRY = "offlineMap413-gh/offlineMap413.map";

    /** The system's download cursor also answers getInt for its byte counts (Robolectric's answers 0). */
    @Implements(DownloadManager.class)
    public static class SystemDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only these four columns are copied into the returned cursor, in this order, which
            // columns[0..3] below index by.
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor rows = new MatrixCursor(columns);
            // The shadow's cursor is closed once its rows are copied; the caller only ever sees
            // the MatrixCursor. MatrixCursor keeps the longs as objects, so getInt and getLong
            // both read them.
            try (Cursor cursor = super.query(query)) {
                while (cursor.moveToNext()) {
                    rows.addRow(new Object[]{cursor.getLong(cursor.getColumnIndex(columns[0])),
                            cursor.getInt(cursor.getColumnIndex(columns[1])), cursor.getLong(cursor.getColumnIndex(columns[2])),
                            cursor.getLong(cursor.getColumnIndex(columns[3]))});
                }
            }
            return rows;
        }
    }

    private MyPreferencesManager preferences;

    /** Storage allowed, mounted and roomy; the map's name, URL and size from the bundled JSON, as on the first run. */
    public static MyPreferencesManager prepare() {
        TestData.grantAndMakeRoom();
        MyPreferencesManager preferences = new MyPreferencesManager(TestData.app());
        // Loads the app id "413" data from the bundled assets into preferences, which gives the
        // map name, download URL and the 70 Mb size the first test reads off the bar.
        AssetJsonLoader loader = new AssetJsonLoader(TestData.app(), preferences, "413");
        loader.load((JSONObject) loader.loadFromAssets());
        preferences.saveBooleanPreferences(PreferenceKeys.POP_UP_DISABLED, true);
        // the system numbers downloads from 1, Robolectric from 0, which the app reads as "none"
        downloadManager().remove(downloadManager().enqueue(new DownloadManager.Request(Uri.parse("http://other.example/f"))));
        // After the dummy request takes id 0 and is removed, the app's own first request gets a
        // nonzero id.
        return preferences;
    }

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with fresh preferences, permissions and
        // download ids.
        preferences = prepare();
    }

    public static DownloadManager downloadManager() {
        return (DownloadManager) TestData.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of running the main looper and sleeping 50 ms, about 5 s. The sleep
        // gives background threads time to post back, and the idle runs what they posted.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final check, so a condition that never held fails here rather than passing silently.
        assertTrue(condition.call());
    }

    /** The system's part when a download ends: the status, the file written for success, the broadcast. */
    public static void finishDownload(ShadowDownloadManager.ShadowRequest request, boolean success) throws Exception {
        if (success) {
            // The zip is in Downloads before the status changes and the broadcast goes out, so it
            // already exists when the app handles the completion.
            writeMapZip(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "offlineMap413.zip"), MAP_ENTRY);
        }
        request.setStatus(success ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        TestData.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        // The broadcast is delivered through the main looper, so nothing reacts to it until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started, skipping implicit binds. */
    public static Intent startedService() {
        Intent intent;
        do {
            // Each call removes one intent from the queue, so intents without an explicit
            // component are dropped. The result is null once the queue is empty, which the
            // failed-download test relies on.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    public static void writeMapZip(File zip, String entry) throws Exception {
        // A real mapsforge file from TestData is zipped, so the unzipped result can also be opened
        // as a map.
        File map = File.createTempFile("map", ".map");
        TestData.writeMapFile(map);
        // Downloads or the obb folder may not exist yet, and FileOutputStream would fail without
        // the parent.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(Files.readAllBytes(map.toPath()));
            out.closeEntry();
        }
    }

    private static TextView text(SearchGlActivity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    private ShadowDownloadManager.ShadowRequest startDownload(SearchGlActivity screen) {
        text(screen, R.id.open_gl_download_btn).performClick();
        // The app stores its enqueue id under this preference key. Reading it back finds the exact
        // request among any others in the shadow manager.
        long id = preferences.loadLongPreferences("download_helper_enqueue_vector");
        return shadowOf(shadowOf(downloadManager()).getRequest(id));
    }

    private static String mapPath(SearchGlActivity screen) {
        // Index 1 is where the app's base tile layer sits; the tests see the map at two layers
        // once it is added, and at one when it is not.
        return ((MapFileTileSource) ((TileLayer) screen.map.layers().get(1)).getTileSource()).getOption("file");
    }

    @Test
    public void downloadBarDownloadsUnzipsAndOpensTheMap() throws Exception {
        SearchGlActivity screen = MapScreenTest.openMapScreen();
        View bar = screen.findViewById(R.id.open_gl_download_toolbar);
        TextView button = text(screen, R.id.open_gl_download_btn);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(screen.getString(R.string.wiki_download), button.getText().toString());
        // The bar shows the size from the bundled JSON, formatted with two decimals in the default
        // locale, for example "70.00 Mb".
        assertEquals(String.format("%.2f", 70f) + " Mb", text(screen, R.id.open_gl_download_status).getText().toString());

        ShadowDownloadManager.ShadowRequest request = startDownload(screen);
        assertEquals("http://mt.example/files/offlineMaps/413/offlineMap413-v3.zip", request.getUri().toString());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(1000);
        request.setBytesSoFar(400);
        // 400 of 1000 bytes gives 40%, shown on the button after the cancel label and as the
        // progress bar value.
        waitFor(() -> button.getText().toString().equals(screen.getString(R.string.default_cancel) + " (40%)"));
        assertEquals(40, ((ProgressBar) screen.findViewById(R.id.open_gl_download_pb)).getProgress());

        request.setBytesSoFar(1000);
        finishDownload(request, true);
        Intent unzip = startedService();
        assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
        // Robolectric only records the start, so the service is created and onStartCommand is
        // called here with the app's own intent.
        Robolectric.buildService(UnZipService.class, unzip).create().get().onStartCommand(unzip, 0, 1);

        // The bar hides and the base map layer is added once the unzip finishes in the background,
        // hence waiting rather than asserting at once.
        waitFor(() -> bar.getVisibility() == View.GONE && screen.map.layers().size() == 2);
        File mapFile = new File(TestData.mobotexFolder(), MAP_ENTRY);
        assertEquals(mapFile.getAbsolutePath(), mapPath(screen));
        // The downloaded zip is gone from Downloads after a successful unzip.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap413.zip").exists());
    }

    @Test
    public void progressSkipsAnUnknownSizeAndEndsWithAFailedDownload() throws Exception {
        SearchGlActivity screen = MapScreenTest.openMapScreen();
        ShadowDownloadManager.ShadowRequest request = startDownload(screen);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(-1);
        request.setBytesSoFar(400);
        // Real time passes first because the progress updates come from outside the main looper.
        // Only then does the idle run what they posted, so the label reflects the -1 total, which
        // still shows 0%.
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.default_cancel) + " (0%)", text(screen, R.id.open_gl_download_btn).getText().toString());

        request.setStatus(DownloadManager.STATUS_FAILED);
        ProgressManager progress = new ProgressManager(screen, preferences);
        // A separate manager started with no views sees the failed status and must drop its
        // downloading flag, or waitFor times out.
        progress.startProgress(null, null, null, 0);
        waitFor(() -> !progress.downloading);
    }

    @Test
    public void cancelRemovesTheDownloadAndOffersItAgain() throws Exception {
        SearchGlActivity screen = MapScreenTest.openMapScreen();
        ShadowDownloadManager.ShadowRequest request = startDownload(screen);
        TextView button = text(screen, R.id.open_gl_download_btn);
        assertEquals(screen.getString(R.string.default_cancel) + " (0%)", button.getText().toString());

        button.performClick();

        // The click removed the request from the download manager as well as resetting the label.
        assertNull(shadowOf(downloadManager()).getRequest(request.getId()));
        assertEquals(screen.getString(R.string.wiki_download), button.getText().toString());
    }

    @Test
    public void failedDownloadSaysSoAndOffersItAgain() throws Exception {
        SearchGlActivity screen = MapScreenTest.openMapScreen();
        ShadowDownloadManager.ShadowRequest request = startDownload(screen);

        finishDownload(request, false);

        // A failed download reports itself with the no-free-space text and returns the button to
        // download.
        assertEquals(screen.getString(R.string.no_free_disk_space), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.wiki_download), text(screen, R.id.open_gl_download_btn).getText().toString());
        // No unzip service is started for a failed download.
        assertNull(startedService());
    }

    @Test
    public void bundledObbMapIsUnpackedInsteadOfDownloaded() throws Exception {
        // A main expansion file holding the zipped map is on the device before the screen opens,
        // so the bar offers unpacking instead of a download.
        writeMapZip(TestData.obbFile("main"), MAP_ENTRY);
        SearchGlActivity screen = MapScreenTest.openMapScreen();
        TextView button = text(screen, R.id.open_gl_download_btn);
        assertEquals(screen.getString(R.string.unpack), button.getText().toString());

        button.performClick();

        waitFor(() -> screen.map.layers().size() == 2);
        assertEquals(new File(TestData.mobotexFolder(), MAP_ENTRY).getAbsolutePath(), mapPath(screen));
        // Unpacking the bundled file never enqueues a download.
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void zipEntryLeadingOutOfTheMapFolderIsRefused() throws Exception {
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap413.zip");
        // The single entry points one level above the target folder.
        writeMapZip(zip, "../evil.map");
        Intent unzip = new Intent(TestData.app(), UnZipService.class).putExtra("mapFileName", "offlineMap413");

        Robolectric.buildService(UnZipService.class, unzip).create().get().onStartCommand(unzip, 0, 1);

        // The service deletes the zip even when it refuses an entry, so its disappearance marks
        // the end of the run.
        waitFor(() -> !zip.exists());
        assertEquals("Unzip error. No free space.", UnZipService.entryName);
        // mobotex's parent is the storage root, where the entry would have landed had it been
        // followed.
        assertFalse(new File(TestData.mobotexFolder().getParentFile(), "evil.map").exists());
        // No broadcast announces a finished map after a refused unzip.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void mapFolderThatCannotBeMadeEndsTheUnzipCleanly() throws Exception {
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap413.zip");
        writeMapZip(zip, MAP_ENTRY);
        // A plain file at the mobotex path makes creating the map folder fail.
        assertTrue("a file where the map folder goes", TestData.mobotexFolder().createNewFile());
        Intent unzip = new Intent(TestData.app(), UnZipService.class).putExtra("mapFileName", "offlineMap413");

        Robolectric.buildService(UnZipService.class, unzip).create().get().onStartCommand(unzip, 0, 1);

        waitFor(() -> !zip.exists());
        // The failure ends the run like the refused entry: the zip is removed and the same error
        // text is recorded.
        assertEquals("Unzip error. No free space.", UnZipService.entryName);
    }
}
