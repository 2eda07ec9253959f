/*
 * Robolectric tests for the map screen's search bar. Typed text fills a results list from the
 * places database, and picking a result hides the list and shows that place on the map. A place
 * shown once heads a later search as a history row, marked with a different icon from a database
 * row. A query with no match hides the list and shows a notice until the input is cleared. A last
 * test calls `MapHelper.sortData` directly to check that recommended places sort first.
 */
package com.beldario.appid413.places;

import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldario.appid413.R;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.map_module.MapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static com.beldario.appid413.places.MapScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final int RESULTS = R.id.open_gl_results_container;
    private static final int NAME = R.id.action_bar_search_tv;

    /**
     * `setText` fires the input's text listeners. The idle pass then runs any work they posted
     * before the list is read.
     */
    private static void type(SearchGlActivity map, String text) {
        ((EditText) map.findViewById(R.id.open_gl_search_input)).setText(text);
        idle();
    }

    @Test
    public void typedTextListsPlacesFromTheDatabaseAndAPickShowsThePlace() throws Exception {
        SearchGlActivity map = open(true);
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        idle();
        assertTrue(map.findViewById(R.id.open_gl_search_bar).isShown());

        // "tret" matches a single place in the test database.
        type(map, "tret");
        assertEquals("Tretyakov Gallery", rows(map, RESULTS, NAME));
        pick(map, RESULTS, 0);
        assertFalse(map.findViewById(RESULTS).isShown());
        assertEquals("Tretyakov Gallery", map.getTitle().toString());
        assertEquals("Tretyakov Gallery description", text(map, R.id.infowindow_fragment_pager_tv));
    }

    @Test
    public void aShownPlaceHeadsTheNextSearchAsHistoryAndNoMatchSaysSo() throws Exception {
        SearchGlActivity map = open(true);
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        // Picking this result is what puts the place into the search history.
        type(map, "pushkin");
        pick(map, RESULTS, 0);

        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        type(map, "museum");
        // The same place is listed twice. The history row comes first and the database row second,
        // and their icons tell them apart.
        assertEquals("Pushkin Museum, Pushkin Museum", rows(map, RESULTS, NAME));
        ListView results = map.findViewById(RESULTS);
        assertEquals(R.drawable.ic_history_grey600_24dp, icon(results.getChildAt(0)));
        assertEquals(R.drawable.ic_place_grey600_24dp, icon(results.getChildAt(1)));

        type(map, "louvre");
        // No match for "louvre" sets the results list to `GONE` and shows the no-result notice.
        // Clearing the input hides the notice.
        assertEquals(View.GONE, results.getVisibility());
        assertTrue(map.findViewById(R.id.open_gl_no_search_result).isShown());
        click(map, R.id.open_gl_search_clear);
        assertFalse(map.findViewById(R.id.open_gl_no_search_result).isShown());
    }

    @Test
    public void recommendedPlacesAreListedFirst() {
        // Each place is stored under the array's current size as key, so the keys are 0 and 1. The
        // non-recommended place ("0") goes in first.
        SparseArray<HashMap<String, String>> places = new SparseArray<>();
        for (String recommended : new String[]{"0", "1"}) {
            HashMap<String, String> place = new HashMap<>();
            place.put("name", "recommended " + recommended);
            place.put("recommended", recommended);
            places.put(places.size(), place);
        }
        // Element 0 of the sorted array is the place marked "1", although it was added second.
        assertEquals("recommended 1", new MapHelper().sortData(null, places)[0].item.get("name"));
    }

    /**
     * The shadow reports the drawable resource the icon was created from, so the test can compare
     * it with an `R.drawable` id.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.action_bar_search_icon)).getDrawable()).getCreatedFromResId();
    }
}
