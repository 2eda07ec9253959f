/*
 * Runs the directions feature against a real offline route. setUp writes a small OpenStreetMap
 * file of named streets and has GraphHopper build car and foot graphs into the offline map's -gh
 * folder, where the app loads its routing graph. Each test starts the app from the splash screen
 * through launch. It opens the directions panel, fills From and To through the bottom sheet rows
 * or a faked favourites result, generates the route, and reads the distance label and the
 * PathLayer drawn on the VTM map. The static helpers and the screen field are shared with
 * NavigatorTest; screen always holds the controller of the last activity launch built.
 */
package com.beldario.appid413.directions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Directions on the map screen: the route panel, its bottom sheet of point sources, and the offline route. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /** By car along Alpha Street and Beta Street; on foot along Park Path. */
    static final double CAR_KM = (Helper.DIST_EARTH.calcDist(55.75, 37.60, 55.75, 37.62)
            + Helper.DIST_EARTH.calcDist(55.75, 37.62, 55.76, 37.62)) / 1000;
    /**
     * The foot route is the straight Park Path from node 1 to node 4. GraphHopper measures it with
     * the same function, about 1.67 km, or about 1.04 mi after dividing by 1.60934.
     */
    static final double FOOT_KM = Helper.DIST_EARTH.calcDist(55.75, 37.60, 55.76, 37.62) / 1000;

    @Before
    public void setUp() throws Exception {
        // The order matters: storage is granted, then the map creates the -gh folder, then
        // buildGraph fills it.
        TestData.grantAndMakeRoom();
        TestData.installMap();
        buildGraph();
    }

    @Test
    public void routeBetweenTwoPointsIsDrawnWithItsDistance() throws Exception {
        // Row 0 of the From sheet uses this last known fix, which appears as "55.75, 37.6".
        locate(55.75, 37.60);
        SearchGlActivity map = launch();
        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        map.findViewById(R.id.get_directions_drawer_from).performClick();
        tapRow(map, 0);
        pickFavourite(map, false, 55.76, 37.62, "Beta corner");
        assertEquals("55.75, 37.6", text(map, R.id.get_directions_drawer_from));
        assertEquals("Beta corner", text(map, R.id.get_directions_drawer_to));

        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitForRoute(map);
        // Car is the default, so the distance is Alpha Street's 0.02° of longitude plus Beta
        // Street's 0.01° of latitude, about 1.25 + 1.11 = 2.36 km, formatted as CAR_KM.
        assertEquals(km(CAR_KM), text(map, R.id.map_routing_size));
        List<GeoPoint> points = path(map).getPoints();
        assertEquals(new GeoPoint(55.75, 37.60), points.get(0));
        assertEquals(new GeoPoint(55.76, 37.62), points.get(points.size() - 1));
        // The generate button is gone because the panel closed once the route was built.
        assertNull("the panel closed", map.findViewById(R.id.get_directions_drawer_generate));
    }

    @Test
    public void missingFromOrToShowsTheRequiredFieldMessage() throws Exception {
        SearchGlActivity map = launch();
        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        idle(300);
        // Generating with neither point set names From first.
        assertEquals("\"From\" - field is required", message());

        pickFavourite(map, true, 55.75, 37.60, "Alpha start");
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        idle(300);
        assertEquals("\"To\" - field is required", message());
        assertNull(path(map));
        // Without both points no route is built, and the panel keeps the point already picked.
        assertEquals("the panel stays open", "Alpha start", text(map, R.id.get_directions_drawer_from));
    }

    @Test
    public void routeBetweenUnconnectedRoadsIsNotFound() throws Exception {
        // 55.80/37.70 is node 7 on Far Lane, which no road joins to Alpha Street.
        SearchGlActivity map = openDirections(55.75, 37.60, 55.80, 37.70);
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitFor(() -> "Route not found".equals(ShadowToast.getTextOfLatestToast()));
        // The route info stays hidden and no path layer is added when no route is found.
        assertEquals(View.GONE, map.findViewById(R.id.map_routing_info).getVisibility());
        assertNull(path(map));
    }

    @Test
    public void swapExchangesFromAndTo() throws Exception {
        SearchGlActivity map = openDirections(55.75, 37.60, 55.76, 37.62);
        map.findViewById(R.id.get_directions_drawer_change).performClick();
        assertEquals("To point", text(map, R.id.get_directions_drawer_from));
        assertEquals("From point", text(map, R.id.get_directions_drawer_to));

        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitForRoute(map);
        // After the swap the route starts at the former To point.
        assertEquals(new GeoPoint(55.76, 37.62), path(map).getPoints().get(0));

        // the swapped order is what the panel shows when it opens again
        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        assertEquals("To point", text(map, R.id.get_directions_drawer_from));
        assertEquals("From point", text(map, R.id.get_directions_drawer_to));
    }

    @Test
    public void footRoutesTakeFootpathsAndMilesSettingConvertsTheDistance() throws Exception {
        SearchGlActivity map = openDirections(55.75, 37.60, 55.76, 37.62);
        map.findViewById(R.id.get_directions_drawer_walk).performClick();
        // The walk button stores the foot route type in the shared preferences.
        assertTrue(Prefs.isRouteTypeFoot());
        Prefs.setIsMiles(true);
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitForRoute(map);
        // With miles on, the foot distance is divided by 1.60934, and the route follows Park Path
        // rather than the longer streets.
        assertEquals(String.format(Locale.getDefault(), "%.2f mi", FOOT_KM / 1.60934), text(map, R.id.map_routing_size));

        Prefs.setIsMiles(false);
        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        // Full alpha marks the selected mode; the choice survives the panel closing and reopening.
        assertEquals("foot stays selected", 255, ((ImageView) map.findViewById(R.id.get_directions_drawer_walk)).getImageAlpha());
        map.findViewById(R.id.get_directions_drawer_car).performClick();
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        // Car plus kilometres again gives the street route, back to CAR_KM.
        waitFor(() -> km(CAR_KM).equals(text(map, R.id.map_routing_size)));
    }

    @Test
    public void tappingTheRouteInfoDeletesTheRoute() throws Exception {
        SearchGlActivity map = openDirections(55.75, 37.60, 55.76, 37.62);
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitForRoute(map);
        map.findViewById(R.id.map_routing_info).performClick();
        idle(100);
        assertEquals(View.GONE, map.findViewById(R.id.map_routing_info).getVisibility());
        // The path layer stays on the map with its points cleared.
        assertEquals(0, path(map).getPoints().size());
    }

    @Test
    public void withoutARoutingGraphTheUserIsAskedToUpdateTheMap() throws Exception {
        // Only the map file is kept, so the map still opens but the app finds no routing graph to
        // load.
        for (File f : new File(TestData.mobotexFolder(), "offlineMap413-gh").listFiles()) {
            if (!f.getName().endsWith(".map")) f.delete();
        }
        SearchGlActivity map = openDirections(55.75, 37.60, 55.76, 37.62);
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitFor(() -> "Please update your map".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(path(map));
    }

    @Test
    public void theLastFreeRouteIsBuiltThenThePremiumScreenOpens() throws Exception {
        // With this counter stored beforehand, the route still builds and the toast reports 0
        // tries left.
        new MyPreferencesManager(TestData.app()).saveIntPreferences("offline_map_show_calculate_counter", 4);
        SearchGlActivity map = openDirections(55.75, 37.60, 55.76, 37.62);
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitForRoute(map);
        assertEquals("You have 0 tries left", ShadowToast.getTextOfLatestToast());

        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        assertNull(map.findViewById(R.id.get_directions_drawer_generate));
        // Reopening the panel now shows the premium fragment instead of the directions panel.
        assertTrue(map.getSupportFragmentManager().findFragmentByTag("pro_fragment") != null);
    }

    @Test
    public void searchRowPicksAPlaceFoundInTheToolbarSearch() throws Exception {
        // The places database supplies the Kremlin marker that the toolbar search finds.
        TestData.installMainDb();
        SearchGlActivity map = openDirections(55.75, 37.60, 55.76, 37.62);
        map.findViewById(R.id.get_directions_drawer_to).performClick();
        // Row 1 of the sheet hands over to the toolbar search, which replaces the panel.
        tapRow(map, 1);
        assertNull("the panel gave way to the search", map.findViewById(R.id.get_directions_drawer_to));
        ((TextView) map.findViewById(R.id.open_gl_search_input)).setText("Kreml");
        idle(300);
        ListView results = map.findViewById(R.id.open_gl_results_container);
        assertEquals(View.VISIBLE, results.getVisibility());
        // Picking the first result returns to the panel with the place as To, and From is left
        // unchanged.
        results.performItemClick(null, 0, 0);
        idle(300);
        assertEquals("From point", text(map, R.id.get_directions_drawer_from));
        assertEquals("Kremlin", text(map, R.id.get_directions_drawer_to));
    }

    // ---- fixtures shared with NavigatorTest

    /**
     * Alpha Street runs east (its middle node 300 m before the corner) to the crossing where Beta Street
     * turns north and Gamma Street goes on; the foot-only Park Path cuts across. Island Lane and Far Lane
     * are reached from nowhere.
     */
    static void buildGraph() throws IOException {
        // The OSM file goes to the app's cache folder; only the graph GraphHopper builds from it
        // is read by the app.
        File osm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "city.osm");
        try (FileWriter w = new FileWriter(osm)) {
            // Node 2 at 37.6152 lies 0.0048° of longitude, about 300 m, short of the corner node
            // 3. Node 9 carries Gamma Street on to the east, while nodes 5 to 8 form two short
            // lanes linked to nothing else.
            w.write("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
                    + node(1, 55.75, 37.60) + node(2, 55.75, 37.6152) + node(3, 55.75, 37.62) + node(4, 55.76, 37.62) + node(9, 55.75, 37.63)
                    + node(5, 55.70, 37.50) + node(6, 55.701, 37.50) + node(7, 55.80, 37.70) + node(8, 55.801, 37.70)
                    + way(10, "residential", "Alpha Street", 1, 2, 3) + way(11, "residential", "Beta Street", 3, 4)
                    + way(12, "footway", "Park Path", 1, 4) + way(13, "residential", "Island Lane", 5, 6)
                    + way(14, "residential", "Far Lane", 7, 8) + way(15, "residential", "Gamma Street", 3, 9) + "</osm>\n");
        }
        // where the app's loadGraph looks: <mobotex>/<offline map name>-gh, contraction hierarchies on
        File dir = new File(TestData.mobotexFolder(), "offlineMap413-gh");
        // setMinNetworkSize(0, 0) keeps the two unconnected lanes that GraphHopper would otherwise
        // drop as small subnetworks. close releases the graph files so the app can open them.
        new GraphHopperOSM().setDataReaderFile(osm.getPath()).setGraphHopperLocation(dir.getPath())
                .setEncodingManager(new EncodingManager("car,foot")).setMinNetworkSize(0, 0).importOrLoad().close();
    }

    private static String node(int id, double lat, double lon) {
        // One OSM node element; version='1' is included on every element.
        return "<node id='" + id + "' lat='" + lat + "' lon='" + lon + "' version='1'/>\n";
    }

    private static String way(int id, String highway, String name, int... nodes) {
        StringBuilder s = new StringBuilder("<way id='" + id + "' version='1'>");
        for (int n : nodes) s.append("<nd ref='").append(n).append("'/>");
        // Each way gets a highway tag, which decides whether car or foot may use it, and a name.
        return s.append("<tag k='highway' v='").append(highway).append("'/><tag k='name' v='").append(name)
                .append("'/></way>\n").toString();
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A fresh, 5 m accurate fix stamped with the current time.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device's last GPS fix. */
    static void locate(double lat, double lon) {
        // Sets only the last known fix; nothing is pushed to location listeners.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
    }

    static LocationManager locationManager() {
        return (LocationManager) TestData.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The map screen's controller, as Android holds it. */
    static ActivityController<? extends Activity> screen;

    /** Starts the app as the launcher does and follows it to the map screen. */
    static SearchGlActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SplashActivity.class);
        while (true) {
            screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity activity = screen.get();
            if (activity instanceof SearchGlActivity) {
                // Lets the map screen finish its first posted work before the test touches it.
                idle(300);
                return (SearchGlActivity) activity;
            }
            // Polls up to 200 times, with a 50 ms idle plus a 20 ms sleep when nothing was
            // started, and skips intents without a component.
            intent = null;
            for (int i = 0; i < 200 && (intent == null || intent.getComponent() == null); i++) {
                idle(50);
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) Thread.sleep(20);
            }
        }
    }

    /** The map screen with the directions panel open, both points picked from the favourites. */
    static SearchGlActivity openDirections(double fromLat, double fromLon, double toLat, double toLon) throws Exception {
        SearchGlActivity map = launch();
        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        // 300 ms settles the panel animation before the points are picked.
        pickFavourite(map, true, fromLat, fromLon, "From point");
        pickFavourite(map, false, toLat, toLon, "To point");
        return map;
    }

    /** Taps From or To, the Favorites row of the sheet, and answers as the favourites list does. */
    static void pickFavourite(Activity map, boolean from, double lat, double lon, String name) {
        map.findViewById(from ? R.id.get_directions_drawer_from : R.id.get_directions_drawer_to).performClick();
        // Row 2 of the sheet opens the favourites list for a result.
        tapRow(map, 2);
        Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
        // The reply carries the same extras the favourites list returns: latitude, longitude and
        // name.
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", lat).putExtra("longitude", lon).putExtra("name", name));
        idle(300);
    }

    /** A finger tap on a row of the open bottom sheet. */
    static void tapRow(Activity activity, int row) {
        // The short idle lets the sheet lay out its rows before one is read.
        idle(50);
        View rv = activity.findViewById(R.id.get_directions_drawer_rv);
        View child = ((ViewGroup) rv).getChildAt(row);
        // Child coordinates are relative to the list, so a point 10 px in from the row's left edge
        // at its vertical middle lands on that row.
        float x = child.getLeft() + 10, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and then up 50 ms later at the same point counts as a tap and not a long press or
        // scroll.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms, so delayed posts and animations due in
        // that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (background work included), 30 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock budget of 30 s. Route building runs in the background and needs real time
        // between idles.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(50);
        }
        // Checked once more after the loop, so hitting the deadline fails the test.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void waitForRoute(Activity map) throws Exception {
        // A drawn route means a PathLayer exists and holds at least one point.
        waitFor(() -> path(map) != null && path(map).getPoints().size() > 0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String km(double km) {
        // Uses the default locale, so the expected text carries the same decimal separator as a
        // label formatted the same way.
        return String.format(Locale.getDefault(), "%.2f km", km);
    }

    static String message() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The route layer on the VTM map, if one was drawn. */
    static PathLayer path(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.open_gl_map_container);
        PathLayer path = null;
        // The VTM MapView is the container's first child; if there are several PathLayers, the
        // last one is returned.
        for (Layer layer : ((MapView) container.getChildAt(0)).map().layers()) {
            if (layer instanceof PathLayer) path = (PathLayer) layer;
        }
        return path;
    }
}
