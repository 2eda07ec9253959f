/*
 * Adds route planning and turn-by-turn guidance to the map screen. It keeps a start and an end
 * Direction, saves them in preferences under keys suffixed with appId, and brings them back from
 * preferences or from the saved instance state. checkAndGenerateRoute checks both points and calls
 * generateRoute, which loads a GraphHopper graph from the offline map folder, polls on a plain
 * thread for up to about seven seconds, and then runs the routing request in an AsyncTask. A
 * successful response is drawn as a PathLayer, its distance is added to totalDistance, and either
 * the distance label or the NavigatorFragment is shown. The graph is closed after each
 * calculation, while GPS and network fixes feed currentLocation, the navigator and the off-route
 * check.
 */
package com.beldario.appid413.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.routing.Path;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.MapCallbacks;
import com.beldario.appid413.callbacks.NavigationListener;
import com.beldario.appid413.billing.OfflineMapAccess;
import com.beldario.appid413.fragment.GetDirectionFragment;
import com.beldario.appid413.fragment.NavigatorFragment;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.helper.V4Helper;
import com.beldario.appid413.map_module.FavoriteListActivity;
import com.beldario.appid413.map_module.GHAsyncTask;
import com.beldario.appid413.map_module.MapHelper;
import com.beldario.appid413.maps.MapOverlayController;
import com.beldario.appid413.maps.ToolbarSearch;
import com.beldario.appid413.objects.Direction;
import com.beldario.appid413.objects.MyGeoPoint;
import com.beldario.appid413.objects.MyInstructionList;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

/**
 * Abstract base that is its own LocationListener and TextToSpeech listener, and the MapCallbacks
 * and NavigationListener that the fragments call back into. The two Directions, pathLayer,
 * responses, totalDistance and graphHopper are read and written from the UI thread, from a polling
 * thread and from AsyncTask background threads.
 */
public abstract class BaseDirectionsActivity extends UserRecordActivity implements LocationListener, TextToSpeech.OnInitListener, MapCallbacks, NavigationListener {

    public final int requestCode                = 5444;

    final String logTag                         = "DirectionsActivity";
    public final String editableType            = "Editable";

    /**
     * Obtained in onCreate and used by startLocationTracking and onPause. The activity lifecycle
     * runs onCreate before onResume, so it is set before tracking starts.
     */
    private LocationManager locationManager;

    protected MapOverlayController mapOverlayController;

    protected ToolbarSearch toolbarSearch;

    //fragment
    private GetDirectionFragment directionsFragment;
    /**
     * Set when turn-by-turn opens the navigator and restored from saved state. deleteRoute sets it
     * back to null on the UI thread, so getInstructions can return null.
     */
    protected MyInstructionList instructionList;

    protected Menu menu;
    protected ImageView deleteIcon;

    /**
     * Created in onCreate with this activity as its init listener, and shut down in onDestroy.
     */
    private TextToSpeech textToSpeech;

    /**
     * Created by loadGraph on a background thread. clearHopper closes it and sets it to null after
     * every route calculation.
     */
    private GraphHopper graphHopper;

    /**
     * True from the start of a background load until onGraphLoaded finishes, whether the load
     * succeeded or the retries ran out. isHopperReady treats it as not ready while it is true.
     */
    private boolean hopperLoading;
    protected LinearLayout routingInfo;
    private TextView routeSizeView;
    private ProgressBar loader;

    private SparseArray<HashMap<String, String>> sparseStore = new SparseArray<>();
    /**
     * Both are created in onCreate before super.onCreate runs, and later code writes to them
     * without a null check. checkAndGenerateRoute treats a latitude or longitude of exactly 0 as a
     * point that has not been set.
     */
    private Direction startDirection = null;
    private Direction endDirection = null;
    /**
     * Set true when the direction fragment opens or the route info is shown. deleteRoute sets it
     * back to false.
     */
    protected boolean routeShown = false;
    /**
     * Kilometres, summed over every response added since the last deleteRoute. Each route starts
     * with deleteRoute(false), so in practice it holds one route's length.
     */
    private double totalDistance = 0.0;
    /**
     * Holds each successful GHResponse. showRouteInfo treats a non-empty list as a sign that a
     * route exists, and deleteRoute empties it.
     */
    private ArrayList<GHResponse> responses = new ArrayList<>();
    /**
     * Points to the layer drawn most recently. Its points are what onSaveInstanceState saves, what
     * isOffRoute scans and what onLocationChanged checks before it updates the navigator.
     */
    private PathLayer pathLayer = null;

    private boolean turnEnabled = false;
    /**
     * Fixes whose accuracy radius is this many metres or more are ignored by onLocationChanged.
     */
    private final int minAccuracyMeters = 40;

    OfflineMapAccess routeValidator;

    /**
     * Set only by onInit on success and never reset. speak logs and returns while it is false.
     */
    private boolean ttsReady = false;

    /**
     * The end point of the last prepared route, after it has been moved into the map if needed.
     * centerMapOnRoute reads it and treats 0 as unset.
     */
    private double mapCenterLat;
    private double mapCenterLng;

    public BaseDirectionsActivity() {
    }

// show route info if a route was calculated.
    public void showRouteInfo() {
        // Does nothing until at least one successful response is in responses.
        if (responses != null && responses.size()>0) {
            showToolbar();
            hideRouteLoader();
            routeShown = true;
            showRoutingInfo();
            logAction("showRouteInfo");
        }
    }

