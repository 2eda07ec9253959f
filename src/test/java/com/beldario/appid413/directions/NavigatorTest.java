/*
 * Robolectric tests of turn-by-turn guidance on the map screen. Each test starts from prepared map
 * data, a routing graph and the hidden turn-hint setting switched on, then routes from a position
 * and feeds simulated GPS fixes through drive. The checks cover the shown and spoken hints, the
 * off-route rebuild panel, closing the navigator, and restoring it after the screen is recreated.
 * The static helpers of DirectionsTest hold the shared state: the activity controller in screen
 * and the location manager. spoken reads the last TextToSpeech instance the screen created.
 */
package com.beldario.appid413.directions;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.beldario.appid413.AboutActivity;
import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.helper.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import static com.beldario.appid413.directions.DirectionsTest.CAR_KM;
import static com.beldario.appid413.directions.DirectionsTest.fix;
import static com.beldario.appid413.directions.DirectionsTest.idle;
import static com.beldario.appid413.directions.DirectionsTest.km;
import static com.beldario.appid413.directions.DirectionsTest.launch;
import static com.beldario.appid413.directions.DirectionsTest.locate;
import static com.beldario.appid413.directions.DirectionsTest.locationManager;
import static com.beldario.appid413.directions.DirectionsTest.path;
import static com.beldario.appid413.directions.DirectionsTest.pickFavourite;
import static com.beldario.appid413.directions.DirectionsTest.tapRow;
import static com.beldario.appid413.directions.DirectionsTest.text;
import static com.beldario.appid413.directions.DirectionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The turn-by-turn navigator that a route opens when turn hints are on and the device is inside the map. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    @Before
    public void setUp() throws Exception {
        // The data, the map and the routing graph are prepared before any activity starts, because
        // the screens read them when they open.
        TestData.grantAndMakeRoom();
        TestData.installMap();
        DirectionsTest.buildGraph();
        // the hidden switch on the About screen: a long press on its text
        Robolectric.setupActivity(AboutActivity.class).findViewById(R.id.textView17).performLongClick();
        // Guards the setup: without the setting on, no navigator opens and every navigator check
        // below would fail for the wrong reason.
        assertTrue(Prefs.isTurnEnabled());
    }

    @Test
    public void routeOpensTheNavigatorThatShowsAndSpeaksEachInstruction() throws Exception {
        // The start fix lies inside the installed map, so row 0 of the From list can use it as the
        // route's start.
        locate(55.75, 37.60);
        SearchGlActivity map = routeFromHere(TextToSpeech.SUCCESS);
        // The summary shows the whole car route, formatted by the same km helper the directions
        // tests use.
        assertEquals(km(CAR_KM), text(map, R.id.navigator_total_distance));

        map.findViewById(R.id.navigator_go).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.navigator_hints_root).getVisibility());
        // Right after Go, the hint names the first turn, 1.26 km ahead, with 2.37 km left to the
        // destination.
        assertEquals("turn left onto Beta Street", text(map, R.id.navigator_next_hint_text));
        assertEquals("1.26 km", text(map, R.id.navigator_next_hint_dist));
        assertEquals("2.37 km", text(map, R.id.navigator_info_distance));
        assertNull("nothing is said while the turn is far", spoken());

        // Moving east along Alpha Street to longitude 37.6152 brings the turn within 301 m, close
        // enough for the hint to be spoken.
        drive(55.75, 37.6152, 5);
        assertEquals("turn left onto Beta Street", text(map, R.id.navigator_next_hint_text));
        assertEquals("301 m", text(map, R.id.navigator_next_hint_dist));
        assertEquals("turn left onto Beta Street", spoken());

        // A fix near Beta corner (55.76, 37.62) ends the trip and speaks the arrival hint.
        drive(55.7595, 37.62, 5);
        assertEquals("arrive at destination", spoken());
        assertNull("arrival closes the navigator", map.findViewById(R.id.navigator_go));
    }

    @Test
    public void withoutASpeechEngineTheHintsShowSilently() throws Exception {
        locate(55.75, 37.60);
        // The ERROR status reports a failed engine to the screen's init listener, so guidance must
        // go on without speech.
        SearchGlActivity map = routeFromHere(TextToSpeech.ERROR);
        map.findViewById(R.id.navigator_go).performClick();
        drive(55.75, 37.6152, 5);
        assertEquals("turn left onto Beta Street", text(map, R.id.navigator_next_hint_text));
        assertEquals("301 m", text(map, R.id.navigator_next_hint_dist));
        // The hint text updates as in the spoken case, but nothing reaches the engine.
        assertNull(spoken());
    }

    @Test
    public void outsideTheMapMyLocationIsTheMapCentreAndNoNavigatorOpens() throws Exception {
        // This fix lies outside the installed map, so tapping the location row triggers the
        // fallback below.
        locate(59.93, 30.31);
        SearchGlActivity map = launch();
        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        map.findViewById(R.id.get_directions_drawer_from).performClick();
        tapRow(map, 0);
        assertEquals("Your location is outside the map", ShadowToast.getTextOfLatestToast());
        // The From field falls back to the map's centre, written as latitude and longitude with
        // four decimals.
        assertEquals("55.7558, 37.6173", text(map, R.id.get_directions_drawer_from));

        pickFavourite(map, false, 55.76, 37.62, "Beta corner");
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        // The route is polled for until it has points instead of being read at once.
        waitFor(() -> path(map) != null && path(map).getPoints().size() > 0);
        assertTrue(text(map, R.id.map_routing_size).endsWith(" km"));
        // A route is drawn, but because it did not start at the device's position, no navigator
        // opens.
        assertNull(map.findViewById(R.id.navigator_go));
    }

    @Test
    public void leavingTheRouteOffersARebuildFromThePosition() throws Exception {
        locate(55.75, 37.60);
        SearchGlActivity map = routeFromHere(TextToSpeech.SUCCESS);
        map.findViewById(R.id.navigator_go).performClick();
        // isOffRoute is probed directly: the start fix lies on the route, while the point about
        // 300 m north of Alpha Street does not.
        assertFalse(map.isOffRoute(fix(55.75, 37.60)));
        assertTrue(map.isOffRoute(fix(55.7527, 37.61)));

        drive(55.7530, 37.61, 50); // off the route, but too vague a fix to count
        // The rebuild panel stays hidden after the 50 m fix.
        assertEquals(View.GONE, map.findViewById(R.id.navigator_reload_root).getVisibility());
        drive(55.7527, 37.61, 5); // 300 m north of Alpha Street
        assertEquals(View.VISIBLE, map.findViewById(R.id.navigator_reload_root).getVisibility());
        // The off-route fix does not advance the hint, which still shows the distance from the
        // start.
        assertEquals("1.26 km", text(map, R.id.navigator_next_hint_dist));

        map.findViewById(R.id.navigator_reload).performClick();
        idle(300);
        assertNull("the old navigator closed", map.findViewById(R.id.navigator_reload));
        waitFor(() -> map.findViewById(R.id.navigator_total_distance) != null);
        // The rebuilt route starts at 55.75, 37.61, due south of the last fix at the same
        // longitude, on Alpha Street.
        assertEquals(55.75, path(map).getPoints().get(0).getLatitude(), 1e-5);
        assertEquals(37.61, path(map).getPoints().get(0).getLongitude(), 1e-5);
    }

    @Test
    public void cancelOrBackClosesTheNavigatorAndDropsTheRoute() throws Exception {
        locate(55.75, 37.60);
        SearchGlActivity map = routeFromHere(TextToSpeech.SUCCESS);
        // Cancel removes the navigator and also empties the drawn path.
        map.findViewById(R.id.navigator_cancel).performClick();
        idle(300);
        assertNull(map.findViewById(R.id.navigator_go));
        assertEquals(0, path(map).getPoints().size());

        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        // No points are picked again, so the drawer kept From and To from the first route.
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        waitFor(() -> map.findViewById(R.id.navigator_go) != null);
        map.onBackPressed();
        idle(300);
        assertNull(map.findViewById(R.id.navigator_go));
        assertEquals(0, path(map).getPoints().size());
        // After Back, the route summary panel is hidden as well.
        assertEquals(View.GONE, map.findViewById(R.id.map_routing_info).getVisibility());
    }

    @Test
    public void theNavigatorOutlivesTheScreenBeingRecreated() throws Exception {
        locate(55.75, 37.60);
        SearchGlActivity map = routeFromHere(TextToSpeech.SUCCESS);
        map.findViewById(R.id.navigator_go).performClick();

        // Android keeps the state as a parcel while the process is gone, then starts the screen from it
        Bundle state = new Bundle();
        // The state is saved before pause, stop and destroy, as Android does before it may kill
        // the process.
        DirectionsTest.screen.saveInstanceState(state).pause().stop().destroy();
        // Writing the bundle to a parcel and reading it back makes every saved value go through
        // parcelling, as it would across process death.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel is rewound to its start before reading, or readBundle would begin at the end
        // of the written data.
        parcel.setDataPosition(0);
        // The app's class loader is passed so that parcelables of app classes can be rebuilt.
        Bundle restored = parcel.readBundle(SearchGlActivity.class.getClassLoader());
        // The new screen gets the old intent and the restored state, as a relaunch after process
        // death would.
        SearchGlActivity again = Robolectric.buildActivity(SearchGlActivity.class, map.getIntent()).setup(restored).get();
        idle(300);

        assertEquals(km(CAR_KM), text(again, R.id.map_routing_size));
        // The restored route has the same four points as the one built before.
        assertEquals(4, path(again).getPoints().size());
        // The fix goes to the shared location manager, and the recreated screen must still react
        // with hints.
        drive(55.75, 37.6152, 5);
        assertEquals(View.VISIBLE, again.findViewById(R.id.navigator_hints_root).getVisibility());
        assertEquals("turn left onto Beta Street", text(again, R.id.navigator_next_hint_text));
        assertEquals("301 m", text(again, R.id.navigator_next_hint_dist));
    }

    /** Launches the app, lets the speech engine report, and routes from my location to Beta corner. */
    private static SearchGlActivity routeFromHere(int speechStatus) throws Exception {
        SearchGlActivity map = launch();
        // The listener is invoked by hand with the status the test chose, so the screen learns the
        // result of speech init at a known moment.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(speechStatus);
        map.findViewById(R.id.open_gl_circle).performClick();
        idle(300);
        map.findViewById(R.id.get_directions_drawer_from).performClick();
        // Row 0 of the From list is my location.
        tapRow(map, 0);
        pickFavourite(map, false, 55.76, 37.62, "Beta corner");
        map.findViewById(R.id.get_directions_drawer_generate).performClick();
        // The Go button appears once the route is built and the navigator is open.
        waitFor(() -> map.findViewById(R.id.navigator_go) != null);
        return map;
    }

    /** A new GPS fix from the device, a second after the last one (the app asks for one a second at most). */
    private static void drive(double lat, double lon, float accuracy) {
        idle(1000);
        Location location = fix(lat, lon);
        location.setAccuracy(accuracy);
        // The fix is stamped with the current clock, so it counts as fresh and not as an old
        // reading.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // The short idle lets the main looper deliver the fix and update the hints before the
        // caller asserts.
        idle(100);
    }

    /**
     * Returns null when nothing has been spoken, which the tests use to check silence.
     */
    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }
}
