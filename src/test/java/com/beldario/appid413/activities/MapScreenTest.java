/*
 * Tests the map screen's behaviour around the offline base map. They cover where the camera opens
 * with and without a link, whether the map file becomes a layer, and what the zoom, my position,
 * compass and 3D buttons do to the map position. setUp reuses MapDownloadTest.prepare, so the
 * preferences already hold the city and map data from the bundled JSON. openMapScreen starts the
 * screen as a link would, at 55.75/37.61 and zoom 15. The last test checks layout on a fixed
 * 360x640 dp screen using window coordinates from the small geometry helpers at the end.
 */
package com.beldario.appid413.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.layers.tile.TileLayer;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen: where it opens, the offline map file as the base map, and its zoom, my position, compass and 3D buttons. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Before
    public void setUp() {
        // Preferences and storage are reset for each test; a map file is present only in tests
        // that install one.
        MapDownloadTest.prepare();
    }

    static SearchGlActivity openMapScreen() {
        // setup() runs the activity through create, start and resume, so the map and its layers
        // exist when this returns.
        return Robolectric.buildActivity(SearchGlActivity.class, new Intent(TestData.app(), SearchGlActivity.class)
                .putExtra("latitude", 55.75).putExtra("longitude", 37.61).putExtra("zoom", 15)).setup().get();
    }

    private static void click(SearchGlActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void mapScreenOpensOfflineMapAndItsButtonsMoveTheMap() throws Exception {
        // The map is installed before the screen opens, because the base layer is chosen while the
        // activity starts.
        File mapFile = TestData.installMap();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7520);
        here.setLongitude(37.6175);
        LocationManager locationManager = (LocationManager) TestData.app().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix that differs from the link's point, so the next asserts show which one the
        // camera uses.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SearchGlActivity screen = openMapScreen();
        MapFileTileSource base = (MapFileTileSource) ((TileLayer) screen.map.layers().get(1)).getTileSource();
        assertEquals(mapFile.getAbsolutePath(), base.getOption("file"));
        // The link's 37.61 is kept rather than the fix's 37.6175.
        assertEquals("the link's point wins", 37.61, screen.map.getMapPosition().getLongitude(), 1e-6);
        assertEquals(15, screen.map.getMapPosition().getZoomLevel());

        click(screen, R.id.open_gl_plus);
        assertEquals(16, screen.map.getMapPosition().getZoomLevel());
        click(screen, R.id.open_gl_minus);
        click(screen, R.id.open_gl_minus);
        // Plus goes from 15 to 16, and two minus clicks go from 16 to 14.
        assertEquals(14, screen.map.getMapPosition().getZoomLevel());

        click(screen, R.id.open_gl_my_position);
        MapPosition position = screen.map.getMapPosition();
        assertEquals(55.7520, position.getLatitude(), 1e-6);
        assertEquals(37.6175, position.getLongitude(), 1e-6);

        // The bearing is turned to 90 first, so the compass click has something to reset.
        position.setBearing(90);
        screen.map.setMapPosition(position);
        click(screen, R.id.open_gl_compass);
        assertEquals(0, screen.map.getMapPosition().getBearing(), 0);

        // The first 3D click tilts the map, and a second one flattens it back to 0.
        click(screen, R.id.open_gl_3d);
        assertTrue(screen.map.getMapPosition().getTilt() > 0);
        click(screen, R.id.open_gl_3d);
        assertEquals(0, screen.map.getMapPosition().getTilt(), 0);
    }

    private static void assertAt(SearchGlActivity screen, double latitude, double longitude) {
        MapPosition position = screen.map.getMapPosition();
        // The 1e-4 tolerance allows for the rounding of a map centre.
        assertEquals(latitude, position.getLatitude(), 1e-4);
        assertEquals(longitude, position.getLongitude(), 1e-4);
        // 12 is the zoom for every start without a link, with or without a map file.
        assertEquals(12, position.getZoomLevel());
    }

    /** Opened as the splash opens it without a link: over the saved city centre, then over the map file's own area. */
    @Test
    public void startWithoutLinkShowsTheCity() throws Exception {
        // No map file yet, so the camera uses the saved city centre from the bundled data.
        assertAt(Robolectric.buildActivity(SearchGlActivity.class).setup().get(), 55.7558, 37.6173);
        TestData.installMap();
        // With a map file present, the camera moves to the middle of the file's bounds instead,
        // 55.75/37.6.
        assertAt(Robolectric.buildActivity(SearchGlActivity.class).setup().get(), 55.75, 37.6);
    }

    @Test
    public void myPositionWithoutFixSaysSoAndLeavesTheMap() throws Exception {
        TestData.installMap();
        SearchGlActivity screen = openMapScreen();

        // No last known location was set, so there is no fix to move to.
        click(screen, R.id.open_gl_my_position);

        assertEquals(screen.getString(R.string.map_my_position_not_found), ShadowToast.getTextOfLatestToast());
        // The camera stays on the link's latitude.
        assertEquals(55.75, screen.map.getMapPosition().getLatitude(), 1e-6);
    }

    @Test
    public void unreadableMapFileIsNotSetAsBaseMap() throws Exception {
        File mapFile = TestData.installMap();
        // Three bytes replace the valid file, so the header can no longer be read.
        Files.write(mapFile.toPath(), new byte[]{1, 2, 3});

        SearchGlActivity screen = openMapScreen();

        // Only the one layer present on every screen remains, and a toast reports the failure.
        assertEquals(1, screen.map.layers().size());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** The banner band sits between the status bar and the toolbar; panels and map buttons lie below the toolbar. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void adBandToolbarPanelsAndButtonsDoNotCoverEachOther() throws Exception {
        TestData.installMap();
        SearchGlActivity screen = openMapScreen();
        View toolbar = screen.findViewById(R.id.open_gl_toolbar);
        // The ad band ends exactly where the toolbar starts.
        assertEquals(top(toolbar), bottom(screen.findViewById(R.id.open_gl_ads_container)));
        // The map container starts at the toolbar's top, so the toolbar lies over the map's upper
        // edge.
        assertEquals(top(toolbar), top(screen.findViewById(R.id.open_gl_map_container)));
        assertTrue(top(screen.findViewById(R.id.open_gl_compass)) >= bottom(toolbar));

        click(screen, R.id.open_gl_circle);
        // Gives the panel's opening animation time to settle before its position is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(top(screen.findViewById(R.id.get_directions_drawer_close)) >= bottom(toolbar));
        View plus = screen.findViewById(R.id.open_gl_plus);
        // The centre of the plus button in window coordinates, where the touch will land.
        float x = location(plus)[0] + plus.getWidth() / 2f, y = location(plus)[1] + plus.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        // The touch goes through the decor view, not straight to the button, so anything laid over
        // plus would take it instead.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Zoom rising from 15 to 16 proves the touch reached plus with the panel open.
        assertEquals(16, screen.map.getMapPosition().getZoomLevel());
    }

    private static int[] location(View view) {
        int[] location = new int[2];
        // Window coordinates, so views in different parents can be compared.
        view.getLocationInWindow(location);
        return location;
    }

    private static int top(View view) {
        return location(view)[1];
    }

    private static int bottom(View view) {
        // The bottom edge is the top plus the height, in the same window coordinates.
        return top(view) + view.getHeight();
    }
}
