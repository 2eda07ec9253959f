/*
 * Checks the regions card opened from the drawer. BinderService downloads the app-relations list
 * from a MockWebServer and writes relations.json under the app's files, and the card's expandable
 * list shows it as groups of cities. Picking this app's own city restarts StartActivity with the
 * is_need_easymap_activity extra; another city opens the launcher activity of its installed
 * package or, when it has none, its store page. With no file the list has no groups.
 */
package com.beldario.appid413.screens;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.SearchGlActivity;
import com.beldario.appid413.services.BinderService;
import com.beldario.appid413.start.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: other regions, listed from the relations BinderService downloads, and opened on a pick. */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    /**
     * Position of the regions item in the drawer's left menu.
     */
    private static final int MENU_REGIONS = 3;
    /**
     * One group, Russia, with Moscow at child 0 (appId 413, this app) and Saint Petersburg at
     * child 1 (appId 414).
     */
    private static final String RELATIONS = "[{\"groupName\":\"Russia\",\"cities\":["
            + "{\"cityName\":\"Moscow\",\"appId\":\"413\"},{\"cityName\":\"Saint Petersburg\",\"appId\":\"414\"}]}]";

    /**
     * One server per test instance, shut down after each test so port 80 is free again.
     */
    private final MockWebServer backend = new MockWebServer();

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.standart_listview_item_text)).getText().toString();
    }

    @Test
    public void regionsFromTheRelationsDataAndAPickOpensTheRegionsApp() throws Exception {
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the relations request for module 35561 in English gets the list; any other
                // path gets 404, so a changed request leaves relations.json unwritten and waitFor
                // fails.
                return request.getPath().startsWith("/appsRelations/api/getList/module/35561/v/1/?lang=en")
                        ? new MockResponse().setBody(RELATIONS) : new MockResponse().setResponseCode(404);
            }
        });
        backend.start(80);
        BinderService service = Robolectric.buildService(BinderService.class, new Intent(TestData.app(), BinderService.class))
                .create().get();
        // onStartCommand is called by hand with flags 0 and start id 1; the download runs off the
        // main thread, hence the wait for the file.
        service.onStartCommand(new Intent(TestData.app(), BinderService.class), 0, 1);
        final File relations = new File(TestData.app().getFilesDir(), "relations.json");
        MapScreen.waitFor(relations::exists);

        SearchGlActivity map = MapScreen.start().get();
        MapScreen.pickMenu(map, MENU_REGIONS);
        assertEquals(View.VISIBLE, map.findViewById(R.id.open_gl_relations_card).getVisibility());
        ExpandableListView list = map.findViewById(R.id.open_gl_relations_list);
        ExpandableListAdapter regions = list.getExpandableListAdapter();
        assertEquals(1, regions.getGroupCount());
        assertEquals("Russia", text(regions.getGroupView(0, false, null, list)));
        // Group 0, child 1: the second city.
        assertEquals("Saint Petersburg", text(regions.getChildView(0, 1, true, null, list)));

        list.expandGroup(0);
        // With group 0 expanded the flat positions are 0 for Russia, 1 for Moscow and 2 for Saint
        // Petersburg; position 1 is this app's own region.
        list.performItemClick(null, 1, 0);
        Intent opened = MapScreen.nextStarted();
        assertEquals("this app's own region", StartActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("is_need_easymap_activity", false));

        list.performItemClick(null, 2, 0);
        // No package com.beldario.appid414 is known yet, so its store page opens.
        assertEquals("not installed", "market://details?id=com.beldario.appid414", MapScreen.nextStarted().getDataString());
        ComponentName other = new ComponentName("com.beldario.appid414", "com.beldario.appid414.activities.SplashActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the activity with a MAIN/LAUNCHER filter makes the package look installed
        // with a launch entry, so the same pick now starts that activity.
        shadowOf(map.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(map.getPackageManager()).addIntentFilterForActivity(other, launcher);
        list.performItemClick(null, 2, 0);
        assertEquals(other, MapScreen.nextStarted().getComponent());
    }

    @Test
    public void withoutRelationsDataTheRegionCardIsEmptyAndBackClosesIt() throws Exception {
        SearchGlActivity map = MapScreen.start().get();
        MapScreen.pickMenu(map, MENU_REGIONS);
        ExpandableListView list = map.findViewById(R.id.open_gl_relations_list);
        // No service ran, so there is no relations.json and the adapter has no groups.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        map.findViewById(R.id.open_gl_relations_btn_back).performClick();
        // The back button hides the card entirely.
        assertEquals(View.GONE, map.findViewById(R.id.open_gl_relations_card).getVisibility());
    }
}
