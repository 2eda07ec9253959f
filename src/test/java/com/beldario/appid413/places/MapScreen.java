/*
 * Static helpers that bring up the map screen the way these tests need it and then drive it as a
 * user would. `open()` installs test data and an optional places database, and stores the offline
 * map's file name in preferences. It builds `SearchGlActivity` in steps, so that a GPS fix can be
 * injected after create and before start. Every action helper ends by draining the main looper, so
 * that work posted by the screen has run before a test asserts. `startedForResult()` and
 * `returnResult()` form a pair: the first builds the child screen from the intent the map
 * recorded, and the second hands that screen's result back to the map.
 */
package com.beldario.appid413.places;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** The map screen as the app opens it after setup, and the user's hand on it. */
final class MapScreen {
    /**
     * Only static helpers: the class is never instantiated.
     */
    private MapScreen() {
    }

    /**
     * Storage mounted with the offline map, with the places database when asked, and the device's
     * GPS fix (latitude, longitude) when one is given.
     */
    static SearchGlActivity open(boolean withPlaces, double... fix) throws IOException {
        // All test data goes in before the activity is built, so the screen finds it from its
        // first lifecycle step on.
        TestData.grantAndMakeRoom();
        TestData.installMap();
        if (withPlaces) {
            TestData.installMainDb();
        }
        // The value is committed before `create()`, so it is already in place when the activity
        // starts up.
        pref("offline_map_name", "offlineMap413.zip");
        // Only `create()` runs here. The location manager exists, but the screen has not yet
        // reached start or resume.
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).create();
        // The fix is used only when exactly two numbers are passed. Zero, one or three values are
        // all ignored and leave the screen without a fix.
        if (fix.length == 2) {
            gpsFix(controller.get(), fix[0], fix[1]);
        }
        // The remaining lifecycle steps run in order, and then the idle pass runs whatever they
        // posted.
        SearchGlActivity activity = controller.start().postCreate(null).resume().visible().get();
        idle();
        return activity;
    }

    static void pref(String key, String value) {
        // `commit()` writes synchronously, so the value can be read as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(TestData.app()).edit().putString(key, value).commit();
    }

    /** A GPS fix 5 m accurate, in the location service that the screen asks. */
    private static void gpsFix(Activity activity, double latitude, double longitude) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // The fix is stamped with the current time. The provider is enabled before the location is
        // simulated.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    static void idle() {
        // Runs every task queued on the main looper, including ones that those tasks post
        // themselves. Every action helper calls this last.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drawerItem(SearchGlActivity activity, int position) {
        pick(activity, R.id.open_gl_left_menu, position);
    }

    static void pick(Activity activity, int listId, int position) {
        // The shadow fires the list's item-click listener by adapter position. This differs from a
        // click on a row view, as `pickRow` does in the favourites tests.
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        // Throws if the id is not a `TextView`. If no view has that id, `getText()` fails on null.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows, each row's view with that id. */
    static String rows(Activity activity, int listId, int textId) {
        // Only children laid out on screen are read. Rows without a view of `textId` are skipped.
        // An empty list gives "" and two rows give "A, B".
        ListView list = activity.findViewById(listId);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) {
                texts.append(texts.length() == 0 ? "" : ", ").append(text.getText());
            }
        }
        return texts.toString();
    }

    /** Opens the directions panel, then from its From or To field the choice at that row. */
    static void routeChoice(SearchGlActivity activity, boolean from, int row) {
        // If the From field is not found, the directions panel is closed. The circle button opens
        // it first.
        if (activity.findViewById(R.id.get_directions_drawer_from) == null) {
            click(activity, R.id.open_gl_circle);
        }
        click(activity, from ? R.id.get_directions_drawer_from : R.id.get_directions_drawer_to);
        // The choice is tapped with a synthetic press and release at the centre of the child view.
        // A view at left 0 and width 100 gives x = 50. The release comes 10 ms after the press, so
        // the recycler view's touch handling sees a tap.
        RecyclerView choices = activity.findViewById(R.id.get_directions_drawer_rv);
        View child = choices.getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        choices.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        choices.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Runs the screen the map screen started for a result and hands the result back. */
    static <T extends Activity> T startedForResult(SearchGlActivity activity, Class<T> type, int requestCode) {
        // This takes the next recorded start-for-result off the map's queue, so each call consumes
        // one. A wrong request code or target class fails with the intent that was found.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || started.requestCode != requestCode
                || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("not started for " + requestCode + ": " + (started == null ? null : started.intent));
        }
        // `setup()` runs create, start, post-create, resume and visible on the child built from
        // the map's own intent.
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return screen;
    }

    static void returnResult(SearchGlActivity activity, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // A screen that has not called `finish()` has no result to hand back, so the helper fails
        // instead.
        if (!screen.isFinishing()) {
            throw new AssertionError(screen.getClass().getSimpleName() + " did not finish");
        }
        // The map receives the result code and data under the intent that started the child. This
        // lets the map match the result to its request.
        shadowOf(activity).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }
}
