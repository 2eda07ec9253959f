/*
 * Robolectric tests of the places catalog in the map screen's drawer. They cover category browsing
 * in the app language, the history list and its switch, the history-only mode used when choosing a
 * route point, and the license table. They also cover the download offer when the places database
 * is missing, the pins for listed places, tapping a pin, and fetching place pictures while online.
 * Most screen steps come from the MapScreen helpers. mapView, pins and pin find the map's marker
 * layer and pick a pin by the server_id kept in its uid map.
 */
package com.beldario.appid413.places;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.MapDownloadTest;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.database.MarkersLicense;
import com.beldario.appid413.services.DownloadPicsService;
import com.beldario.appid413.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static com.beldario.appid413.places.MapScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * The catalog list and the title views of category rows and history rows, which rows reads to
     * list what is shown.
     */
    private static final int LIST = R.id.catalog_fragment_listView;
    private static final int CATEGORY = R.id.search_poi_categories_item_title;
    private static final int HISTORY = R.id.history_fragment_title;

    @Test
    public void catalogListsCategoriesInTheAppLanguageAndACategorysPlaces() throws Exception {
        // The language is set before the screen opens, so the catalog loads Russian names.
        pref("user_lang_pref", "ru");
        // true opens with the places database installed; open(false) below gets the download offer
        // instead.
        SearchGlActivity map = open(true, 55.75, 37.61);
        drawerItem(map, 0);
        assertEquals("Достопримечательности, Музеи", rows(map, LIST, CATEGORY));

        // Row 1 is a parent category, so picking it shows its subcategories instead of closing the
        // catalog.
        pick(map, LIST, 1);
        assertEquals("Искусство", rows(map, LIST, CATEGORY));
        click(map, R.id.catalog_fragment_up_button_layout);
        assertEquals("Достопримечательности, Музеи", rows(map, LIST, CATEGORY));

        // Picking a subcategory closes the catalog and lists that category's places as search
        // results, with their distances from the given position.
        pick(map, LIST, 1);
        pick(map, LIST, 0);
        assertNull("the catalog closes", map.findViewById(LIST));
        assertEquals("Искусство", map.getTitle().toString());
        assertEquals("Pushkin Museum, Tretyakov Gallery", rows(map, R.id.open_gl_results_container, R.id.action_bar_search_tv));
        assertEquals("0 mi, 1 mi", rows(map, R.id.open_gl_results_container, R.id.action_bar_search_dis));
    }

    /** A German phone: the database has no German names, so the catalog is in English. */
    @Test
    @Config(qualifiers = "de")
    public void historySwitchListsShownPlacesAndPicksOneAgain() throws Exception {
        SearchGlActivity map = open(true);
        drawerItem(map, 0);
        // While history is on, the switch reads as the directory label, which is what it would
        // switch back to.
        click(map, R.id.catalog_fragment_switch);
        assertEquals(map.getString(R.string.directory), text(map, R.id.catalog_fragment_switch));
        pick(map, LIST, 0);
        // With nothing shown yet, picking in history gives only a toast.
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast());
        click(map, R.id.catalog_fragment_switch);
        assertEquals("Museums, Sights", rows(map, LIST, CATEGORY));

        // Showing a place's info window records it in history.
        pick(map, LIST, 1);
        pick(map, LIST, 0);
        pick(map, R.id.open_gl_results_container, 0);
        assertEquals("Kremlin description", text(map, R.id.infowindow_fragment_pager_tv));
        map.onBackPressed();
        // Idling lets the info window close before the drawer is opened again.
        idle();

        drawerItem(map, 0);
        click(map, R.id.catalog_fragment_switch);
        assertEquals("Kremlin", rows(map, LIST, HISTORY));
        pick(map, LIST, 0);
        // A history pick closes the catalog and shows that place again.
        assertNull(map.findViewById(LIST));
        assertEquals("Kremlin", map.getTitle().toString());
        assertEquals("Kremlin description", text(map, R.id.infowindow_fragment_pager_tv));
    }

    @Test
    public void inDirectionsSearchTheCatalogListsOnlyHistoryAndAPickBecomesTheRoutePoint() throws Exception {
        SearchGlActivity map = open(true);
        drawerItem(map, 0);
        // The place shown here becomes the only history entry.
        pick(map, LIST, 0);
        pick(map, LIST, 0);
        pick(map, R.id.open_gl_results_container, 0);
        map.onBackPressed();
        idle();

        // Opens the place search for the route's destination, where the catalog is limited to
        // history.
        routeChoice(map, false, 1);
        assertEquals(View.GONE, map.findViewById(R.id.catalog_fragment_switch).getVisibility());
        assertEquals("Tretyakov Gallery", rows(map, LIST, HISTORY));
        pick(map, LIST, 0);
        assertEquals("Tretyakov Gallery", text(map, R.id.get_directions_drawer_to));
        // Only the destination is filled in; the From field keeps its placeholder.
        assertEquals("From", text(map, R.id.get_directions_drawer_from));
    }

    @Test
    public void licenseTableIsCreatedBesideThePlacesTable() {
        // The license helper opens the installed places database by its path.
        MarkersLicense license = new MarkersLicense(TestData.app(), TestData.installMainDb().getPath());
        assertTrue(license.createTable());
        // Checks that the table exists without the check creating it itself.
        assertTrue(license.isTableExistsWithoutCreating());
        license.closeDatabase();
    }

    @Test
    public void withoutThePlacesDatabaseTheCatalogOffersTheDownload() throws Exception {
        SearchGlActivity map = open(false);
        drawerItem(map, 0);
        assertTrue(map.findViewById(R.id.download_data_btn).isShown());

        // The server size is set far beyond any free space, so the download is refused.
        PreferenceManager.getDefaultSharedPreferences(map).edit().putFloat("db_size_server", 1e13f).commit();
        click(map, R.id.download_data_btn);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error. No free space."));
        assertNull(shadowOf(map).getNextStartedActivity());

        // With a small size, the download goes ahead through the start screen and flags the
        // database for update.
        PreferenceManager.getDefaultSharedPreferences(map).edit().putFloat("db_size_server", 1000f).commit();
        click(map, R.id.download_data_btn);
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(TestData.app()).getInt("is_db_need_update", 0));
    }

    @Test
    public void listedAndShownPlacesArePinnedAndTappingAPinShowsItsPlace() throws Exception {
        SearchGlActivity map = open(true);
        drawerItem(map, 0);
        pick(map, LIST, 0);
        pick(map, LIST, 0);
        // The pins appear only after a wait, so the test polls until both places of the category
        // are pinned.
        MapDownloadTest.waitFor(() -> pins(map).size() == 2);
        Bitmap normalPin = BitmapFactory.decodeResource(map.getResources(), R.drawable.normal_pin);
        for (MarkerInterface pin : pins(map)) {
            assertEquals(normalPin.getWidth(), pin.getMarker().getBitmap().getWidth());
            assertEquals(normalPin.getHeight(), pin.getMarker().getBitmap().getHeight());
        }

        ((EditText) map.findViewById(R.id.open_gl_search_input)).setText("Kreml");
        pick(map, R.id.open_gl_results_container, 0);
        MapDownloadTest.waitFor(() -> pins(map).size() == 3);
        for (int i = 0; i < 3; i++) {
            click(map, R.id.open_gl_minus);
        }
        // Pin 102 is the Pushkin Museum, as the title check below confirms.
        MarkerItem pushkin = pin(map, "102");
        Point at = new Point();
        mapView(map).map().viewport().toScreenPoint(pushkin.getPoint(), false, at);
        // The tap aims at the middle of the pin's image, half the bitmap height above the point's
        // screen position.
        float y = (float) at.y - pushkin.getMarker().getBitmap().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up 10 ms apart at the same spot make a tap.
        mapView(map).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.x, y, 0));
        mapView(map).dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, (float) at.x, y, 0));
        idle();
        assertEquals("Pushkin Museum", map.getTitle().toString());
        assertEquals("Pushkin Museum description", text(map, R.id.infowindow_fragment_pager_tv));
    }

    @Test
    public void whileOnlineThePicturesOfPlacesWithAnIconAreFetchedAndPinned() throws Exception {
        SearchGlActivity map = open(true);
        // Only marker 101 gets an icon URL, so only it should be fetched.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TestData.obbFile("patch").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE markers SET icon_url=? WHERE server_id=101", new Object[]{"http://guides.example/101.jpg"});
        db.close();
        // The backend will serve one 204×204 JPEG.
        Bitmap picture = Bitmap.createBitmap(204, 204, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        MockWebServer backend = new MockWebServer();
        backend.enqueue(new MockResponse().setBody(new Buffer().write(jpeg.toByteArray())));
        // The server listens on port 80, the default HTTP port.
        backend.start(80);
        try {
            // Old service starts are cleared, so the next started service is the one this pick
            // requests.
            shadowOf(map).clearStartedServices();
            drawerItem(map, 0);
            pick(map, LIST, 0);
            pick(map, LIST, 0);
            Intent fetch = shadowOf(map).getNextStartedService();
            assertEquals(Collections.singletonList("101"), fetch.getStringArrayListExtra("server_ids"));
            // The service is created and started by hand with the requested intent.
            Robolectric.buildService(DownloadPicsService.class, fetch).create().get().onStartCommand(fetch, 0, 1);
            File saved = new File(TestData.mobotexFolder(), "pics/413/101.jpg");
            MapDownloadTest.waitFor(() -> saved.length() > 0);
            // The picture is asked from the backend's preview path, not from the icon URL in the
            // database.
            assertEquals("/files/jsonsGuidePreview/413/pics/101/204x204.jpg", backend.takeRequest().getPath());
        } finally {
            backend.shutdown();
        }

        // With no active network the screen counts as offline.
        shadowOf((ConnectivityManager) map.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        drawerItem(map, 0);
        assertEquals("the catalog reopens in the category", "Art", rows(map, LIST, CATEGORY));
        pick(map, LIST, 0);
        assertNull("offline, nothing is fetched", shadowOf(map).getNextStartedService());
        MapDownloadTest.waitFor(() -> pins(map).size() == 2);
        // 68 dp in pixels for this display; a density of 2.0 gives 136 px.
        int size = Math.round(68 * map.getResources().getDisplayMetrics().density);
        assertEquals("the picture, 68 dp", size, pin(map, "101").getMarker().getBitmap().getWidth());
        assertEquals(BitmapFactory.decodeResource(map.getResources(), R.drawable.normal_pin).getWidth(),
                pin(map, "102").getMarker().getBitmap().getWidth());
    }

    private static MapView mapView(SearchGlActivity map) {
        // The map view is the first child of the map container.
        return (MapView) ((ViewGroup) map.findViewById(R.id.open_gl_map_container)).getChildAt(0);
    }

    /** The pins on the map's marker layer. */
    private static List<MarkerInterface> pins(SearchGlActivity map) {
        for (Layer layer : mapView(map).map().layers()) {
            // The first ItemizedLayer is taken as the marker layer.
            if (layer instanceof ItemizedLayer) return ((ItemizedLayer) layer).getItemList();
        }
        return Collections.emptyList();
    }

    private static MarkerItem pin(SearchGlActivity map, String serverId) {
        for (MarkerInterface pin : pins(map)) {
            // Each pin's uid is a map holding the place's server_id.
            if (serverId.equals(((HashMap<?, ?>) ((MarkerItem) pin).uid).get("server_id"))) return (MarkerItem) pin;
        }
        // A missing pin fails the test with the id in its message.
        throw new AssertionError("no pin for " + serverId);
    }
}
