/*
 * Lays out and drives the on-screen controls of a map screen held in an ActivityViewHolder. It
 * offsets views below the status bar, the toolbar and an optional promo strip, styles the floating
 * buttons, toggles their visibility, and adds or removes catalog and purchase fragments in the map
 * frame container. setUpLayout is meant to run once after the views exist, and it derives every
 * top margin from getStatusBarHeight, getPromoOffset and the toolbar height. The fragment helpers
 * find fragments by the tags "catalog_fragment" and "pro_fragment", so adding and finding stay
 * consistent only while those tags match. Dialogs and the banner ad are built on demand from the
 * same activity.
 */
package com.beldario.appid413.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.appid413.R;
import com.beldario.appid413.ads.PromoHelper;
import com.beldario.appid413.fragment.CatalogFragment;
import com.beldario.appid413.fragment.ProFragment;
import com.beldario.appid413.helper.AdmobUtil;
import com.beldario.appid413.helper.DimenUtil;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.holder.ActivityViewHolder;
import com.beldario.appid413.preferences.SettingsActivity;

public class MapViewController{

    private AppCompatActivity activity;
    private ActivityViewHolder views;
    /**
     * Set by showTopCircles and hideTopCircles from their argument, not from the buttons' actual
     * visibility.
     */
    private boolean topCirclesShown = false;
    /**
     * Primary colour passed to the constructor, used for the premium status bar strip and the
     * directions button's pressed background.
     */
    private int backgroundColor = 0;


    public MapViewController(AppCompatActivity activity, ActivityViewHolder views, int appColorPrimary) {
        this.views = views;
        this.backgroundColor = appColorPrimary;
        this.activity = activity;
    }


    /**
     * Not safe to repeat: applyStatusBarMargin adds to topOffsetView's existing top margin, so a
     * second call pushes that view down by the status bar height again, and setStatusBarSpacer
     * adds another spacer view each time.
     */
    public void setUpLayout(){
        setStatusBarSpacer();
        setupLocationButton();
        setupAddButton();
        setupRemoveButton();
        setupCompassButton();
        setupThreeDButton();
        setupDirectionsButton();
        applyStatusBarMargin();
        setFirstTopCirclesMargin();
        setSecondTopCirclesMargin();
        setToolbarOffsetViewMargin();
        setAdContainerTopMargin();
        setStatusBarOffsetViewMargin();
        setSecondToolbarOffsetViewMargin();
        setThirdToolbarOffsetViewMargin();
        setMapFrameContainerMargin();

    }

    public void addBannerAd() {

        // The ad unit id comes from Prefs and the request from AdmobUtil. The banner spans the
        // container's full width at its own content height and is loaded right after it is added.
        AdView adView = new AdView(activity);
        adView.setAdUnitId(Prefs.getAdmobBanner());
        adView.setAdSize(AdSize.BANNER);

        CoordinatorLayout.LayoutParams l = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
        );
        views.adContainer.addView(adView,l);

