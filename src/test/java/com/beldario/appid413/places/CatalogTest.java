package com.beldario.appid413.places;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.beldario.appid413.places.MapScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private static final int LIST = R.id.catalog_fragment_listView;
    private static final int CATEGORY = R.id.search_poi_categories_item_title;
    private static final int HISTORY = R.id.history_fragment_title;

    @Test
    public void catalogListsCategoriesInTheAppLanguageAndACategorysPlaces() throws Exception {
        pref("user_lang_pref", "ru");
        SearchGlActivity map = open(true, 55.75, 37.61);
        drawerItem(map, 0);
        assertEquals("Достопримечательности, Музеи", rows(map, LIST, CATEGORY));

        pick(map, LIST, 1);
        assertEquals("Искусство", rows(map, LIST, CATEGORY));
        click(map, R.id.catalog_fragment_up_button_layout);
        assertEquals("Достопримечательности, Музеи", rows(map, LIST, CATEGORY));

        pick(map, LIST, 1);
        pick(map, LIST, 0);
        assertNull("the catalog closes", map.findViewById(LIST));
        assertEquals("Искусство", map.getTitle().toString());
        assertEquals("Pushkin Museum, Tretyakov Gallery", rows(map, R.id.open_gl_results_container, R.id.action_bar_search_tv));
        assertEquals("0 mi, 1 mi", rows(map, R.id.open_gl_results_container, R.id.action_bar_search_dis));
    }

    @Test
    public void historySwitchListsShownPlacesAndPicksOneAgain() throws Exception {
        SearchGlActivity map = open(true);
        drawerItem(map, 0);
        click(map, R.id.catalog_fragment_switch);
        assertEquals(map.getString(R.string.directory), text(map, R.id.catalog_fragment_switch));
        pick(map, LIST, 0);
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast());
        click(map, R.id.catalog_fragment_switch);
        assertEquals("Museums, Sights", rows(map, LIST, CATEGORY));

        pick(map, LIST, 1);
        pick(map, LIST, 0);
        pick(map, R.id.open_gl_results_container, 0);
        assertEquals("Kremlin description", text(map, R.id.infowindow_fragment_pager_tv));
        map.onBackPressed();
        idle();

        drawerItem(map, 0);
        click(map, R.id.catalog_fragment_switch);
        assertEquals("Kremlin", rows(map, LIST, HISTORY));
        pick(map, LIST, 0);
        assertNull(map.findViewById(LIST));
        assertEquals("Kremlin", map.getTitle().toString());
        assertEquals("Kremlin description", text(map, R.id.infowindow_fragment_pager_tv));
    }

    @Test
    public void inDirectionsSearchTheCatalogListsOnlyHistoryAndAPickBecomesTheRoutePoint() throws Exception {
        SearchGlActivity map = open(true);
        drawerItem(map, 0);
        pick(map, LIST, 0);
        pick(map, LIST, 0);
        pick(map, R.id.open_gl_results_container, 0);
        map.onBackPressed();
        idle();

        routeChoice(map, false, 1);
        assertEquals(View.GONE, map.findViewById(R.id.catalog_fragment_switch).getVisibility());
        assertEquals("Tretyakov Gallery", rows(map, LIST, HISTORY));
        pick(map, LIST, 0);
        assertEquals("Tretyakov Gallery", text(map, R.id.get_directions_drawer_to));
        assertEquals("From", text(map, R.id.get_directions_drawer_from));
    }

    @Test
    public void withoutThePlacesDatabaseTheCatalogOffersTheDownload() throws Exception {
        SearchGlActivity map = open(false);
        drawerItem(map, 0);
        assertTrue(map.findViewById(R.id.download_data_btn).isShown());

        PreferenceManager.getDefaultSharedPreferences(map).edit().putFloat("db_size_server", 1e13f).commit();
        click(map, R.id.download_data_btn);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error. No free space."));
        assertNull(shadowOf(map).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(map).edit().putFloat("db_size_server", 1000f).commit();
        click(map, R.id.download_data_btn);
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(TestData.app()).getInt("is_db_need_update", 0));
    }
}
