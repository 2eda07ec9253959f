/*
 * Drives the map screen under Robolectric to check how directions are gated: the countdown of free
 * tries that showTriesLeft toasts, the lock an alert_413 file sets, the premium screen found by
 * the tag pro_fragment with its page argument, and buying through the billing service. Each test
 * builds the screen with MapScreen.start, clicks views by id and idles the main looper so posted
 * work has run before it asserts. Purchases are seeded into a static list on
 * IInAppBillingService.Stub, which the @After method empties. storeInstalled makes a bind to the
 * Play Store's billing component reach a Binder.
 */
package com.beldario.appid413.screens;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the five free route tries, the lock, the premium screen and the purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Product id a purchase must carry to unlock premium; onlyThisAppsItemUnlocks shows that a
     * purchase under any other id does not.
     */
    private static final String SKU = "offline_map_access413";

    /**
     * The seeded purchases are static, so without this clearing a purchase added in one test would
     * make the app premium in every test run after it.
     */
    @After
    public void storeForgetsPurchases() {
        IInAppBillingService.Stub.clearPurchases();
    }

    /** The Play Store is installed: binding to its billing service reaches the stand-in. */
    private static void storeInstalled() {
        // Robolectric returns this Binder to bindService calls for
        // com.android.vending/InAppBillingService; tests that skip this call bind to no service at
        // all.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
    }

    /**
     * open_gl_circle is the button that asks for directions; the idle lets fragment changes posted
     * to the main looper take effect before the caller checks them.
     */
    private static void pressDirections(Activity map) {
        map.findViewById(R.id.open_gl_circle).performClick();
        MapScreen.idle();
    }

    /**
     * findFragmentByTag can still return a fragment that was removed but stays active on the back
     * stack, hence the isAdded check.
     */
    private static boolean premiumScreenShown(SearchGlActivity map) {
        Fragment premium = map.getSupportFragmentManager().findFragmentByTag("pro_fragment");
        return premium != null && premium.isAdded();
    }

    /**
     * isShown is false unless the view and each of its ancestors are visible and attached.
     */
    private static boolean directionsShown(Activity map) {
        View directions = map.findViewById(R.id.get_directions_drawer_generate);
        return directions != null && directions.isShown();
    }

    /** The page the premium screen opened on (its Buy button buys for that page's feature). */
    private static int premiumPage(SearchGlActivity map) {
        // Assumes the premium fragment is present, so callers check premiumScreenShown first; a
        // missing tag gives a NullPointerException here.
        return map.getSupportFragmentManager().findFragmentByTag("pro_fragment").getArguments().getInt("position");
    }

    private static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void fiveFreeRoutesThenDirectionsOpenThePremiumScreen() throws Exception {
        SearchGlActivity map = MapScreen.start().get();
        pressDirections(map);
        assertTrue(directionsShown(map));
        assertFalse(premiumScreenShown(map));

        // each route built uses up one try
        map.showTriesLeft();
        // Five tries to start with: the first call uses one and leaves 4.
        assertEquals("You have 4 tries left", ShadowToast.getTextOfLatestToast());
        // Calls two to four bring the count to 5 - 4 = 1.
        for (int i = 0; i < 3; i++) {
            map.showTriesLeft();
        }
        assertEquals("You have 1 try left", ShadowToast.getTextOfLatestToast());
        // The fifth call uses the last try; back then closes the directions panel so the next
        // press is checked afresh.
        map.showTriesLeft();
        map.onBackPressed();
        MapScreen.idle();

        pressDirections(map);
        assertFalse(directionsShown(map));
        assertTrue(premiumScreenShown(map));
        // From directions the premium screen opens on page 1, against page 0 from a place's info
        // window and page 3 from the pop-up.
        assertEquals(1, premiumPage(map));
    }

    @Test
    public void alertFileLocksRoutesBeforeAnyTry() throws Exception {
        // createNewFile throws IOException if the folder is missing, hence mkdirs; the file exists
        // before start, so no try has been used when directions are refused.
        TestData.mobotexFolder().mkdirs();
        new File(TestData.mobotexFolder(), "alert_413").createNewFile();
        SearchGlActivity map = MapScreen.start().get();
        pressDirections(map);
        assertTrue(premiumScreenShown(map));
        assertFalse(directionsShown(map));
    }

    @Test
    public void noTriesAreCountedForAFreeMapOrInTheMapsOwnLanguage() throws Exception {
        SearchGlActivity map = MapScreen.start().get();
        MyPreferencesManager prefs = new MyPreferencesManager(map);
        // With is_offline_map_paid at "0", five calls show no toast at all, so none of them counts
        // a try.
        prefs.saveStringPreferences("is_offline_map_paid", "0");
        for (int i = 0; i < 5; i++) {
            map.showTriesLeft();
        }
        assertNull(ShadowToast.getLatestToast());
        prefs.saveStringPreferences("is_offline_map_paid", "1");
        // Paid again, but with map_default_lang at en the call still counts nothing.
        prefs.saveStringPreferences("map_default_lang", "en");
        map.showTriesLeft();
        assertNull(ShadowToast.getLatestToast());
        // A counter of 5 would mean all five tries used, yet in this setting directions still
        // open.
        prefs.saveIntPreferences("offline_map_show_calculate_counter", 5);
        pressDirections(map);
        assertTrue(directionsShown(map));
        assertFalse(premiumScreenShown(map));
    }

    /** Opens the premium screen from the info window of a place. */
    private static void getFullVersion(SearchGlActivity map) {
        MapScreen.showPlace(map, "Kreml");
        // The unblock button on the info window of the first search result opens the premium
        // screen.
        map.findViewById(R.id.infowindow_fragment_pager_unblock).performClick();
        MapScreen.idle();
    }

    @Test
    public void premiumScreenBuyWithoutPaymentGivesBillingError() throws Exception {
        storeInstalled();
        SearchGlActivity map = MapScreen.start().get();
        getFullVersion(map);
        assertTrue(premiumScreenShown(map));
        assertEquals(0, premiumPage(map));
        assertEquals("Many articles about landmarks, with photos",
                ((TextView) map.findViewById(R.id.premium_fragment_tv)).getText().toString());

        map.findViewById(R.id.premium_buy).performClick();
        // The billing answer comes from background work that posts back to the main looper, so a
        // single idle is not enough; waitFor polls for up to 5 s.
        MapScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Billing error: Invalid buy", lastDialogMessage());
        assertFalse(Prefs.isPremium());

        // Cancel closes the premium screen without buying.
        map.findViewById(R.id.premium_cancel).performClick();
        MapScreen.idle();
        assertFalse(premiumScreenShown(map));
    }

    @Test
    public void purchaseKnownToTheStoreMakesTheUserPremium() throws Exception {
        // Seeded before start so the purchase is already listed when the map screen asks the store
        // at startup.
        IInAppBillingService.Stub.addPurchase(SKU, "{\"productId\":\"" + SKU + "\"}");
        storeInstalled();
        SearchGlActivity map = MapScreen.start().get();
        // idleFor moves the looper clock one second on, running work posted with delays up to
        // then, where the purchase check lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Prefs.isPremium());
        assertEquals(View.GONE, map.findViewById(R.id.open_gl_ads_container).getVisibility());

        map.showTriesLeft();
        // A premium user gets no tries toast.
        assertNull(ShadowToast.getLatestToast());
        map.findViewById(R.id.new_popup_button).performClick();
        MapScreen.idle();
        map.findViewById(R.id.premium_buy).performClick();
        MapScreen.idle();
        // new_popup_button opens the premium screen; buying again only reports the premium already
        // held.
        assertEquals("You already have premium", lastDialogMessage());
    }

    @Test
    public void onlyThisAppsItemUnlocks() throws Exception {
        IInAppBillingService.Stub.addPurchase("other_item", "{\"productId\":\"other_item\"}");
        storeInstalled();
        SearchGlActivity map = MapScreen.start().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Prefs.isPremium());

        // the store's answer to a buy intent, for another item
        shadowOf(map).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other_item\"}"));
        // The result arrives under request code 1001 with RESULT_OK; purchase data for other_item
        // is refused on this path too, just as the same item found at startup did not unlock.
        assertEquals("Billing error: data is not valid", lastDialogMessage());
        assertFalse(Prefs.isPremium());
    }
}
