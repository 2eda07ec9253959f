/*
 * Checks the map screen's pop-up promo and rating prompt, and the about and update screens opened
 * from the drawer menu. Panels are found by fragment tag, clicks are followed by a main-looper
 * idle, and started activities are read from Robolectric's queue, where each nextStarted call
 * takes one intent, so null means none was started since the last read.
 */
package com.beldario.appid413.screens;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;

import com.beldario.appid413.AboutActivity;
import com.beldario.appid413.R;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.activities.UpdateActivity;
import com.beldario.appid413.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-15: the pop-up promo and the rating prompt on the map screen, the about and update screens. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * Positions in the drawer's left menu list; reordering that menu means changing these.
     */
    private static final int MENU_RATE = 4;
    private static final int MENU_UPDATE = 6;
    private static final int MENU_ABOUT = 7;
    /**
     * Store page of this app, opened by a high rating and, with a referrer added, by the update
     * button.
     */
    private static final String STORE_PAGE = "market://details?id=com.beldario.appid413";

    private static boolean shown(SearchGlActivity map, String tag) {
        Fragment panel = map.getSupportFragmentManager().findFragmentByTag(tag);
        // A tag can still find a removed fragment, so isAdded is checked too.
        return panel != null && panel.isAdded();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        MapScreen.idle();
    }

    @Test
    public void popUpClosesOrOpensThePremiumScreen() throws Exception {
        SearchGlActivity map = MapScreen.start().get();
        // The first start shows the pop-up.
        assertTrue(shown(map, "pop_up"));
        click(map, R.id.new_popup_close);
        assertFalse(shown(map, "pop_up"));

        // A fresh map screen on the same data shows the pop-up again, since it was only closed.
        map = MapScreen.open().get();
        click(map, R.id.new_popup_button);
        assertFalse(shown(map, "pop_up"));
        assertTrue(shown(map, "pro_fragment"));
        // The pop-up's button opens the premium screen on page 3.
        assertEquals(3, map.getSupportFragmentManager().findFragmentByTag("pro_fragment").getArguments().getInt("position"));
    }

    @Test
    public void popUpNotShownAgainOnceTheUserSaysSo() throws Exception {
        SearchGlActivity map = MapScreen.start().get();
        ((CheckBox) map.findViewById(R.id.new_popup_chk)).setChecked(true);
        // Ticking the checkbox alone, with no close and no idle, is enough for the next open to
        // add no pop_up fragment.
        assertNull(MapScreen.open().get().getSupportFragmentManager().findFragmentByTag("pop_up"));
    }

    @Test
    public void ratingHighOpensTheStorePageLowOrLaterOnlyClose() throws Exception {
        SearchGlActivity map = MapScreen.start().get();
        MapScreen.pickMenu(map, MENU_RATE);
        assertTrue(shown(map, "set_mark"));
        click(map, R.id.set_mark_5);
        assertFalse(shown(map, "set_mark"));
        // Five stars closes the prompt and opens the store page.
        assertEquals(STORE_PAGE, MapScreen.nextStarted().getDataString());

        // Two stars and Later both only close: nextStarted already took the store intent, so null
        // shows nothing new was started.
        for (int button : new int[]{R.id.set_mark_2, R.id.set_mark_later}) {
            MapScreen.pickMenu(map, MENU_RATE);
            click(map, button);
            assertFalse(shown(map, "set_mark"));
            assertNull(MapScreen.nextStarted());
        }
    }

    @Test
    public void aboutLongPressTogglesTurnHints() throws Exception {
        MapScreen.pickMenu(MapScreen.start().get(), MENU_ABOUT);
        Intent intent = MapScreen.nextStarted();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        about.findViewById(R.id.textView17).performLongClick();
        // Hints start off, so the first long press turns them on and the second turns them off
        // again.
        assertTrue(Prefs.isTurnEnabled());
        assertEquals("Turn hints enabled", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.textView17).performLongClick();
        assertFalse(Prefs.isTurnEnabled());
        assertEquals("Turn hints disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateRenewsOpensOrCloses() throws Exception {
        MapScreen.pickMenu(MapScreen.start().get(), MENU_UPDATE);
        Intent intent = MapScreen.nextStarted();
        // The update item starts UpdateActivity, which is then built from that same intent.
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        click(update, R.id.update_button);
        // The update button opens the store page with a referrer query added.
        assertEquals(STORE_PAGE + "&referrer=utm_source%3Dnotification", MapScreen.nextStarted().getDataString());
        click(update, R.id.update_open);
        assertEquals(SplashActivity.class.getName(), MapScreen.nextStarted().getComponent().getClassName());
        assertTrue(update.isFinishing());

        // A new activity is needed, as the first one finished after update_open.
        update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        click(update, R.id.update_close);
        assertTrue(update.isFinishing());
        // Close finishes without starting anything.
        assertNull(MapScreen.nextStarted());
    }
}
