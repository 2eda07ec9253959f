/*
 * Robolectric tests for adding a user point from the map screen's drawer item 2, which needs a GPS
 * fix. With a fix, the map starts `EditPointActivity` with request code 101 and a pre-filled name.
 * Saving, by button or by the Enter key, stores a row in the user table marked `user_point` 1.
 * Leaving through the home item stores nothing. Without a fix, the map shows a toast and starts no
 * screen.
 */
package com.beldario.appid413.places;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.EditText;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.EditPointActivity;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.database.UserTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static com.beldario.appid413.places.MapScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserPointTest {

    private static SparseArray<HashMap<String, String>> userPoints() {
        UserTable user = new UserTable(TestData.app());
        // Reads the name, position and `user_point` columns of the user table's rows. The tests
        // take the row at key 0.
        SparseArray<HashMap<String, String>> rows = user.select(new String[]{"name", "latitude", "longitude", "user_point"});
        user.closeDatabase();
        return rows;
    }

    @Test
    public void pointAddedAtTheCurrentLocationIsNamedAndStored() throws Exception {
        // The point should land on the fix given here.
        SearchGlActivity map = open(true, 55.7539, 37.6208);
        drawerItem(map, 2);
        EditPointActivity edit = startedForResult(map, EditPointActivity.class, 101);
        EditText name = edit.findViewById(R.id.edit_point_name);
        // The default name has the shape two digits, dot, two digits, dot, four digits, a space,
        // then three colon-separated pairs of digits.
        assertTrue(name.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        name.setText("Hotel");
        edit.findViewById(R.id.edit_point_save).performClick();
        returnResult(map, edit);
        HashMap<String, String> point = userPoints().get(0);
        assertEquals("Hotel", point.get("name"));
        // The stored values are read back as text and parsed, so they are compared with a
        // tolerance of 1e-9.
        assertEquals(55.7539, Double.parseDouble(point.get("latitude")), 1e-9);
        assertEquals(37.6208, Double.parseDouble(point.get("longitude")), 1e-9);
        assertEquals("1", point.get("user_point"));
    }

    @Test
    public void withoutAFixNoPointIsMadeUpInTheEditScreenStoresNoneAndEnterSaves() throws Exception {
        // Neither a fix nor the places database is supplied. The menu item then only shows the
        // position-not-found toast and starts nothing.
        SearchGlActivity lost = open(false);
        drawerItem(lost, 2);
        assertEquals(lost.getString(R.string.map_my_position_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lost).getNextStartedActivity());

        // A second map screen opens in the same test, this time with a fix, so the edit screen can
        // start.
        SearchGlActivity map = open(true, 55.7539, 37.6208);
        drawerItem(map, 2);
        EditPointActivity edit = startedForResult(map, EditPointActivity.class, 101);
        ((EditText) edit.findViewById(R.id.edit_point_name)).setText("Hotel");
        // The home menu item closes the edit screen without saving, even though a name was typed.
        // The table stays empty.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        returnResult(map, edit);
        assertEquals(0, userPoints().size());

        drawerItem(map, 2);
        edit = startedForResult(map, EditPointActivity.class, 101);
        EditText name = edit.findViewById(R.id.edit_point_name);
        name.setText("Station");
        // A key-down of Enter in the name field saves and closes the screen, as `returnResult`
        // requires the screen to finish.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        returnResult(map, edit);
        assertEquals("Station", userPoints().get(0).get("name"));
    }
}
