/*
 * Shows a swipeable photo gallery loaded from a JSON address passed as the "url" extra.
 * loadGallery starts a JsonFetchTask and displays a progress bar. On success, handleResponse
 * parses the "gallery" array into PicPoi objects, then sets the "n/total" counter and builds the
 * ViewPager. Each page is a PicFragment that receives the picture URL, author, license and link as
 * arguments. The static currentPage is shared between the page listener, the counter and
 * setupPager, and is reset only on a fresh start.
 */
package com.beldario.appid413.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.beldario.appid413.R;
import com.beldario.appid413.views.FragmentStatePager;
import com.beldario.appid413.fragment.PicFragment;
import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.maps.JsonFetchTask;
import com.beldario.appid413.objects.PicPoi;

public class PhotosActivity extends AppCompatActivity {

    /**
     * Static, so the selected page survives the screen being recreated; a newly opened gallery
     * starts on its first page.
     */
    private static int currentPage = 0;
    private TextView counterText;
    private ProgressBar progressBar;

    /**
     * Null until parseGallery succeeds. The adapter and the counter both read its length, so they
     * may only run after parsing.
     */
    PicPoi[] pics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        // Records that the gallery was opened, with an empty parameter bundle.
        new FirebaseUtil().logEvent("photo_activity", new Bundle());

        setSupportActionBar((Toolbar) findViewById(R.id.gallery_activity_toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        // A fresh launch starts at page 0. A recreated activity keeps the static page index so the
        // pager can return to it.
        if (savedInstanceState == null) {
            currentPage = 0;
        }
        String url = getIntent().getStringExtra("url");

        counterText = findViewById(R.id.gallery_activity_text);
        progressBar = findViewById(R.id.gallery_activity_pb);

        loadGallery(url);
    }

    /**
     * Builds fragments on demand from pics by position. The four bundle keys must match what
     * PicFragment reads.
     */
    private class PhotoPagerAdapter extends FragmentStatePager {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createItem(int position) {
            Bundle bundle = new Bundle();

            // The position runs from 0 to pics.length - 1, bounded by getCount.
            String pic_url = pics[position].getPicture_url();
            String owner = pics[position].getAuthor();
            String license = pics[position].getPictureLicense();
            String original = pics[position].getPicLink();

            bundle.putString("pic_url", pic_url);
            bundle.putString("owner", owner);
            bundle.putString("license", license);
            bundle.putString("original", original);

            PicFragment f = new PicFragment();
            f.setArguments(bundle);

            return f;
        }

        public int getCount() {
            return pics.length;
        }
    }

    /**
     * Listens for page changes so currentPage and the counter follow the user's swipes. It then
     * jumps to the stored page, which restores the position after recreation.
     */
    private void setupPager() {
        ViewPager viewPager = findViewById(R.id.gallery_activity_pager);
        viewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateCounter(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(currentPage);
    }

    private void updateCounter(int position) {
        // Converts the 0-based position to 1-based. For example, position 0 of 5 pictures shows
        // "1/5".
        String counter = (position + 1) + "/" + pics.length;
        counterText.setText(counter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The steps must run in this order: parse, then counter, then pager. A missing or non-array
     * "gallery" leaves pics null, so updateCounter throws. The exception is only logged, and no
     * pager is built.
     */
    private void handleResponse(JsonElement response) {
        JsonObject json = response.getAsJsonObject();
        JsonElement gallery = json.get("gallery");

        try {
            parseGallery(gallery);
            updateCounter(currentPage);
            setupPager();
        } catch (Exception e) {
            Log.d("PhotosActivity", "Exception = " + e.getMessage());
        }
    }

    private void parseGallery(JsonElement gallery) {
        if (gallery != null && gallery.isJsonArray()) {
            Gson gson = new Gson();
            // Gson maps each array element to a PicPoi by field name.
            pics = gson.fromJson(gallery, PicPoi[].class);
        }
    }

    private void showNetworkError() {
        // The toast appears only while a connection exists. An offline failure just hides the
        // progress bar.
        boolean isItNetwork = new Helper(this).isInternetAvailable();
        if (isItNetwork)
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
    }

    private void loadGallery(String url) {
        // A null or empty URL starts no request and leaves the gallery empty.
        if (url != null && !url.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);

            JsonFetchTask task = new JsonFetchTask() {
                @Override
                public void onSuccess(JsonElement response) {
                    Log.d("PhotosActivity", "onSuccess");
                    // The progress bar is hidden after the response has been handled, whether or
                    // not parsing succeeded.
                    handleResponse(response);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure() {
                    Log.d("PhotosActivity", "onError");
                    showNetworkError();
                    progressBar.setVisibility(View.GONE);
                }
            };
            task.execute(url);
        }
    }
}
