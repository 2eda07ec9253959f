/*
 * Robolectric tests for the favourites list that the map screen opens for a result. Before each
 * test, four place rows go into the user table: two starred for this app, one starred for another
 * app id, and one unstarred. Each test opens the map through `MapScreen` from one of two entry
 * points, the route panel's From/To choice or the left drawer. It runs `FavoriteListActivity` from
 * the intent the map recorded and feeds that screen's result back into the map. Which field or
 * view changes then depends on the request code the entry point used.
 */
package com.beldario.appid413.places;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.database.UserTable;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.map_module.FavoriteListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.beldario.appid413.places.MapScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private static final int LIST = R.id.map_listView;
    private static final int TITLE = R.id.contacts_listview_title;

    /** The user's earlier stars: two for this city's app, one for another city, one taken back. */
    @Before
    public void userDatabaseHoldsFavourites() {
        // The app id is read first so that three rows can carry it and one can carry a value that
        // differs from it.
        String appId = new Settings().getAppId(TestData.app());
        UserTable user = new UserTable(TestData.app());
        ContentValues museum = place("Pushkin Museum", 55.7473, 37.6051, 102, 1, appId);
        // Only this row gets a `map_id`. The other rows leave that column unset.
        museum.put("map_id", 10);
        user.insert(museum);
        user.insert(place("Bolshoi Theatre", 55.7601, 37.6186, 201, 1, appId));
        // Appending "0" gives an app id that can never equal this app's id. The row is starred but
        // must not appear in this app's list.
        user.insert(place("Hermitage", 59.9398, 30.3146, 301, 1, appId + "0"));
        // A `favorite` of 0 stores the place unstarred, so none of the expected lists include it.
        user.insert(place("Arbat", 55.7494, 37.5916, 202, 0, appId));
        // The helper's connection is closed before any screen is built. Each test then opens its
        // own `UserTable` when it needs to read.
        user.closeDatabase();
    }

    /**
     * Keys are the user table's column names. `serverId` is the key that `favorite()` later uses
     * to find the row again.
     */
    private static ContentValues place(String name, double latitude, double longitude, int serverId, int favorite, String appId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("server_id", serverId);
        values.put("favorite", favorite);
        values.put("app_id", appId);
        return values;
    }

    private static String favorite(int serverId) {
        UserTable user = new UserTable(TestData.app());
        // Selects only the `favorite` column of rows whose `server_id` matches and returns the
        // first result's value as text. That is "1" while starred and "0" once taken back.
        String flag = user.select(new String[]{"favorite"}, "server_id=?", new String[]{String.valueOf(serverId)}).get(0).get("favorite");
        user.closeDatabase();
        return flag;
    }

    /**
     * `getChildAt` indexes the laid-out row views, so `row` is a position among the rows on
     * screen. The click goes to the row view itself, not through the list's item-click path.
     */
    private static void pickRow(Activity screen, int row) {
        ((ListView) screen.findViewById(LIST)).getChildAt(row).performClick();
    }

    /**
     * Choice 2 under From starts the favourites list with request code 464. Picking row 1 returns
     * that place, which fills From. To keeps its hint text.
     */
    @Test
    public void favouritePickedForTheRouteStartBecomesItsFrom() throws Exception {
        SearchGlActivity map = open(true);
        routeChoice(map, true, 2);
        FavoriteListActivity favorites = startedForResult(map, FavoriteListActivity.class, 464);
        // Two rows are shown: the other app's row and the unstarred row are left out.
        assertEquals("Pushkin Museum, Bolshoi Theatre", rows(favorites, LIST, TITLE));
        pickRow(favorites, 1);
        returnResult(map, favorites);
        assertEquals("Bolshoi Theatre", text(map, R.id.get_directions_drawer_from));
        assertEquals("To", text(map, R.id.get_directions_drawer_to));
    }

    /**
     * The drawer's item 1 opens the same list with request code 100. Here the star button on a row
     * flips that place's `favorite` flag in the user table.
     */
    @Test
    public void starTakesAFavouriteOffTheListAndBackOn() throws Exception {
        SearchGlActivity map = open(true);
        drawerItem(map, 1);
        FavoriteListActivity favorites = startedForResult(map, FavoriteListActivity.class, 100);
        assertEquals("Art", text(favorites, R.id.contacts_listview_type));
        View star = ((ListView) favorites.findViewById(LIST)).getChildAt(0).findViewById(R.id.contacts_listview_favorite_button);
        star.performClick();
        // One click on the museum's star turns its flag from 1 to 0. A second click sets it back
        // to 1.
        assertEquals("0", favorite(102));
        star.performClick();
        assertEquals("1", favorite(102));
        // A third click leaves the museum unstarred, and the next click unstars row 1. After that,
        // none of this app's places is starred.
        star.performClick();
        ((ListView) favorites.findViewById(LIST)).getChildAt(1).findViewById(R.id.contacts_listview_favorite_button).performClick();

        // The list is reopened so it is built again from the table. It then holds no rows and
        // shows the empty-list tip.
        drawerItem(map, 1);
        favorites = startedForResult(map, FavoriteListActivity.class, 100);
        assertEquals("", rows(favorites, LIST, TITLE));
        assertTrue(favorites.findViewById(R.id.map_listView_no_user_markers_tip).isShown());
    }

    /**
     * Choice 2 under To starts the list with request code 741, so the picked place fills To and
     * From keeps its hint.
     */
    @Test
    public void favouriteForTheRouteEndSetsTheToAndFromTheMenuShowsThePlace() throws Exception {
        SearchGlActivity map = open(true);
        routeChoice(map, false, 2);
        FavoriteListActivity favorites = startedForResult(map, FavoriteListActivity.class, 741);
        pickRow(favorites, 0);
        returnResult(map, favorites);
        assertEquals("Pushkin Museum", text(map, R.id.get_directions_drawer_to));
        assertEquals("From", text(map, R.id.get_directions_drawer_from));

        // After back and an idle pass, the list is opened from the drawer with code 100. A pick
        // there shows the place on the map (title and info text) instead of filling a route field.
        map.onBackPressed();
        idle();
        drawerItem(map, 1);
        favorites = startedForResult(map, FavoriteListActivity.class, 100);
        pickRow(favorites, 0);
        returnResult(map, favorites);
        assertEquals("Pushkin Museum", map.getTitle().toString());
        assertEquals("Pushkin Museum description", text(map, R.id.infowindow_fragment_pager_tv));
    }
}