    protected void showRoutingInfo() {
        routingInfo.setVisibility(View.VISIBLE);
        deleteIcon.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Uses the same routingInfo panel as showRoutingInfo in its other state: here the spinner
     * shows and the delete icon is hidden, while showRoutingInfo does the reverse.
     */
    protected void showRoutingLoader() {
        deleteIcon.setVisibility(View.GONE);
        routingInfo.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
    }

// set up views and routing objects, restore saved route.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so they already exist while it runs. The restore code
        // below replaces them if the saved state holds Directions.
        startDirection = new Direction();
        endDirection = new Direction();
        super.onCreate(savedInstanceState);

        viewHolder.directionsButton.setOnClickListener(new CircleClickListener());

        // speak stays silent until onInit reports success for this engine.
        textToSpeech = new TextToSpeech(this, this);

        turnEnabled = Prefs.isTurnEnabled();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        deleteIcon = (ImageView) findViewById(R.id.map_routing_delete_icon);
        loader = (ProgressBar) findViewById(R.id.map_routing_loader);
        routingInfo = (LinearLayout) findViewById(R.id.map_routing_info);
        // A tap on the panel shows the route details and then deletes the route with fullReset.
        // When routeActive is set, that also clears the title, the summary, the route items and
        // the overlay.
        routingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRouteDetails();
                deleteRoute(true);
            }
        });
        routeSizeView = (TextView) findViewById(R.id.map_routing_size);

        setSupportActionBar(viewHolder.toolbar);
        setupToolbar();
        setupActionBarIcon();
        // A single fragment instance is used for the life of the activity. The name setters write
        // into it even while it is not added.
        directionsFragment = new GetDirectionFragment();
        routeValidator = new OfflineMapAccess();

        // Directions are restored before the route so the name setters fill the fragment fields.
        // setEndDirectionName falls back to rounded coordinates for an empty name, while
        // setStartDirectionName leaves the field as it is.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("startDirection") != null) {
                startDirection = (Direction) savedInstanceState.getSerializable("startDirection");
                setStartDirectionName(startDirection.getName());
            }

            if (savedInstanceState.getSerializable("endDirection") != null) {
                endDirection = (Direction) savedInstanceState.getSerializable("endDirection");
                setEndDirectionName(endDirection.getName());
            }
            Log.d("savedInstanceState", "startDirection = " + startDirection);
            Log.d("savedInstanceState", "endDirection = " + endDirection);
            Serializable savedRoute = savedInstanceState.getSerializable("route_points");
            // Passes false to drawRoute so the restored route is drawn without moving the map.
            if (savedRoute != null && savedRoute instanceof ArrayList<?>) {
                ArrayList<MyGeoPoint> route = (ArrayList<MyGeoPoint>) savedRoute;
                hideRouteLoader();
                showRoutingInfo();

                // total_distance is saved only together with route_points, so it is read only in
                // this branch.
                totalDistance = savedInstanceState.getDouble("total_distance");
                showRouteDistance(totalDistance);
                Log.d("Test", "drawRoute");
                drawRoute(route, false);
            }
            // Restores the turn instructions so getInstructions has them again after the activity
            // is recreated.
            Serializable savedInstructions = savedInstanceState.getSerializable("instructionList");
            if (savedInstructions != null && savedInstructions instanceof MyInstructionList) {
                instructionList = (MyInstructionList) savedInstructions;
            }
        }
        mapController.setupDirectionsButton();
    }

// show or hide search icon.
    public void setSearchVisible(boolean visible) {
        // menu is null until it has been assigned, and in that case the call does nothing.
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_bar_search);
            if (menuItem!=null) {
                menuItem.setVisible(visible);
            }
        }
    }

// delete the current route and reset route views.
    @Override
    public void deleteRoute(final boolean fullReset) {
        // Route data is cleared on the calling thread and views are reset on the UI thread,
        // because onRouteReady calls this from the polling thread. fullReset has an effect only
        // while routeActive is true.
        Log.d("GetDirectionsActivity", "deleteRoute");
        sendEvent("map", "vector", "delete route");
        routeShown = false;
        totalDistance = 0;
        // clearPath empties the layer but leaves pathLayer pointing at it, so later checks on
        // pathLayer.getPoints().size() see an empty route.
        if (pathLayer !=null) {
            pathLayer.clearPath();
        }
        responses.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRouteDetails();
                instructionList = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (routeActive && fullReset) {
                    setupActionBarIcon();
                    setRouteTitle("");
                    resetSummary();
                    routeItems.clear();
                    resetRouteState();
                    clearRouteOverlay();
                    routeActive = false;
                    setSearchVisible(true);
                }
                logAction("deleteRoute");
                map.updateMap(true);
            }
        });
    }

// swap start and end points.
    @Override
    public void swapDirections() {
        // The whole Direction objects are swapped, so the isMyPosition flag and the coordinates
        // move with each one. Only the names are pushed to the fragment.
        Direction tempDirection = startDirection;
        startDirection = endDirection;
        setStartDirectionName(startDirection.getName());
        // The swapped points are saved under the per-map keys so restoreStartDirection and
        // restoreEndDirection restore them in the new order.
        preferences.saveSerializable("from_direction_saved" + appId, startDirection);

        endDirection = tempDirection;
        setEndDirectionName(endDirection.getName());
        preferences.saveSerializable("to_direction_saved" + appId, endDirection);
    }

// if navigator opened, return true.
    private boolean isNavigatorOpen() {
        // The navigator is found only by this tag, the same tag openNavigatorFragment uses when it
        // adds the fragment.
        return getSupportFragmentManager().findFragmentByTag("navigator_fragment") != null;
    }

// open navigator fragment.
    public void openNavigatorFragment(double size) {
        LogUtils.debug("GetDirectionsActivity", "openNavigatorFragment");
        // Pops the top back-stack entry, which is where the direction fragment sits when it is
        // open, before the navigator is pushed.
        closeDirectionFragment();
        if (isNavigatorOpen() == false) {
            LogUtils.debug("GetDirectionsActivity", "add NavigatorFragment");
            NavigatorFragment navigatorFragment = NavigatorFragment.newInstance(size, mainColor, mapController.getStatusBarHeight());
            if (isRouteVisible() == true) {
                hideRouteFragment();
            }
            mapController.hideTopCircles(true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, navigatorFragment, "navigator_fragment");
            ft.addToBackStack(null);
            // commitAllowingStateLoss lets the commit go through after onSaveInstanceState. The
            // cost is that the transaction may be lost if the state is later restored.
            ft.commitAllowingStateLoss();
        } else {
            // Reached when a navigator with this tag is already present, so a second one is never
            // added.
            Toast.makeText(BaseDirectionsActivity.this, "Error to open navigation", Toast.LENGTH_SHORT).show();
        }
    }

