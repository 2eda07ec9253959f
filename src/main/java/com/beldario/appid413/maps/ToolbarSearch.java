/*
 * Controls a search bar that takes the place of the toolbar's search action over the map.
 * toggleSearch(true) hides the top map circles, locks the navigation drawer, hides the search menu
 * item, shows the bar and opens the keyboard. toggleSearch(false) undoes each of those steps,
 * clears the results and the input, and notifies the host. The host context must implement
 * ControlCallbacks, which receives every search event. setMenu should run before toggling;
 * otherwise the menu item keeps its current visibility.
 */
package com.beldario.appid413.maps;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.ControlCallbacks;
import com.beldario.appid413.views.MapViewController;

import java.lang.reflect.Field;

public class ToolbarSearch {

    private Context context;
    private LinearLayout searchBar;
    private EditText searchInput;
    private ImageView clearButton;
    private TextView noResultsView;
    private ProgressBar progressBar;
    private ListView resultsList;
    private Menu menu;
    private Toolbar toolbar;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private MapViewController mapController;
    /**
     * True while the bar is closed, meaning search may be opened; toggleSearch flips it.
     */
    protected boolean searchEnabled = true;
    private ControlCallbacks listener;
    /**
     * When set, clearing the input leaves the host's loading state unchanged.
     */
    private boolean keepSearchOpen = false;

    public ToolbarSearch(Context context, Toolbar toolbar, LinearLayout searchBar, EditText searchInput,
                         ImageView clearButton, ProgressBar progressBar,
                         DrawerLayout drawerLayout, android.support.v7.app.ActionBarDrawerToggle drawerToggle, ListView resultsList,
                         TextView noResultsView, MapViewController mapController) {
        this.context = context;
        this.toolbar = toolbar;
        this.searchBar = searchBar;
        this.searchInput = searchInput;
        this.clearButton = clearButton;
        this.progressBar = progressBar;
        this.drawerToggle = drawerToggle;
        this.drawerLayout = drawerLayout;
        this.resultsList = resultsList;
        this.noResultsView = noResultsView;
        this.mapController = mapController;
        // Construction fails with a ClassCastException unless the context implements
        // ControlCallbacks.
        try {
            listener = (ControlCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnToolbarSearch");
        }
        setupViews();
    }

    public void setProgressVisibility(int visible) {
        progressBar.setVisibility(visible);
    }

    /**
     * Joins three string resources with commas into the hint, lower-casing the last two. It then
     * wires the clear button, and the bar starts hidden.
     */
    protected void setupViews() {
        String hint = context.getResources().getString(R.string.address) + ", "
                + context.getResources().getString(R.string.category).toLowerCase() + ", "
                + context.getResources().getString(R.string.name).toLowerCase();
        searchInput.setHint(hint);
        // Set a custom cursor drawable through the hidden TextView field
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchInput, R.drawable.cursor);
        } catch (Exception ignored) {
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noResultsView.setVisibility(View.GONE);
                listener.onSearchCleared();
                if (!keepSearchOpen) {
                    listener.setLoading(false);
                }
                searchInput.setText("");
            }
        });

        searchBar.setVisibility(View.GONE);
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setMenu(Menu menu) {
        Log.d("ToolbarSearch", "menu.size() 2: " + menu.size());
        this.menu = menu;
    }

    public void setKeepSearchOpen(boolean keepSearchOpen) {
        this.keepSearchOpen = keepSearchOpen;
    }

    public void toggleSearch(boolean openSearch) {
        if (openSearch) {
            // Open search view
            mapController.hideTopCircles(true);
            searchEnabled = false;

            // Locking the drawer closed keeps it from opening while the search bar is in use.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (menu != null) {
                Log.d("ToolbarSearch", "menu.size() 3: " + menu.size());
                MenuItem menuItem = menu.findItem(R.id.action_bar_search);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }

            searchBar.setVisibility(View.VISIBLE);
            listener.hideInfoWindow();
            searchInput.requestFocus();

            // Simulate a tap on the input so the keyboard opens
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);
        } else {
            Log.d("ToolbarSearch", "Close search view");
            listener.showMessage("displaySearchView");
            listener.removeCatalogFragment();

            mapController.showTopCircles(false);
            searchEnabled = true;

            // Removing the adapter and hiding the list drops old results, so the bar starts empty
            // when it is opened again.
            resultsList.setAdapter(null);
            resultsList.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            searchInput.setText("");

            searchBar.setVisibility(View.GONE);

            if (menu != null) {
                MenuItem menuItem = menu.findItem(R.id.action_bar_search);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
            }

            listener.setControlsVisible(true);
            listener.onSearchClosed();
            // The keyboard is hidden last, after the host has been told that search closed.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }
}
