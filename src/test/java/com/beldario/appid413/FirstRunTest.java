/*
 * Robolectric tests of the first run: the splash opens StartActivity, which saves the menu JSON
 * (from assets offline, from the backend online), obtains the database and opens SearchGlActivity
 * marked is_new_from_start. Online, the database comes through a queued DownloadManager request.
 * The test ends it by setting the shadow request's status and broadcasting
 * ACTION_DOWNLOAD_COMPLETE with the id the app saved. The CopyDatabaseService this starts is then
 * run on the test thread through BackgroundTest.run. The tests check the preferences written along
 * the way, above all sqlite_hash_413, which stays empty whenever no matching database was
 * installed.
 */
package com.beldario.appid413;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.start.CopyDatabaseService;
import com.beldario.appid413.start.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run, from the splash through StartActivity: the menu JSON, the database, then the map screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final Application app = (Application) TestData.app();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);
    private final DownloadManager manager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
    private MockWebServer server;

    @Before
    public void device() {
        TestData.grantAndMakeRoom();
    }

    @After
    public void stopServer() throws Exception {
        // Frees port 80 for the next test's server.
        if (server != null) server.shutdown();
    }

    /**
     * Up to 100 rounds, about five seconds. Each round idles the main looper before testing, so
     * work posted to it counts. Fails with `what` as the message.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 100 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
            if (!met) Thread.sleep(50);
        }
        assertTrue(what, met);
    }

    private Intent nextActivity() throws InterruptedException {
        // A one-element array lets the lambda store its result, since a lambda may capture only
        // effectively final locals.
        Intent[] next = new Intent[1];
        waitFor("a screen opens", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private Intent nextService(Class<? extends Service> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " starts", () -> {
            Intent i = shadowOf(app).getNextStartedService();
            // Intents of other services are taken off the queue and dropped. Once the wanted one
            // is found, the condition stays true.
            if (i != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /** Launches the app, follows the splash to StartActivity and runs it. */
    private void startFirstRun() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        Intent start = nextActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the intent the splash started, so StartActivity is built here
        // from that same intent.
        Robolectric.buildActivity(StartActivity.class, start).setup();
    }

    private static void assertMapScreen(Intent intent) {
        assertEquals(SearchGlActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("is_new_from_start", false));
    }

    @Test
    public void offlineFirstRunSavesAssetJsonAndOpensMap() throws Exception {
        // No server is up, so the values below come from the asset JSON; the hash stays empty, as
        // no database is installed.
        startFirstRun();
        assertMapScreen(nextActivity());
        assertEquals("37.3", prefs.loadStringPreferences("map_border_left"));
        assertEquals("56.0", prefs.loadStringPreferences("map_border_top"));
        assertEquals("1704067200", prefs.loadStringPreferences("db_build_date_server_413"));
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_413"));
    }

    @Test
    public void databaseObbPresentSavesItsHash() throws Exception {
        // With the database already in place before the run, the saved hash must equal this fixed
        // value.
        TestData.installMainDb();
        startFirstRun();
        assertMapScreen(nextActivity());
        assertEquals("9c1f3e7a52b84d06a1e5c37f08d2b6e4", prefs.loadStringPreferences("sqlite_hash_413"));
    }

    /** With the backend up (its menu giving the database's hash), runs the first run until the database download is queued. */
    private DownloadManager.Request startOnlineFirstRun(String hash) throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/api.php?action=getMainMenuV2")) {
                    // The menu carries the given hash, a newer database date, a size and a
                    // different left border. Any path but the two handled here gets 404.
                    return new MockResponse().setBody("{\"sqlite_hash\":\"" + hash + "\",\"db_build_date\":1710000000,"
                            + "\"db_size\":1000,\"map_border_left\":\"37.2\"}");
                }
                if (path.equals("/files/sqliteForAll/413/main.sqlite")) {
                    return new MockResponse().setBody("sqlite");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 80);

        startFirstRun();
        // Waits until exactly one download is queued.
        waitFor("the database download starts", () -> shadowOf(manager).getRequestCount() == 1);
        // The backend's values replace the asset ones ("37.3" and "1704067200" in the offline
        // test).
        assertEquals("37.2", prefs.loadStringPreferences("map_border_left"));
        assertEquals("1710000000", prefs.loadStringPreferences("db_build_date_server_413"));
        // The request is found by the id the app saved under download_helper_enqueue_db.
        DownloadManager.Request request = shadowOf(manager).getRequest(prefs.loadLongPreferences("download_helper_enqueue_db"));
        assertEquals("http://mt.example/files/sqliteForAll/413/main.sqlite", shadowOf(request).getUri().toString());
        return request;
    }

    /** DownloadManager's part: the download ends with the status, the system says so. */
    private void finishDownload(DownloadManager.Request request, int status) {
        // The shadow request reports the status to the app's queries. The broadcast carries the
        // saved id, so the app's receiver treats it as its own download.
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, prefs.loadLongPreferences("download_helper_enqueue_db")));
    }

    private static File downloadedDb() {
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite");
        // The folder is created so callers can write the file where DownloadManager would have put
        // it.
        downloaded.getParentFile().mkdirs();
        return downloaded;
    }

    /** The copy service that the finished download starts, run to its end as the system would. */
    private void runCopyService() throws Exception {
        // Runs the service with the exact intent the completion started, so its extras reach
        // onHandleIntent.
        BackgroundTest.run(CopyDatabaseService.class, nextService(CopyDatabaseService.class));
    }

    @Test
    public void onlineFirstRunDownloadsAndCopiesDatabase() throws Exception {
        File db = File.createTempFile("main", ".sqlite");
        TestData.writeMainDb(db);
        // The file's MD5 as 32 lowercase hex digits. BigInteger(1, ...) keeps it non-negative, and
        // %032x restores leading zeros that BigInteger drops; a digest starting with byte 0x0a
        // would otherwise lose its first '0'.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(db.toPath()))));
        DownloadManager.Request request = startOnlineFirstRun(hash);
        File downloaded = downloadedDb();
        // Stands in for what DownloadManager would have written, so the copy service finds it.
        Files.copy(db.toPath(), downloaded.toPath());
        finishDownload(request, DownloadManager.STATUS_SUCCESSFUL);

        runCopyService();
        assertMapScreen(nextActivity());
        assertTrue("the database is where the app reads it", TestData.obbFile("patch").length() > 0);
        assertFalse("the download is removed", downloaded.exists());
        // The hash is recorded only once the copied database matches it.
        assertEquals(hash, prefs.loadStringPreferences("sqlite_hash_413"));
    }

    @Test
    public void downloadedDatabaseNotMatchingItsHashIsNotInstalled() throws Exception {
        // Six hex digits can never equal a 32-digit MD5, so the downloaded file fails the check.
        DownloadManager.Request request = startOnlineFirstRun("feed01");
        TestData.writeMainDb(downloadedDb());
        finishDownload(request, DownloadManager.STATUS_SUCCESSFUL);

        runCopyService();
        assertMapScreen(nextActivity());
        assertFalse(TestData.obbFile("patch").exists());
        assertEquals("the next start downloads it again", "", prefs.loadStringPreferences("sqlite_hash_413"));
    }

    @Test
    public void missingDownloadedDatabaseIsNotRecorded() throws Exception {
        // Nothing is written to the downloads folder, so the copy service finds no file.
        finishDownload(startOnlineFirstRun("feed01"), DownloadManager.STATUS_SUCCESSFUL);

        runCopyService();
        assertMapScreen(nextActivity());
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_413"));
    }

    @Test
    public void failedDatabaseDownloadStillOpensMap() throws Exception {
        // On a failed download, the map opens without the copy service.
        finishDownload(startOnlineFirstRun("feed01"), DownloadManager.STATUS_FAILED);
        assertMapScreen(nextActivity());
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_413"));
        assertFalse(TestData.obbFile("patch").exists());
    }
}
