/*
 * Robolectric tests of how SplashActivity routes a launch. With no data it opens StartActivity;
 * with a map, a database and a saved hash it opens SearchGlActivity. An ACTION_VIEW link becomes
 * latitude, longitude, zoom and label extras, or a store view when the point lies outside the map
 * borders. `launch` builds the splash and polls the shadow application for the activity it starts.
 * `installData` rebuilds what a finished first run leaves. Several tests launch repeatedly in one
 * test, and each launch takes one started activity off the queue.
 */
package com.beldario.appid413;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.start.AssetJsonLoader;
import com.beldario.appid413.start.StartActivity;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SplashActivity routes the launch: start screen, map screen, a geo: link, or the store. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = (Application) TestData.app();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);

    /** Starts the splash (with a link when given) and returns the screen it opens. */
    private Intent launch(String link) throws InterruptedException {
        Intent intent = new Intent(app, SplashActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Intent next = null;
        // Idles the main looper each round and sleeps between misses, for up to about five
        // seconds.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("the splash opened nothing", next);
        return next;
    }

    /** The data a finished first run leaves: map, database, the asset JSON's values and the saved hash. */
    private void installData() throws Exception {
        TestData.grantAndMakeRoom();
        TestData.installMap();
        TestData.installMainDb();
        AssetJsonLoader loader = new AssetJsonLoader(app, prefs, "413");
        JSONObject json = (JSONObject) loader.loadFromAssets();
        loader.saveJsonObject(json);
        // Records the asset JSON's own sqlite_hash, so the installed state has a nonempty saved
        // hash.
        prefs.saveStringPreferences("sqlite_hash_413", json.get("sqlite_hash").toString());
    }

    private static String screen(Intent intent) {
        // A store view has no component, so its data string identifies it instead.
        return intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchOpensStartScreen() throws Exception {
        Intent next = launch(null);
        assertEquals(StartActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("is_need_easymap_activity", false));
    }

    @Test
    public void installedDataOpensMapScreen() throws Exception {
        installData();
        // An empty file in the app's database folder that the splash must delete.
        File oldDb = app.getDatabasePath("main413.sqlite");
        oldDb.getParentFile().mkdirs();
        oldDb.createNewFile();

        Intent next = launch(null);
        assertEquals(SearchGlActivity.class.getName(), screen(next));
        assertEquals("offline_map", next.getStringExtra("map_trigger"));
        // The default of -1 makes the test fail unless the extra is present and 0.
        assertEquals(0.0, next.getDoubleExtra("latitude", -1), 0);
        assertFalse("the old database is removed", oldDb.exists());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.beldario.appid413.notifications.NewMapOrDbService", service.getComponent().getClassName());
        // The default is true, so only an explicit false (a silent check) passes.
        assertFalse(service.getBooleanExtra("show_notifications", true));
    }

    @Test
    public void mapScreenNeedsSavedHashMapDatabaseVersionAndValidMapFiles() throws Exception {
        installData();
        File map = new File(TestData.mobotexFolder(), "offlineMap413-gh/offlineMap413.map");
        File md5 = new File(map.getPath() + ".md5");

        // Each broken requirement below must send the launch to StartActivity, and each is
        // restored before the next one is tried.
        prefs.saveStringPreferences("sqlite_hash_413", "");
        assertEquals("no saved hash", StartActivity.class.getName(), screen(launch(null)));
        // Any nonempty value passes, as the final launch with "h" reaches the map screen.
        prefs.saveStringPreferences("sqlite_hash_413", "h");

        // A .md5 file beside the map, written by writeMapFile, fails the check. Once it is deleted
        // the map is accepted again, so a missing .md5 file passes.
        TestData.writeMapFile(md5);
        assertEquals("wrong md5", StartActivity.class.getName(), screen(launch(null)));
        md5.delete();

        // Flags 0 opens the database read-write. A sqlite version of '8' is treated as too old,
        // and a fresh copy is installed afterwards.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TestData.obbFile("patch").getPath(), null, 0);
        db.execSQL("UPDATE version SET sqlite = '8'");
        db.close();
        assertEquals("old database", StartActivity.class.getName(), screen(launch(null)));
        TestData.obbFile("patch").delete();
        TestData.installMainDb();

        map.delete();
        assertEquals("no map", StartActivity.class.getName(), screen(launch(null)));
        TestData.installMap();

        assertEquals(SearchGlActivity.class.getName(), screen(launch(null)));
    }

    @Test
    public void geoLinkInsideBordersOpensMapAtPointZoomAndLabel() throws Exception {
        installData();
        // The q= point wins over the pair before '?', and the parenthesised text becomes the
        // label.
        Intent next = launch("geo:55.70,37.50?q=55.7520,37.6175(Kremlin)&z=15");
        assertEquals(SearchGlActivity.class.getName(), screen(next));
        assertEquals(55.7520, next.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(37.6175, next.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(15, next.getIntExtra("zoom", 0));
        assertEquals("Kremlin", next.getStringExtra("label"));
    }

    @Test
    public void geoLinkOutsideBordersOpensStore() throws Exception {
        installData();
        // This point lies outside the map borders.
        Intent next = launch("geo:48.8566,2.3522?z=12");
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The store URI starts with the app's package id.
        assertTrue(next.getDataString(), next.getDataString().startsWith("market://details?id=com.beldario.appid413"));
    }

    @Test
    public void unreadableLinkStartsNormally() throws Exception {
        // Before installData, an unparsable link falls back to the first-launch route.
        Intent next = launch("geo:Red Square");
        assertEquals(StartActivity.class.getName(), screen(next));
        installData();
        // A pair without decimal points is not read as a point, so both coordinates stay 0.
        next = launch("geo:55,37");
        assertEquals(SearchGlActivity.class.getName(), screen(next));
        assertEquals(0.0, next.getDoubleExtra("latitude", -1), 0);
        assertEquals(0.0, next.getDoubleExtra("longitude", -1), 0);
    }

    @Test
    public void linkTemplatesReadPointZoomAndLabel() throws Exception {
        // These points must lie inside the asset borders, or the store would open instead.
        installData();
        // spaces are dropped; "lat,lon?z=zoom"
        Intent next = launch("geo:55.75, 37.61?z=12");
        assertEquals(55.75, next.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(37.61, next.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(12, next.getIntExtra("zoom", 0));
        // the zoom-first template takes the pair before '?'
        next = launch("geo:55.70,37.50?z=9&q=55.80,37.70");
        assertEquals(55.70, next.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(37.50, next.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(9, next.getIntExtra("zoom", 0));
        // an overflowing zoom is 0
        next = launch("geo:55.70,37.50?q=55.76,37.62(x)&z=99999999999");
        assertEquals(0, next.getIntExtra("zoom", -1));
        // the point after "0,0?q=" with its label; the label "null" is empty
        next = launch("geo:0,0?q=55.76,37.62(Old Arbat)");
        assertEquals(55.76, next.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("OldArbat", next.getStringExtra("label"));
        next = launch("geo:0,0?q=55.76,37.62(null)");
        assertEquals("", next.getStringExtra("label"));
        // site prefixes are stripped
        next = launch("http://maps.google.com/?q=55.74,37.63?z=14");
        assertEquals(55.74, next.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(14, next.getIntExtra("zoom", 0));
        // With no q=, the pair after '?' is read.
        next = launch("https://www.mobotex.com?55.73,37.64");
        assertEquals(37.64, next.getDoubleExtra("longitude", 0), 1e-9);
    }
}
