/*
 * Robolectric tests for a place's photo gallery screen, `PhotosActivity`. The screen loads a JSON
 * document from the URL given as its "url" extra. A local `MockWebServer` answers every request
 * with one status and body. The screen pages through the entries of the "gallery" array, and a
 * counter shows "page/total", starting at "1/total". Each page's credit opens a dialog with the
 * author and the link text. A server error shows a "Network error" toast, no connection fails
 * without one, and an answer without the array leaves no pages and an empty counter.
 */
package com.beldario.appid413.screens;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.beldario.appid413.R;
import com.beldario.appid413.TestData;
import com.beldario.appid413.activities.PhotosActivity;
import com.beldario.appid413.activities.SearchGlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.view.ViewPager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: a place's photo gallery, fetched from the place's gallery URL and paged with a counter. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Three entries. Only the first carries a licence and an anchor, whose text "original" is what
     * the credit dialog shows. All picture URLs are empty.
     */
    private static final String GALLERY = "{\"gallery\":["
            + "{\"picture_url\":\"\",\"author\":\"Ivan\",\"pictureLicense\":\"CC BY\",\"picLink\":\"<a href='http://x.example/1'>original</a>\"},"
            + "{\"picture_url\":\"\",\"author\":\"Olga\"},"
            + "{\"picture_url\":\"\",\"author\":\"Petr\"}]}";

    /**
     * `url()` starts the server on first use. `shutdown()` after each test frees it again.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The local server gives every request this answer. */
    private void answer(final int code, final String body) {
        // The dispatcher ignores the path, so every request gets this code and body until
        // `answer()` is called again.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(code).setBody(body);
            }
        });
    }

    private PhotosActivity openGallery(String url) {
        // The URL is passed under the "url" extra. `setup()` runs the whole lifecycle, and the
        // load starts from there.
        return Robolectric.buildActivity(PhotosActivity.class,
                new Intent(TestData.app(), PhotosActivity.class).putExtra("url", url)).setup().get();
    }

    @Test
    public void galleryOfAPlaceShowsItsPagesWithACounter() throws Exception {
        answer(200, GALLERY);
        SearchGlActivity map = MapScreen.start().get();
        // The place's `markers` row (server_id 103) in the "patch" database gets the local
        // server's gallery URL. This is what makes the map offer the photos item for that place.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TestData.obbFile("patch").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues gallery = new ContentValues();
        gallery.put("gallery", server.url("/gallery/103.json").toString());
        db.update("markers", gallery, "server_id=103", null);
        db.close();

        MapScreen.showPlace(map, "Kreml");
        Toolbar toolbar = map.findViewById(R.id.open_gl_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_bar_photos).isVisible());
        shadowOf(map).clickMenuItem(R.id.action_bar_photos);
        Intent intent = MapScreen.nextStarted();
        assertEquals(PhotosActivity.class.getName(), intent.getComponent().getClassName());

        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        final TextView counter = photos.findViewById(R.id.gallery_activity_text);
        MapScreen.waitFor(() -> counter.getText().length() > 0);
        // The counter is filled only after the answer is handled. Then the server confirms the
        // request path that the place's URL carried.
        assertEquals("/gallery/103.json", server.takeRequest().getPath());
        assertEquals("1/3", counter.getText().toString());
        ViewPager pager = photos.findViewById(R.id.gallery_activity_pager);
        // The counter is the pager's zero-based index plus one, so index 1 shows "2/3".
        pager.setCurrentItem(1);
        MapScreen.idle();
        assertEquals("2/3", counter.getText().toString());

        TextView credit = photos.findViewById(R.id.pic_fragment_owner);
        // The credit is "Photo: " followed by the author of the current entry.
        assertEquals("Photo: Ivan", credit.getText().toString());
        credit.performClick();
        View creditDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Ivan", ((TextView) creditDialog.findViewById(R.id.pic_dialog_owner)).getText().toString());
        assertEquals("original", ((TextView) creditDialog.findViewById(R.id.pic_dialog_original)).getText().toString());
        // The pager goes back to page 0 before the test ends.
        pager.setCurrentItem(0);
        MapScreen.idle();
    }

    @Test
    public void aNewGalleryOpensOnItsFirstPage() throws Exception {
        answer(200, GALLERY);
        // The first gallery is left on its last page ("3/3").
        PhotosActivity photos = openGallery(server.url("/a.json").toString());
        final TextView counter = photos.findViewById(R.id.gallery_activity_text);
        MapScreen.waitFor(() -> counter.getText().length() > 0);
        ((ViewPager) photos.findViewById(R.id.gallery_activity_pager)).setCurrentItem(2);
        MapScreen.idle();
        assertEquals("3/3", counter.getText().toString());

        answer(200, "{\"gallery\":[{\"author\":\"Ivan\"},{\"author\":\"Olga\"}]}");
        photos = openGallery(server.url("/b.json").toString());
        final TextView second = photos.findViewById(R.id.gallery_activity_text);
        MapScreen.waitFor(() -> second.getText().length() > 0);
        // A new screen with a two-entry gallery opens at "1/2". The page reached in the earlier
        // screen does not carry over.
        assertEquals("1/2", second.getText().toString());
    }

    @Test
    public void failedOrEmptyGalleryShowsNoPages() throws Exception {
        // Status 500 with an empty body.
        answer(500, "");
        String url = server.url("/gallery.json").toString();
        PhotosActivity photos = openGallery(url);
        waitUntilLoaded(photos);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewPager) photos.findViewById(R.id.gallery_activity_pager)).getChildCount());

        // offline, the failure is silent
        ShadowToast.reset();
        ConnectivityManager connectivity = (ConnectivityManager) TestData.app().getSystemService(ConnectivityManager.class);
        // With no active network, loading the same URL ends without a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        waitUntilLoaded(openGallery(url));
        assertNull(ShadowToast.getLatestToast());

        // an answer without a gallery
        answer(200, "{\"title\":\"Kremlin\"}");
        photos = openGallery(url);
        waitUntilLoaded(photos);
        // A JSON answer without a "gallery" key gives an empty pager and an empty counter.
        assertEquals(0, ((ViewPager) photos.findViewById(R.id.gallery_activity_pager)).getChildCount());
        assertEquals("", ((TextView) photos.findViewById(R.id.gallery_activity_text)).getText().toString());
    }

    /** The progress bar, shown from the start of the load, hides once the answer is handled. */
    private static void waitUntilLoaded(PhotosActivity photos) throws InterruptedException {
        final View progress = photos.findViewById(R.id.gallery_activity_pb);
        // The wait ends once the progress bar reaches `GONE`, whether the load worked or failed.
        MapScreen.waitFor(() -> progress.getVisibility() == View.GONE);
    }
}
