package com.beldario.appid413.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.start.AssetJsonLoader;

import org.json.simple.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen as the start flow leaves it: map and places installed, the bundled JSON saved. */
final class MapScreen {
    /**
     * Everything must be in place before open(), as setup() runs create, start and resume at once
     * and the screen reads this data there.
     */
    private MapScreen() {
    }

    static ActivityController<SearchGlActivity> start() throws Exception {
        TestData.grantAndMakeRoom();
        TestData.installMap();
        TestData.installMainDb();
        AssetJsonLoader loader = new AssetJsonLoader(TestData.app(), new MyPreferencesManager(TestData.app()), "413");
        loader.saveJsonObject((JSONObject) loader.loadFromAssets());
        return open();
    }

    /** The map screen opened again, on the data already in place. */
    static ActivityController<SearchGlActivity> open() {
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // what those steps posted to the main looper.
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class,
                new Intent(TestData.app(), SearchGlActivity.class)).setup();
        idle();
        return controller;
    }

    /** Picks the item at the position of the drawer's left menu. */
    static void pickMenu(Activity activity, int position) {
        ListView menu = activity.findViewById(R.id.open_gl_left_menu);
        menu.performItemClick(null, position, position);
        idle();
    }

    /** Searches for the place from the toolbar and picks the first result. */
    static void showPlace(Activity map, String search) {
        ((EditText) map.findViewById(R.id.open_gl_search_input)).setText(search);
        ((ListView) map.findViewById(R.id.open_gl_results_container)).performItemClick(null, 0, 0);
        idle();
    }

    static Intent nextStarted() {
        // Takes the intent off the queue, so each call gives the next one, and null once none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks post back to it), 5 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s; the condition is checked before every round, and the
        // assert fails the test if it never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