// open general route module.
    @Override
    public void openDirectionFragment(boolean loadHistory) {
        // Nothing opens when the fragment is already added or when checkPremiumAccess returns
        // false.
        Log.d("GetDirectionsActivity", "openDirectionFragment 1");
        firebaseUtil.logEvent("openDirectionFragment", new Bundle());
        final String msg = getString(R.string.buy_premium_to_trace_route_offline);

        if (directionsFragment.isAdded() == false) {

            if (checkPremiumAccess(msg, 1) == true) {
                Log.d("GetDirectionsActivity", "openDirectionFragment 2");

                if (isRouteVisible() == true) {
                    hideRouteFragment();
                }

                showAdIfReady();
                mapController.hideTopCircles(true);
                // The circle button passes true here, while the favourites result in
                // onActivityResult passes false.
                directionsFragment.setLoadHistory(loadHistory);
                routeShown = true;
                directionsFragment.setDrawerColor(mainColor);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.map_frame_container, directionsFragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        }
    }

// check if map files are valid.
    @Override
    public boolean hasValidMapFiles() {
        return (mapFileChecker.checkIsMapFilesValid());
    }

    /**
     * Building the BigDecimal from Double.toString rounds the decimal text of the double. For
     * example, 48.85665 at scale 4 with HALF_UP gives 48.8567, and the result is narrowed to
     * float.
     */
    private float roundToScale(double value, int scale) {
        BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    // restore saved "from" direction
    @Override
    public void restoreStartDirection() {
        // A start saved as "my position" is looked up again through useMyLocation(true). If the
        // location is not ready, the loaded coordinates and name stay as they are. Otherwise only
        // the stored name is pushed to the fragment.
        final Object fromObject = preferences.loadSerializable("from_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "fromObject: " + fromObject);
        if (fromObject == null) return;
        startDirection = (Direction) fromObject;
        if (startDirection.isMyPosition()) {
            useMyLocation(true);
        } else {
            setStartDirectionName(startDirection.getName());
        }
    }

    private void setStartDirectionName(String name) {
        // An empty or null name changes neither the Direction nor the fragment.
        if (name == null || name.equals("")) return;
        startDirection.setName(name);
        directionsFragment.setInitialFrom(name);
        directionsFragment.setFromText(name);
    }

    private void setEndDirectionName(String name) {
        if (name == null || name.equals("")) {
            // An end point without a name is shown by its coordinates, for example 48.85661,
            // 2.35222 becomes "48.8566, 2.3522". This label goes only to the fragment, and the
            // Direction's name stays as it was.
            name = String.format("%s, %s", roundToScale(endDirection.getLatitude(), 4), roundToScale(endDirection.getLongitude(), 4));
            directionsFragment.setInitialTo(name);
            directionsFragment.setToText(name);
        } else {
            endDirection.setName(name);
            directionsFragment.setInitialTo(name);
            directionsFragment.setToText(name);
        }
    }

    // restore saved "to" direction
    @Override
    public void restoreEndDirection() {
        // Works like restoreStartDirection, but for the end point and the to_direction_saved key.
        final Object toObject = preferences.loadSerializable("to_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "toObject: " + toObject);
        if (toObject == null) return;
        endDirection = (Direction) toObject;
        if (endDirection.isMyPosition()) {
            useMyLocation(false);
        } else {
            setEndDirectionName(endDirection.getName());
        }
    }

    public void hideRouteDetails() {
        if (routingInfo!=null) {
            routingInfo.setVisibility(View.GONE);
        }
    }

    public void showRouteDistance(double distanceInKm) {
        if (routeSizeView!=null) {
            // The input is in km and there are 1.60934 km to a mile, so 16.0934 km shows as 10.00.
            // Both branches use two decimals in the default locale, so the decimal separator may
            // be a comma.
            if (Prefs.isMiles()) {
                double miles = distanceInKm / 1.60934;
                routeSizeView.setText(String.format(Locale.getDefault(), "%.2f %s", miles, getString(R.string.mile)));
            } else {
                routeSizeView.setText(String.format(Locale.getDefault(), "%.2f %s", distanceInKm, getString(R.string.km_abbr)));
            }
        }
    }

    // hide directionFragment
    @Override
    public void closeDirectionFragment() {
        // Pops the top back-stack entry without checking which fragment it is.
        // openNavigatorFragment, openCatalog and onSaveInstanceState call this as well.
        LogUtils.debug("GetDirectionsActivity", "closeDirectionFragment");
        LogUtils.debug("MainView", "closeDirectionFragment");
        mapController.showTopCircles(false);
        fragmentManager.popBackStack();
    }

    @Override
    public void closeNavigatorFragment() {
        // Hides the route panel before popping, so the summary does not stay visible without the
        // navigator.
        hideRouteDetails();
        LogUtils.debug("MainView", "closeNavigatorFragment");
        mapController.showTopCircles(false);
        fragmentManager.popBackStack();
    }

// check start and end points and generate route; returns true if no route was generated.
    @Override
    public boolean checkAndGenerateRoute() {
        //check offline map
        if (routeValidator.shouldShowOfflineMapAlert(BaseDirectionsActivity.this, preferences, langHelper)) {
            // Returning true means no route was started. The offline map alert is checked first,
            // so nothing else runs while it is shown.
            return true;
        }

        //check "from" - latitude and longitude
        if (startDirection.getLatitude() == 0 || startDirection.getLongitude() == 0) {
            // A latitude or longitude of exactly 0 counts as a missing point and stops here with a
            // required-field dialog.
            mapController.showMessageDialog("\"" + getString(R.string.routing_from) + "\" - " + getString(R.string.field_is_required));
            return true;
        }

        //check "to" - latitude and longitude
        if (endDirection.getLatitude() == 0 || endDirection.getLongitude() == 0) {
            mapController.showMessageDialog("\"" + getString(R.string.routing_to) + "\" - " + getString(R.string.field_is_required));
            return true;
        }

        // With turn-by-turn on, the top back-stack entry, such as an open navigator, is popped
        // first. A new navigator can then be added once the route is calculated.
        if (Prefs.isTurnEnabled()) {
            closeNavigatorFragment();
        }

        Intent intent = new Intent();
        intent.putExtra("startLat", startDirection.getLatitude());
        intent.putExtra("startLng", startDirection.getLongitude());
        intent.putExtra("endLat", endDirection.getLatitude());
        intent.putExtra("endLng", endDirection.getLongitude());
        intent.putExtra("startName", startDirection.getName());
        intent.putExtra("endName", endDirection.getName());
        String type;
        // The type follows Prefs, foot when isRouteTypeFoot is set and car otherwise. The string
        // is used as the GraphHopper vehicle in the request.
        if (!Prefs.isRouteTypeFoot()) {
            Log.d("DirectionsActivity", "car");
            type = "car";
            sendEvent("routing", "generate", "car");
        } else {
            Log.d("DirectionsActivity", "foot");
            type = "foot";
            sendEvent("routing", "generate", "foot");
        }
        intent.putExtra("routingType", type);
        // Passes true for isLocationInsideBounds, so a successful draw centres the map on the end
        // point.
        generateRoute(type, startDirection.getLatitude(), startDirection.getLongitude(), endDirection.getLatitude(), endDirection.getLongitude(), true);
        return false;
    }

    //generate route, calculate path
    public void generateRoute(final String routingType, final double startLatitude, final double startLongitude, final double endLatitude, final double endLongitude, final boolean isLocationInsideBounds) {
        // Graph loading and the wait run side by side. loadGraph starts its task, and the thread
        // below polls isHopperReady once a second for at most 7 tries before it calls onRouteReady
        // whatever the result. If graphHopper is still null by then, the route call throws a
        // NullPointerException that calculatePath reports as route not found.
        firebaseUtil.logEvent("route_generate", new Bundle());
        LogUtils.debug("GetDirectionsActivity", "generateRoute for " + routingType);
        loadGraph(routingType);

        new Thread() {
            int x = 0;

            @Override
            public void run() {
                // x counts completed sleeps. An interrupt skips the increment, and the loop keeps
                // polling.
                while (!isHopperReady() && x < 7) {
                    try {
                        Log.d("GetDirectionsActivity", "x= " + x);
                        sleep(1000);
                        x++;
                    } catch (InterruptedException e) {
                    }
                }
                // Runs on this worker thread. onRouteReady posts its view changes with
                // runOnUiThread.
                onRouteReady(startLatitude, startLongitude, endLatitude, endLongitude, routingType, isLocationInsideBounds);
            }
        }.start();
    }

    public void onRouteReady(final double startLatitude, final double startLongitude, final double endLatitude, final double endLongitude, final String routingType, final boolean isLocationInsideBounds) {
        firebaseUtil.logEvent("route_ready", new Bundle());
        // Clears the previous responses, distance and drawn path before the new request, so
        // totalDistance starts again from 0.
        deleteRoute(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRoutingLoader();
                hideRouteLoader();
            }
        });

        prepareRoute(startLatitude, startLongitude, endLatitude, endLongitude, routingType, isLocationInsideBounds);
    }

    public void prepareRoute(double startLatitude, double startLongitude, double endLatitude, double endLongitude, String routingType, boolean isLocationInsideBounds) {
        // The flag is set when either point is moved to the map centre, and it triggers the
        // outside-the-map toast once the result arrives.
        boolean isStartLocationChanged = false;

        // A point outside the loaded map is replaced by the map centre kept in preferences. If
        // both points are outside, the route runs from the centre to the centre.
        if (MapHelper.isPointInMap(startLatitude, startLongitude) == false) //check if "from" - inside bounds
        {
            startLatitude = getCenterLatitude();
            startLongitude = getCenterLongitude();
            isStartLocationChanged = true;
        }

        if (MapHelper.isPointInMap(endLatitude, endLongitude) == false) // //check if "to" - inside bounds
        {
            endLatitude = getCenterLatitude();
            endLongitude = getCenterLongitude();
            isStartLocationChanged = true;
        }

        // The end point, moved into the map if needed, becomes the position centerMapOnRoute uses.
        mapCenterLat = endLatitude;
        mapCenterLng = endLongitude;

        calculatePath(startLatitude, startLongitude, endLatitude, endLongitude, isStartLocationChanged, routingType, isLocationInsideBounds);
    }

    /**
     * Runs one GraphHopper request with the bidirectional A* algorithm and turn instructions on a
     * pool thread. When it completes, the graph is closed and the response either goes to
     * handleRouteSuccess or leads to an error toast and deleteRoute(false).
     */
    private void calculatePath(final double startLatitude, final double startLongitude, final double endLatitude, final double endLongitude, final boolean isStartLocationChanged, final String routingType, final boolean isLocationInsideBounds) 
    {
        Log.d("GetDirectionsActivity", "calculating path ..." + startLatitude + ", " + startLongitude + "," + endLatitude + "," + endLongitude + ", type = " + routingType);
        sendEvent("map", "vector", "start calc route");
        firebaseUtil.logEvent("route_start_calculate", new Bundle());

        AsyncTask<Void, Void, GHResponse> asyncTask = new AsyncTask<Void, Void, GHResponse>() 
        {
            // Stays 0 when nothing was thrown. It becomes 1 for IllegalStateException and 2 for
            // any other RuntimeException, NullPointerException included, and only onPostExecute
            // reads it.
            int error;

            protected GHResponse doInBackground(Void... v) {
                GHResponse resp = null;
                // With a start latitude or longitude of 0, no request is made and null is
                // returned, which onPostExecute reports as route not found. This happens when a
                // point was moved to a map centre that preferences do not hold, because
                // getCenterLatitude then returns 0.
                if (startLatitude != 0 && startLongitude != 0) {
                    try {
                        GHRequest request = new GHRequest(startLatitude, startLongitude, endLatitude, endLongitude).setVehicle(routingType).setAlgorithm("astarbi");
                        request.getHints().put("instructions", "true");
                        resp = graphHopper.route(request);
                    } catch(IllegalStateException illegal) {
                        error = 1;
                    } catch(NullPointerException nullError) {
                        error = 2;
                    } catch(RuntimeException exc) {
                        error = 2;
                    }
                }
                return resp;
            }

            protected void onPostExecute(GHResponse resp) {
                Log.d("GetDirectionsActivity", "onPostExecute");
                if (isStartLocationChanged)
                    Toast.makeText(BaseDirectionsActivity.this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();

                // The graph is closed after every calculation, whether it succeeded or failed, so
                // the next generateRoute loads it again.
                clearHopper();

                // A non-null response that carries errors takes the else branch with error still
                // 0, which shows route not found.
                if (resp != null && !resp.hasErrors()) {
                    handleRouteSuccess(resp, isLocationInsideBounds);
                    hideRouteLoader();
                } else {
                    sendEvent("map", "vector", "end calc route with error");
                    if (error == 1) {
                        Toast.makeText(BaseDirectionsActivity.this, getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    }
                    else if (error == 2) {
                        Toast.makeText(BaseDirectionsActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    }
                    else {
                        Toast.makeText(BaseDirectionsActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    }
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
        // tasks on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private void handleRouteSuccess(GHResponse resp, boolean isLocationInBounds) {
        LogUtils.debug("GetDirectionsActivity", "calc success");
        sendEvent("activation", "get directions", "load");
        firebaseUtil.logEvent("route_end_calculate", new Bundle());
        sendEvent("map", "vector", "end calc route success");

        // deleteRoute(false) emptied the list earlier in onRouteReady, so this is normally its
        // only entry.
        responses.add(resp);
        showRoutingInfo();

        logAction("showRoute");
        onRouteShown();

        applyRouteResponse(resp, isLocationInBounds);
        updateRouteUi();
    }

    private void applyRouteResponse(GHResponse resp, boolean isLocationInBounds) {
        if (!resp.hasErrors()) {
            // getBest picks the best of the alternative paths in the response. Its points,
            // distance and instructions are all taken from it.
            PathWrapper path = resp.getBest();

            PointList pointList = path.getPoints();
            drawRoute(toMyGeoPoints(pointList), isLocationInBounds);
            // GraphHopper reports distance in metres; dividing by 100 then by 10 gives kilometres,
            // e.g. 12345 m becomes 12.345 km. The result is added to the running total, which
            // deleteRoute resets to 0 before each new route.
            totalDistance = path.getDistance() / 100.0 / 10.0 + totalDistance;

            // Turn-by-turn opens only when it was enabled in Prefs at onCreate and a fix exists
            // inside the map. The navigator then receives the distance in km. Otherwise only the
            // distance label is updated.
            if (turnEnabled && currentLocation != null && MapHelper.isPointInMap(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                instructionList = new MyInstructionList(path.getInstructions(), null);
                openNavigatorFragment(totalDistance);
            } else {
                showRouteDistance(totalDistance);
            }

            // The screen stays on while a route is shown, until deleteRoute clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.d("DirectionsActivity", "calc error:" + resp.getErrors());
        }
    }

    @Override
    public InstructionList getInstructions() {
        // Returns null unless a navigator route was set up or restored.
        return instructionList;
    }

    @Override
    public Location getLocation() {
        return currentLocation;
    }

    /**
     * A null list, which toMyGeoPoints returns for empty input, draws nothing. Each call builds a
     * new layer in a fixed colour and width and adds it to the map's layers, and pathLayer refers
     * to the newest one.
     */
    private void drawRoute(ArrayList<MyGeoPoint> routePointList, boolean isLocationInBounds) {
        Log.d("DirectionsActivity", "draw calc");
        if (routePointList == null) return;

        pathLayer = new PathLayer(map, Color.parseColor("#ff7f50"), 6);

        for (int i=0; i<routePointList.size(); i++) {
            GeoPoint point = new GeoPoint(routePointList.get(i).getLatitude(), routePointList.get(i).getLongitude());
            pathLayer.addPoint(point);
        }

        // Restored routes pass false, so only a freshly calculated route moves the map.
        if (isLocationInBounds) {
            centerMapOnRoute();
        }
        map.layers().add(pathLayer);
        map.updateMap(true);
    }

    private void centerMapOnRoute() {
        // Keeps the current zoom and only moves the centre. A 0 coordinate counts as unset.
        if (map != null && mapCenterLat != 0 && mapCenterLng != 0) {
            MapPosition mapPosition = map.getMapPosition();
            mapPosition.setPosition(mapCenterLat, mapCenterLng);
            map.setMapPosition(mapPosition);
        }
    }

    /**
     * Sets graphHopper to null even when it already was, so isHopperReady reports false until the
     * next load. System.gc only asks the runtime to reclaim the graph's memory.
     */
    private void clearHopper() {
        Log.d("DirectionsActivity", "Clear hopper");
        if (graphHopper != null)
            graphHopper.close();
        graphHopper = null;
        System.gc();
    }

    /**
     * Counts load tries since the last load that finished. onGraphLoaded retries while the count
     * is below 3, so a failing graph is loaded at most three times before it is reset to 0.
     */
    int hopperLoadAttempts = 0;

    private boolean isHopperReady() 
    {
        if (graphHopper == null || hopperLoading) {
            Log.d("DirectionsActivity", "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
            return false;
        }
        return true;
    }

    private void loadGraph(final String routingType) {
        // The subclass of GHAsyncTask loads the graph in saveDoInBackground. onPostExecute then
        // decides whether to retry and clears hopperLoading.
        new GHAsyncTask() {
            @Override
            protected Object saveDoInBackground(Object[] params) throws Exception {
                return loadGraphInBackground((Void[]) params);
            }

            protected Path loadGraphInBackground(Void... v) throws Exception {
                hopperLoadAttempts++;
                // hopperLoading is set before the new instance is assigned, so isHopperReady never
                // reports a graph that is still loading as ready.
                hopperLoading = true;
                graphHopper = new GraphHopper().forMobile();

                if (V4Helper.isMapMustV4(appId)) {
                    // Turns off contraction hierarchies for maps that V4Helper flags, so routing
                    // runs on the plain graph.
                    graphHopper.setCHEnabled(false);
                }

                final File folder = new File(helper.getMobotexFolder());
                String name = getOfflineMapName();
                String path = new File(folder, name).getAbsolutePath();

                // The graph folder is the offline map name with -gh added. For example, a name x
                // becomes folder/x-gh, and a name that already ends in -gh is kept as it is.
                if (!path.endsWith("-gh")) {
                    path = path + "-gh";
                }
                Log.d("GetDirectionsActivity", "Path: " + path);

                graphHopper.load(path);
                // Always returns null, so onGraphLoaded receives a null Path.
                return null;
            }

            @Override
            protected void onPostExecute(Object path) {
                onGraphLoaded((Path) path);
            }

            protected void onGraphLoaded(Path path) {
                // Errors come from the GHAsyncTask wrapper. A failure before the third try starts
                // a new load and returns early, so hopperLoading stays true.
                if (this.hasError()) {
                    Log.d("DirectionsActivity", "An error happend while creating graph: " + this.getErrorMessage());
                    if (hopperLoadAttempts < 3) {
                        loadGraph(routingType);
                        return;
                    }
                } else {
                    Log.d("DirectionsActivity", "Finished loading graph.");
                }
                // Reached on success or once the tries run out. The counter and the loading flag
                // are reset for the next generateRoute.
                hopperLoadAttempts = 0;
                hopperLoading = false;
            }
        }.execute(new Void[0]);
    }

// close routing views and show catalog.
    @Override
    public void openCatalog(boolean show) {
        // Without a ready map, this shows the map info dialog with 544 and stops.
        if (isMapReady() == false) {
            showMapInfoDialog(544);
            return;
        }

        // Closes the routing UI before the catalog opens: the drawer, the direction fragment, the
        // map buttons, the route panel and the loader. The toolbar search is kept open.
        directionsFragment.closeDrawer();
        closeDirectionFragment();
        mapController.hideAddRemoveButtons();
        mapController.hideLocationDirectionsButtons();
        mapController.hideTopCircles(true);
        hideRouteDetails();
        hideRouteLoader();
        mapOverlayController.onRoutePanelClosed(true);
        toolbarSearch.setKeepSearchOpen(true);

        toolbarSearch.toggleSearch(true);

        mapController.showCatalogFragment(show);
        showCatalog(true);
        mapOverlayController.setCatalogShown(show);
    }

    public void showCatalog(boolean showCatalog) {
        firebaseUtil.logEvent("showCatalog", new Bundle());
        // Hides the top circles before the catalog fragment is added.
        mapController.hideTopCircles(true);
        mapController.addCatalogFragment(showCatalog);
    }

    private void setMyLocationAsStart() {
        Log.d("GetDirectionsActivity", "setMyLocationToFrom");
        // Returns without any message when isLocationReady is false. The toast below covers only
        // the case where the location is ready but currentLocation is null.
        if (isLocationReady() == false) return;

        if (currentLocation != null) {
            startDirection.setMyPosition(true);

            // A fix outside the map is replaced by the saved map centre, and the point keeps the
            // my-position flag.
            if (MapHelper.isPointInMap(currentLocation.getLatitude(), currentLocation.getLongitude()) == false) 
            {
                startDirection.setLatitude(getCenterLatitude());
                startDirection.setLongitude(getCenterLongitude());
                Toast.makeText(BaseDirectionsActivity.this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } 
            else 
            {
                startDirection.setLatitude(currentLocation.getLatitude());
                startDirection.setLongitude(currentLocation.getLongitude());
            }

            // The label is the rounded coordinates, for example "48.8566, 2.3522", and it is
            // stored as the Direction's name.
            String name = String.format("%s, %s", roundToScale(startDirection.getLatitude(), 4), roundToScale(startDirection.getLongitude(), 4));
            Log.d("GetDirectionsActivity", "name = " + name);
            startDirection.setName(name);

            // Saved so that restoreStartDirection sees isMyPosition and looks the location up
            // again.
            preferences.saveSerializable("from_direction_saved" + appId, startDirection);
            directionsFragment.setInitialFrom(name);
            directionsFragment.setFromText(name);
        } else {
            sendEvent("routing", "start point", "my location not found");
            Toast.makeText(BaseDirectionsActivity.this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void setMyLocationAsEnd() {
        // Works like setMyLocationAsStart, but for the end point and the to_direction_saved key.
        if (isLocationReady() == false) return;

        if (currentLocation != null) 
        {
            endDirection.setMyPosition(true);

            if (MapHelper.isPointInMap(currentLocation.getLatitude(), currentLocation.getLongitude()) == false) 
            {
                endDirection.setLatitude(getCenterLatitude());
                endDirection.setLongitude(getCenterLongitude());
                Toast.makeText(BaseDirectionsActivity.this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } 
            else 
            {
                endDirection.setLatitude(currentLocation.getLatitude());
                endDirection.setLongitude(currentLocation.getLongitude());
            }

            String name = String.format("%s, %s", roundToScale(endDirection.getLatitude(), 4), roundToScale(endDirection.getLongitude(), 4));
            endDirection.setName(name);

            preferences.saveSerializable("to_direction_saved" + appId, endDirection);
            directionsFragment.setInitialTo(name);
            directionsFragment.setToText(name);
        } else {
            sendEvent("routing", "end point", "my location not found");
            Toast.makeText(BaseDirectionsActivity.this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

// use my location as start or end point.
    @Override
    public void useMyLocation(boolean start) {
        if (start) {
            setMyLocationAsStart();
        } else {
            setMyLocationAsEnd();
        }
    }

// pick start or end point from favorites.
    @Override
    public void pickFromFavorites(boolean start) {
        if (start) {
            sendEvent("routing", "start point", "favorite");
            // The request codes 464 and 741 tell onActivityResult which endpoint the chosen
            // favourite fills.
            startActivityForResult(new Intent(BaseDirectionsActivity.this, FavoriteListActivity.class), 464);
        } else {
            sendEvent("routing", "end point", "favorite");
            startActivityForResult(new Intent(BaseDirectionsActivity.this, FavoriteListActivity.class), 741);
        }
    }

    // get map center
    public double getCenterLatitude() {
        // The centre is stored as a string in preferences. An empty string gives 0, which later
        // code treats as unset, and Double.valueOf throws NumberFormatException for text that is
        // not a number.
        double centerLatitude = 0;
        final String centerLatitudeString = preferences.loadStringPreferences("latitude_center");
        Log.d("DirectionsActivity", "centerLatitudeString= " + centerLatitudeString);
        if (centerLatitudeString.equals("") == false) {
            centerLatitude = Double.valueOf(centerLatitudeString);
        }
        return centerLatitude;
    }

    public double getCenterLongitude() {
        // Works like getCenterLatitude, but for the longitude_center preference.
        double centerLongitude = 0;
        final String centerLongitudeString = preferences.loadStringPreferences("longitude_center");
        Log.d("DirectionsActivity", "centerLongitudeString= " + centerLongitudeString);
        if (!centerLongitudeString.equals("")) {
            centerLongitude = Double.valueOf(centerLongitudeString);
        }

        return centerLongitude;
    }

    public void showToolbar() {
        // Slides the toolbar back into view over 200 ms only when it is offset.
        if (viewHolder.toolbar.getTranslationY() != 0) {
            viewHolder.toolbar.animate().translationY(0).setDuration(200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("GetDirectionsActivity", "onActivityResult");
        // Request code 464 is the favourite picked as the start point and 741 as the end point,
        // matching pickFromFavorites.
        if (requestCode == 464 && resultCode == Activity.RESULT_OK) {
            // Missing extras give 0 coordinates and a null name. setStartLocation then labels the
            // point by its coordinates, and checkAndGenerateRoute rejects the zeros.
            setStartLocation(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("name"));
            openDirectionFragment(false);
        }
        
        if (requestCode==741 && resultCode==Activity.RESULT_OK) {
            setEndLocation(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("name"));
            openDirectionFragment(false);
        }
    }

    // set point to "from" on maps
    public void setStartLocation(double lat, double lng, String label) {
        // Clears isMyPosition because the point is now fixed. A missing label falls back to
        // rounded coordinates, for example (48.85661, 2.35222) becomes "48.8566, 2.3522", and the
        // point is saved so restoreStartDirection can bring it back.
        startDirection.setLatitude(lat);
        startDirection.setLongitude(lng);
        startDirection.setMyPosition(false);
        if (label ==null || label.isEmpty()) {
            label = String.format("%s, %s", roundToScale(startDirection.getLatitude(), 4), roundToScale(startDirection.getLongitude(),4));
        }
        startDirection.setName(label);
        setStartDirectionName(label);
        preferences.saveSerializable("from_direction_saved" + appId, startDirection);
    }

    // set point to "to" on maps
    @Override
    public void setEndLocation(double lat, double lng, String label) {
        // Works like setStartLocation, but for the end point. setEndDirectionName writes the label
        // to the fragment.
        endDirection.setLatitude(lat);
        endDirection.setLongitude(lng);
        endDirection.setMyPosition(false);
        if (label ==null || label.isEmpty()) {
            label = String.format("%s, %s", roundToScale(endDirection.getLatitude(), 4), roundToScale(endDirection.getLongitude(), 4));
        }
        endDirection.setName(label);
        setEndDirectionName(label);
        preferences.saveSerializable("to_direction_saved" + appId, endDirection);
    }

    @Override
    public void setupActionBarIcon() {
        // The menu icon is set only when the action bar and its themed context exist.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getThemedContext() != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // An open direction fragment is popped before saving and is marked with is_direction_added
        // in the bundle.
        if (directionsFragment.isAdded() == true) {
            outState.putBoolean("is_direction_added", true);
            closeDirectionFragment();
        }

        outState.putSerializable("endDirection", endDirection);
        outState.putSerializable("startDirection", startDirection);
        // Route points and distance are saved together, and only when the drawn path has points. A
        // path cleared by deleteRoute saves neither, so the recreated activity shows no route.
        if (pathLayer != null && pathLayer.getPoints().size() > 0) {
            outState.putSerializable("route_points", toMyGeoPoints(pathLayer.getPoints()));
            outState.putDouble("total_distance", totalDistance);
        }
        if (instructionList != null) {
            outState.putSerializable("instructionList", instructionList);
        }
        super.onSaveInstanceState(outState);
    }

    private ArrayList<MyGeoPoint> toMyGeoPoints(PointList points) {
        // Returns null rather than an empty list. drawRoute takes null as nothing to draw, and
        // onSaveInstanceState never reaches here with an empty path.
        if (points == null || points.getSize() == 0) {
            return null;
        }
        ArrayList<MyGeoPoint> geoPointList = new ArrayList<MyGeoPoint>();
        for (int i=0; i<points.getSize(); i++) {
            MyGeoPoint geoPoint = new MyGeoPoint(points.getLatitude(i), points.getLongitude(i));
            geoPointList.add(geoPoint);
        }
        return geoPointList;
    }

    @Override
    public void onBackPressed() {
        // Back closes the direction fragment first. Next it closes an open navigator along with
        // its route, where fullReset is false so the title and summary are kept. Only after that
        // does it fall back to the default behaviour.
        if (directionsFragment != null && directionsFragment.isAdded()) {
            closeDirectionFragment();
        } else if (isNavigatorOpen()) {
            deleteRoute(false);
            closeNavigatorFragment();
        } else {
            super.onBackPressed();
        }
    }

    private ArrayList<MyGeoPoint> toMyGeoPoints(List<GeoPoint> data) {
        // Same conversion as the PointList overload, used for the points of a drawn PathLayer.
        if (data==null || data.size()==0) {
            return null;
        }
        ArrayList<MyGeoPoint> geoPointList = new ArrayList<>();
        for (int i=0; i<data.size(); i++) {
            MyGeoPoint geoPoint = new MyGeoPoint(data.get(i).getLatitude(), data.get(i).getLongitude());
            geoPointList.add(geoPoint);
        }
        return geoPointList;
    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged: " + location.getAccuracy());
        // Fixes without accuracy, or with an accuracy radius of 40 m or more, are dropped and do
        // not update currentLocation.
        if (location.hasAccuracy() == false || location.getAccuracy() >= minAccuracyMeters) {
            return;
        }

        // The fix is applied before currentLocation is replaced, and only after it has passed the
        // accuracy check above.
        applyLastLocation(location);

        currentLocation = location;
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged isNavigatorAdded: " + isNavigatorOpen());
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged pathLayer: " + pathLayer);

        // The navigator is updated only with turn-by-turn on, a drawn path that has points, and
        // the navigator present. The cast relies on navigator_fragment being used only for a
        // NavigatorFragment.
        if (turnEnabled && (pathLayer != null && pathLayer.getPoints().size() > 0) && isNavigatorOpen()) {
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged showInstructions");
            NavigatorFragment fragment = (NavigatorFragment) getSupportFragmentManager().findFragmentByTag("navigator_fragment");
            fragment.updateLocation(location);
            updateNavigator();
        }
    }

    // get current location and define update time.
    private void startLocationTracking() {
        // Stops when neither fine nor coarse location permission is granted. Otherwise it takes
        // the last GPS fix, or the network fix if there is none, without the accuracy filter that
        // onLocationChanged applies.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.debug("Test", "Return");
            return;
        }

        LogUtils.debug("Test", "lastLocation: " + currentLocation);

        if (currentLocation == null) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            LogUtils.debug("Test", "Last location from GPS: " + currentLocation);
            applyLastLocation(currentLocation);
        }

        if (currentLocation == null) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LogUtils.debug("Test", "Last location from Network: " + currentLocation);
            applyLastLocation(currentLocation);
        }

        // Existing registrations are removed before new ones are made, so repeated onResume calls
        // do not stack listeners.
        locationManager.removeUpdates(this);

        List<String> providerList = locationManager.getProviders(true);
        for (String provider : providerList) 
        {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) 
            {
                LogUtils.debug("Test", "requestLocationUpdates: " + provider);
                // Among the enabled providers only GPS and network are used. Updates come at most
                // every 1000 ms and after 5 m of movement.
                locationManager.requestLocationUpdates(provider, 1000, 5, this);
            }
        }
    }

    @Override
    public void speak(String text) {
        if (!ttsReady) {
            Log.e("GetDirectionsActivity", "TTS isn't init!");
            return;
        }
        // QUEUE_FLUSH drops anything still being spoken. API 21 and later use the overload that
        // takes a params Bundle and an utterance id, and both are passed as null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onDrawerClosed() {

    }

    @Override
    public boolean isOffRoute(Location location) {
        if (pathLayer==null || pathLayer.getPoints() ==null) {
            return true;
        }
        List<GeoPoint> points = pathLayer.getPoints();
        for (GeoPoint point : points) {
            // Each route point is wrapped in a Location so distanceTo gives metres. Each call
            // scans every route point until one is close enough.
            Location l2 = new Location("");
            l2.setLatitude(point.getLatitude());
            l2.setLongitude(point.getLongitude());
            // Returns false as soon as any route point is within 100 m of the location, and true
            // when none is or no route is drawn.
            if (l2.distanceTo(location) < 100) {
                return false;
            }
        }
        return true;
    }

    // status 0 means TTS was loaded successfully
    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves ttsReady false for the rest of the activity's life.
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while the activity is paused, and onResume registers them again through
        // startLocationTracking.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocationTracking();
        if (isNavigatorOpen()) {
            // The keep-screen-on flag is set again on resume only when the navigator is present.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the speech engine created in onCreate.
        textToSpeech.shutdown();
    }

    /**
     * Reacts only to the view with id open_gl_circle. If the fragment is already shown it hides
     * its drawer, otherwise it opens the fragment with history loading on.
     */
    private class CircleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.open_gl_circle) {
                if (directionsFragment.isAdded()) {
                    directionsFragment.hideDrawer();
                } else {
                    openDirectionFragment(true);
                }
            }
        }
    }
}