        AdRequest request = AdmobUtil.getRequest();
        adView.loadAd(request);

    }

    /**
     * Places the view below the status bar, the promo strip and one toolbar height. For example, a
     * 24 px status bar, a 150 px promo strip and a 168 px toolbar give a top margin of 342.
     */
    private void setThirdToolbarOffsetViewMargin() {
        ((CoordinatorLayout.LayoutParams)views.thirdToolbarOffsetView.getLayoutParams()).topMargin = getStatusBarHeight() + getPromoOffset() + DimenUtil.getToolbarHeightPx(activity);
    }
    /**
     * Fragments added to map_frame_container therefore sit below the same stack of offsets as the
     * toolbar offset views.
     */
    private void setMapFrameContainerMargin() {
        ((CoordinatorLayout.LayoutParams)views.mapFrameContainer.getLayoutParams()).topMargin = getStatusBarHeight() + getPromoOffset() + DimenUtil.getToolbarHeightPx(activity);
    }
    private void setSecondToolbarOffsetViewMargin() {
        ((CoordinatorLayout.LayoutParams)views.secondToolbarOffsetView.getLayoutParams()).topMargin = getStatusBarHeight() + getPromoOffset() + DimenUtil.getToolbarHeightPx(activity);
    }
    /**
     * Positions the toolbar itself just below the status bar and the promo strip, without adding a
     * toolbar height.
     */
    private void setStatusBarOffsetViewMargin() {
        ((CoordinatorLayout.LayoutParams)views.toolbar.getLayoutParams()).topMargin = getStatusBarHeight() + getPromoOffset();
    }

    /**
     * Uses only the status bar height, with no promo offset, so the ad container starts directly
     * under the status bar.
     */
    private void setAdContainerTopMargin() {
        ((CoordinatorLayout.LayoutParams)views.adContainer.getLayoutParams()).topMargin = getStatusBarHeight();
    }


    /**
     * Moves the content view down by the status bar height plus the promo height, and fills the
     * status bar area with a spacer view exactly one status bar tall.
     */
    private void setStatusBarSpacer(){
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)views.contentView.getLayoutParams();
        int statusBarHeight = getStatusBarHeight();
        params.setMargins(0, statusBarHeight + getPromoOffset(), 0, 0);
        View view = new View(activity);

        // Premium users get the primary colour behind the status bar; everyone else gets black.
        if (Prefs.isPremium()){
            view.setBackgroundColor(backgroundColor);
        }else{
            view.setBackgroundColor(Color.BLACK);
        }


        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                statusBarHeight
        );
        views.statusBarContainer.addView(view, lp);
    }

    private void setFirstTopCirclesMargin() {
        CoordinatorLayout.LayoutParams l = (CoordinatorLayout.LayoutParams)views.firstTopCircles.getLayoutParams();
        // getDimension returns pixels as a float, which the int cast truncates before the promo
        // offset is added.
        l.topMargin = (int)activity.getResources().getDimension(R.dimen.top_circles_margin) + getPromoOffset();
    }

    private void setSecondTopCirclesMargin() {
        CoordinatorLayout.LayoutParams l = (CoordinatorLayout.LayoutParams)views.secondTopCircles.getLayoutParams();
        l.topMargin = (int)activity.getResources().getDimension(R.dimen.top_circles_margin) + getPromoOffset();
    }

    private void setToolbarOffsetViewMargin() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) views.toolbarOffsetView.getLayoutParams();
        params.topMargin = getPromoOffset() + DimenUtil.getToolbarHeightPx(activity) + getStatusBarHeight();
        // Only this setter and applyStatusBarMargin reassign their params; the other margin
        // setters change the params in place.
        views.toolbarOffsetView.setLayoutParams(params);
    }


    /**
     * Returns the promo strip height in pixels, which is 50 dp rounded, when PromoHelper reports a
     * promo for this activity, and 0 otherwise. Every margin that includes this value moves down
     * together. A new PromoHelper is created on each call, and setUpLayout makes many calls.
     */
    private int getPromoOffset() {
        boolean isPromoAvailable = new PromoHelper().isPromoAvailable(activity);
        activity.getResources().getBoolean(R.bool.isTablet);
        if (!isPromoAvailable){
            return 0;
        }
        return DimenUtil.roundedDpToPx(50.0f);
    }


    public void setCompassRotation(float r) {
        // Animates to the absolute angle r in degrees rather than rotating by r, so repeated calls
        // with the same value leave the button where it is.
        views.compassButton.animate().rotation(r);
    }

    private void applyStatusBarMargin() {
        // topOffsetView may be absent from the layout, so it is null-checked here and in the show
        // and hide helpers.
        if (views.topOffsetView != null) {
            int statusBarHeight = getStatusBarHeight();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) views.topOffsetView.getLayoutParams();
            // Adds to the current top margin rather than replacing it, keeping whatever margin the
            // layout already gave the view.
            params.setMargins(0, params.topMargin + statusBarHeight, 0, 0);
            views.topOffsetView.setLayoutParams(params);
        }
    }

    public boolean isPortrait() {
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);


    }

    public void showRoutingOutdatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.routing_map_outdated));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog can't be cancelled and OK is its only button, so dismissing it always
                // opens settings for a result with request code 242, which the activity's result
                // handling must match.
                activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 242);
            }
        });
        builder.show();
    }

    public void showMessageDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton(activity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            // The empty listener means the button only dismisses the dialog.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. If it isn't found, the id
        // is 0 and the height stays 0, so every offset falls back to just the toolbar and promo
        // heights.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public void hideTopCircles(boolean topCircles) {
        // Stores the caller's flag as given, then hides the 3D and compass buttons.
        topCirclesShown = topCircles;
        hideThreeDButton();
        hideCompassButton();
    }

    private void setupLocationButton()
    {
        views.myLocationButton.setPressedBackground(Color.WHITE);
        views.myLocationButton.setImageResource(R.drawable.ic_my_location_black_24dp);
    }

    public void showTopOffsetView() {
        if (views.topOffsetView != null){
            views.topOffsetView.setVisibility(View.VISIBLE);
        }
    }

    public void hideTopOffsetView() {
        if (views.topOffsetView != null){
            views.topOffsetView.setVisibility(View.GONE);
        }
    }

    public void hideAddRemoveButtons() {
        views.addButton.setVisibility(View.GONE);
        views.removeButton.setVisibility(View.GONE);
    }

    public void hideLocationDirectionsButtons() {
        views.myLocationButton.setVisibility(View.GONE);
        views.directionsButton.setVisibility(View.GONE);
    }

    public void setupDirectionsButton(){

        views.directionsButton.setImageResource(R.drawable.ic_directions_white_24dp);
        // The other buttons get a white pressed background; this one uses the primary colour.
        views.directionsButton.setPressedBackground(backgroundColor);

    }

    private void hideThreeDButton() {
        views.threeDButton.setVisibility(View.GONE);
    }

    public void setThreeDIcon(int resId){
        views.threeDButton.setImageResource(resId);
    }

    private void setupThreeDButton(){
        views.threeDButton.setPressedBackground(Color.WHITE);
        setThreeDIcon(R.drawable.ic_3d);
    }

    private void hideCompassButton()
    {
        this.views.compassButton.setVisibility(View.GONE);
    }

    private void setupCompassButton()
    {
        views.compassButton.setPressedBackground(Color.WHITE);
        views.compassButton.setImageResource(R.drawable.ic_compass);
    }

    private void setupRemoveButton()
    {
        views.removeButton.setPressedBackground(Color.WHITE);
        views.removeButton.setImageResource(R.drawable.ic_remove_black_24dp);
    }

    private void setupAddButton()
    {
        views.addButton.setPressedBackground(Color.WHITE);
        views.addButton.setImageResource(R.drawable.ic_add_black_24dp);
    }


    /**
     * Adds nothing: it only reconfigures a catalog fragment already registered under the catalog
     * tag, switching it to directions mode with routeFrom choosing the route end. If no such
     * fragment exists, it does nothing.
     */
    public void showCatalogFragment(boolean routeFrom) {

        CatalogFragment catalogFragment = findCatalogFragment();

        if (catalogFragment != null){
            catalogFragment.setDirectionsMode(true);
            catalogFragment.setRouteFrom(routeFrom);
        }
    }

    public void removeCatalogFragment() {

        if (findCatalogFragment() != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // commit throws if it runs after the activity has saved its state, whereas the add
            // path uses commitAllowingStateLoss.
            ft.remove(findCatalogFragment());
            ft.commit();
        }

    }

    /**
     * Reuses the tagged catalog fragment if one exists and sets its directions mode either way. It
     * adds the fragment to the map frame on the back stack only if it isn't added yet, so pressing
     * back removes it.
     */
    public void addCatalogFragment(boolean directionsMode) {

        CatalogFragment catalogFragment = findCatalogFragment();

        if (catalogFragment == null){

            catalogFragment = CatalogFragment.newInstance();

        }

        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(m);
        catalogFragment.setDirectionsMode(directionsMode);

        if (!catalogFragment.isAdded()){
            FragmentTransaction ft1 = activity.getSupportFragmentManager().beginTransaction();
            ft1.add(R.id.map_frame_container, catalogFragment, "catalog_fragment");
            ft1.addToBackStack(null);
            // Allowing state loss means an add made after the activity saved its state doesn't
            // throw.
            ft1.commitAllowingStateLoss();
        }

    }

    /**
     * Returns null when nothing carries the tag; a fragment of another type under this tag would
     * fail the cast.
     */
    private CatalogFragment findCatalogFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment");
        if (fragment == null){
            return null;
        }else{
            return (CatalogFragment) fragment;
        }
    }


    /**
     * type is passed to the ProFragment factory and also stored under "position" in the fragment's
     * arguments. An existing fragment is reused, and if it isn't attached it gets the new position
     * written before it is added.
     */
    public void addBuyFragment(int type) {

        LogUtils.debug("MainView","addBuyFragment");
        ProFragment proFragment = findProFragment();

        if (proFragment == null){

            proFragment = ProFragment.newInstance(type);

        }

        if (!proFragment.isAdded()){
            LogUtils.debug("MainView","position: " + type);
            proFragment.getArguments().putInt("position", type);
            FragmentTransaction ft1 = activity.getSupportFragmentManager().beginTransaction();
            // The same slide-in and slide-out pair is used for enter, exit and both back-stack pop
            // animations.
            ft1.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            ft1.add(R.id.map_frame_container, proFragment, "pro_fragment");
            ft1.addToBackStack(null);
            ft1.commitAllowingStateLoss();
        }

    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus, a fresh view that is not attached to any window is used, so
        // getWindowToken is still called on a non-null view.
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void removeBuyFragment() {

        LogUtils.debug("MainView","removeBuyFragment 1");
        // Looks the fragment up twice, once to test and once to remove it; if it is missing, a
        // long error toast is shown instead.
        if (findProFragment() != null) {
            LogUtils.debug("MainView","removeBuyFragment 2");
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            ft.remove(findProFragment());
            ft.commit();
        }else{
            Toast.makeText(activity, "Error. Pro fragment is null.", Toast.LENGTH_LONG).show();
        }
    }

    private ProFragment findProFragment(){
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("pro_fragment");
        if (fragment == null){
            return null;
        }else{
            return (ProFragment) fragment;
        }
    }

    public void showAllControls() {
        // Passes false, so topCirclesShown ends up false even though the 3D and compass buttons
        // become visible.
        showTopCircles(false);
        showLocationDirectionsButtons();
        showAddRemoveButtons();
    }

    public void hideAllControls() {
        hideTopCircles(false);
        hideAddRemoveButtons();
        hideLocationDirectionsButtons();
    }

    /**
     * Stores the flag, then shows the 3D and compass buttons; each is null-checked before its
     * visibility is set.
     */
    public void showTopCircles(boolean topCircles){
        LogUtils.debug("MainView","showTopCircles");
        topCirclesShown = topCircles;
        showThreeDButton();
        showCompassButton();
    }

    public void showAddRemoveButtons() {
        views.addButton.setVisibility(View.VISIBLE);
        views.removeButton.setVisibility(View.VISIBLE);
    }

    public void showLocationDirectionsButtons() {
        views.myLocationButton.setVisibility(View.VISIBLE);
        views.directionsButton.setVisibility(View.VISIBLE);
    }

    private void showThreeDButton() {
        if (views.threeDButton != null){
            views.threeDButton.setVisibility(View.VISIBLE);
        }
    }

    private void showCompassButton() {
        if (views.compassButton != null){
            views.compassButton.setVisibility(View.VISIBLE);
        }
    }
}
