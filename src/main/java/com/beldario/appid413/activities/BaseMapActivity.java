/*
 * Base activity for the map screens: onCreate inflates the drawer layout, bundles its views into
 * an ActivityViewHolder, builds the MapViewController and TileManager on top of it, resolves the
 * app id and then reads the launch coordinates from the intent. Subclasses inherit the shared
 * helpers, the cached dp pixel sizes and mapFileChecker, whose status updates reach statusText
 * once a subclass assigns it. A trial gate for premium features keeps a counter in preferences:
 * showTriesLeft raises it and checkPremiumAccess compares it with a limit of 5, handing over to
 * the billing purchase fragment once the limit or an alert file is reached. The offline map file
 * path is derived from a stored map name.
 */
package com.beldario.appid413.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.billing.BillingHelper;
import com.beldario.appid413.billing.OfflineMapAccess;
import com.beldario.appid413.binder_module.BindHelper;
import com.beldario.appid413.callbacks.RunnableCallback;
import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.LangHelper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.maps.StartHelper;
import com.beldario.appid413.objects.Marker;
import com.beldario.appid413.theme.BackgroundColorProvider;
import com.beldario.appid413.tiles.TileManager;
import com.beldario.appid413.holder.ActivityViewHolder;
import com.beldario.appid413.views.BigCircleView;
import com.beldario.appid413.views.MapViewController;
import com.beldario.appid413.views.SmallCircleView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class BaseMapActivity extends AppCompatActivity implements RunnableCallback {

    /**
     * Public and static, so the flag is shared by every activity instance in the process rather
     * than held per screen.
     */
    public static boolean offlineMode = false;
    /**
     * Static so that the premium dialog appears at most once per process, even when the activity
     * is recreated; checkPremiumAccess sets it before showing the dialog.
     */
    private static boolean premiumDialogShown = false;
    /**
     * latitude, longitude, zoom and label come from the launching intent in readIntentExtras; a
     * latitude and longitude of 0 together mean that no position was passed, as hasCoordinates
     * shows.
     */
    protected double latitude = 0;
    protected double longitude = 0;
    protected int zoom = 0;
    protected String label = "";
    protected String appId = "";
    protected String searchText = "";

    protected FirebaseUtil firebaseUtil;
    protected FragmentManager fragmentManager;
    /**
     * Stays null until a subclass stores a fix; createMarkerAtLocation returns null while it is
     * unset.
     */
    protected Location currentLocation = null;
    protected ActivityViewHolder viewHolder;
    /**
     * Left null here; only a subclass assigns it, and every writer in this class checks for null
     * first.
     */
    protected TextView statusText;
    protected MapViewController mapController;
    protected TileManager tileManager;
    protected MyPreferencesManager preferences;
    protected LangHelper langHelper;
    protected BillingHelper mapDownloader;
    protected BindHelper moduleBinder;
    protected Helper helper;
    protected int mainColor;
    /**
     * Pixel sizes for 4, 16, 50, 72, 84 and 100 dp, computed once in onCreate; for example, on a
     * screen where dipToPixel(16) gives 32.0 the field holds 32, and any fraction is dropped by
     * the int cast.
     */
    protected int dp4;
    protected int dp16;
    protected int dp50;
    protected int dp72;
    protected int dp84;
    protected int dp100;
    /**
     * Decides whether the trial offer applies and whether an alert file exists; checkPremiumAccess
     * and showTriesLeft both consult it.
     */
    private OfflineMapAccess premiumChecker;
    protected StartHelper mapFileChecker;

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById call below, or every lookup would
        // return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_n_activity);
        firebaseUtil = new FirebaseUtil();
        fragmentManager = getSupportFragmentManager();
        premiumChecker = new OfflineMapAccess();
        mapDownloader = new BillingHelper(this, false);
        // Purchases are restored right away so that unlocked modules are known early in the
        // activity's life.
        mapDownloader.restorePurchasesDelayed();
        helper = new Helper(this);
        langHelper = new LangHelper(preferences);
        moduleBinder = new BindHelper(preferences);

        // Bind views
        FrameLayout openGlMapContainer = (FrameLayout) findViewById(R.id.open_gl_map_container);
        BigCircleView openGlPlus = (BigCircleView) findViewById(R.id.open_gl_plus);
        BigCircleView openGlMinus = (BigCircleView) findViewById(R.id.open_gl_minus);
        BigCircleView openGlCircle = (BigCircleView) findViewById(R.id.open_gl_circle);
        BigCircleView openGlMyPosition = (BigCircleView) findViewById(R.id.open_gl_my_position);
        SmallCircleView openGlCompass = (SmallCircleView) findViewById(R.id.open_gl_compass);
        SmallCircleView opengl3d = (SmallCircleView) findViewById(R.id.open_gl_3d);
        CardView relationsCard = (CardView) findViewById(R.id.open_gl_relations_card);
        Button openGlNoRelationsBtnBack = (Button) findViewById(R.id.open_gl_relations_btn_back);
        LinearLayout openGlBigCircles = (LinearLayout) findViewById(R.id.open_gl_big_circles);
        TextView licenseText = (TextView) findViewById(R.id.license_text);
        FrameLayout openGlCompassContainer = (FrameLayout) findViewById(R.id.open_gl_compass_container);
        FrameLayout open3dContainer = (FrameLayout) findViewById(R.id.open_gl_3d_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.open_gl_toolbar);
        CoordinatorLayout mapMain = (CoordinatorLayout) findViewById(R.id.map_main);
        FrameLayout mapFrameContainer = (FrameLayout) findViewById(R.id.map_frame_container);
        ListView openGlResultContainer = (ListView) findViewById(R.id.open_gl_results_container);
        TextView openGlNoSearchResult = (TextView) findViewById(R.id.open_gl_no_search_result);
        FrameLayout adsContainer = (FrameLayout) findViewById(R.id.open_gl_ads_container);
        // The holder keeps every bound view in one object, so MapViewController and subclasses
        // reach the views through it instead of looking them up again.
        viewHolder = new ActivityViewHolder(openGlPlus, openGlMinus, openGlCircle, openGlMyPosition, openGlCompass
                , opengl3d, relationsCard, openGlNoRelationsBtnBack, openGlBigCircles, licenseText
                , openGlMapContainer, openGlCompassContainer, open3dContainer, toolbar, mapMain, mapFrameContainer
            , openGlResultContainer, openGlNoSearchResult, adsContainer);

        // The main color is read once and passed to the controller; DownloadActivity later reuses
        // the same value for its button background.
        mainColor = new BackgroundColorProvider(this).getMainColor();
        mapController = new MapViewController(this, viewHolder, mainColor);
        // setUpLayout() runs before addBannerAd() and before TileManager is built, because TileManager
        // takes the controller and relies on it being ready.
        mapController.setUpLayout();
        viewHolder.adContainer.setBackgroundColor(Color.BLACK);
        mapController.addBannerAd();
        tileManager = new TileManager(this, mapController);
        // initAppId must run before ensureUuid, which throws when appId is still empty, and
        // ensureUuid also needs tileManager from the previous line to register the device.
        initAppId();
        ensureUuid();

        // Anonymous StartHelper whose status callback posts each text to the UI thread, so it can
        // be called from any thread without touching the view off the main thread.
        mapFileChecker = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String text) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Until a subclass sets statusText, updates are dropped.
                        if (statusText != null) {
                            statusText.setText(text);
                        }
                    }
                });
            }
        };

        dp4 = (int) helper.dipToPixel(4);
        dp16 = (int) helper.dipToPixel(16);
        dp50 = (int) helper.dipToPixel(50);
        dp72 = (int) helper.dipToPixel(72);
        dp84 = (int) helper.dipToPixel(84);
        dp100 = (int) helper.dipToPixel(100);

        // Runs last, so the coordinates are in place once subclasses continue their own onCreate
        // after super.
        readIntentExtras();
    }

    /**
     * Passes false as the first argument together with the module id to the billing helper, which
     * either starts a purchase or shows premium content.
     */
    public void startMapDownload(int moduleId) {
        mapDownloader.buyOrShowPremium(false, moduleId);
    }

    public void refreshData() {
        // Reloads the tiles for the current appId, so it relies on initAppId having run.
        tileManager.reload(appId);
    }

    /**
     * Creates a device UUID only when none is stored: it registers the device with the tile
     * manager for this appId and then persists the new UUID, so later launches skip this step. An
     * empty appId aborts with a RuntimeException before anything is stored.
     */
    private void ensureUuid() {
        if (Prefs.getUUID().isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            if (appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            } else {
                tileManager.registerDevice(appId);
                Prefs.setUUID(uuid);
            }
        }
    }

    /**
     * Logs an "appId" analytics event with an empty bundle and then loads the id from Settings;
     * the event is sent before the id is known, so it carries no value.
     */
    protected void initAppId() {
        Bundle bundle = new Bundle();
        firebaseUtil.logEvent("appId", bundle);
        appId = new Settings().getAppId(this);
    }

    /**
     * Builds a marker at the current fix with a random id and a name taken from the current time
     * in the pattern day.month.year hours:minutes:seconds, formatted for the default locale;
     * returns null when no location is known.
     */
    protected Marker createMarkerAtLocation() {
        if (this.currentLocation != null) {
            Marker marker = new Marker();
            marker.setLatitude(this.currentLocation.getLatitude());
            marker.setLongitude(this.currentLocation.getLongitude());
            marker.generateRandomId();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            marker.setName(simpleDateFormat.format(new Date()));
            return marker;
        }
        return null;
    }

    /**
     * Copies position, zoom and label from the launching intent and removes each extra after
     * reading it, so a later read of the same intent does not apply the values again. Missing
     * numbers default to 0, and a missing label gives null.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            latitude = intent.getDoubleExtra("latitude", 0);
            Log.d("ControlGlActivity", "sentLatitude = " + latitude);
            intent.removeExtra("latitude");
            longitude = intent.getDoubleExtra("longitude", 0);
            Log.d("ControlGlActivity", "sentLongitude = " + longitude);
            intent.removeExtra("longitude");
            zoom = intent.getIntExtra("zoom", 0);
            intent.removeExtra("zoom");
            label = intent.getStringExtra("label");
            intent.removeExtra("label");
        }
    }

    /**
     * Resets the position to the zero values that hasCoordinates treats as absent; label becomes
     * "" rather than null.
     */
    protected void clearIntentExtras() {
        latitude = 0;
        longitude = 0;
        zoom = 0;
        label = "";
    }

    /**
     * A position counts as present when either coordinate is nonzero, so a point at exactly 0,0
     * cannot be told apart from no position.
     */
    protected boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    /**
     * Returns false only when the trial applies and is used up: the stored counter is 5 or more,
     * or an alert file exists, in which case the buy fragment is shown instead. Otherwise it
     * returns true, and the first such call in the process also shows the premium dialog. For
     * example, with a counter of 3 the call returns true and the dialog's free button reads "(2)".
     * When the user is not eligible for the offer, it always returns true.
     */
    protected boolean checkPremiumAccess(final String message, final int moduleId) {
        if (premiumChecker.isEligibleForOffer(langHelper)) {
            final int showCalculateCounter = preferences.loadIntPreferences("offline_map_show_calculate_counter");
            boolean hasAlertFile = premiumChecker.hasAlertFile(this);
            if (showCalculateCounter >= 5 || hasAlertFile) {
                handleLockedFeature(moduleId);
                return false;
            } else {
                if (!premiumDialogShown) {
                    premiumDialogShown = true;
                    showPremiumDialog(showCalculateCounter, true, message, moduleId);
                }
                return true;
            }
        }
        return true;
    }

    public void handleLockedFeature(int moduleId) {
        mapController.addBuyFragment(moduleId);
        tileManager.onFeatureLocked(moduleId, appId);
    }

    /**
     * Advances the trial counter by one and announces the remaining tries as 5 minus the new
     * value. For example, a stored 2 becomes 3 and the toast says 2 tries are left; when the new
     * value is exactly 4 a second pair of strings is used for the one remaining try. The counter
     * is saved after the toast, and reaching 5 makes checkPremiumAccess lock the feature.
     */
    public void showTriesLeft() {
        if (!premiumChecker.isEligibleForOffer(langHelper)) return;
        int showCalculateCounter = preferences.loadIntPreferences("offline_map_show_calculate_counter");
        showCalculateCounter+=1;
        String message1 = getString(R.string.you_have_x_tries_left_1);
        String message2 = getString(R.string.you_have_x_tries_left_2);
        String completeMessage = message1 + " " + (5-showCalculateCounter) + " " + message2;
        String message1a = getString(R.string.you_have_x_tries_left_1a);
        String message2a = getString(R.string.you_have_x_tries_left_2a);
        String message4tries = message1a + " " +  (5-showCalculateCounter) + " " + message2a;
        Toast.makeText(this, showCalculateCounter == 4 ? message4tries : completeMessage, Toast.LENGTH_LONG).show();
        preferences.saveIntPreferences("offline_map_show_calculate_counter", showCalculateCounter);
    }

    /**
     * The positive button hides the keyboard and opens the buy fragment for the module; the
     * negative button only dismisses the dialog. With cancelButton true its label shows the tries
     * left, 5 minus counter.
     */
    private void showPremiumDialog(int counter, boolean cancelButton, final String message, final int moduleId) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.buy_premium), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mapController.hideSoftKeyboard();
                handleLockedFeature(moduleId);
            }
        });
        String cancelButtonText = cancelButton
            ? getString(R.string.try_for_free) + " (" + (5-counter) + ")"
            : getString(R.string.default_cancel);
        builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }
        });
        builder.show();
    }

    public void sendFirebaseEvent(String eventName) {
        Bundle bundle = new Bundle();
        firebaseUtil.logEvent(eventName, bundle);
    }

    /**
     * A null or empty value is logged as "load". The map is built on the calling thread and the
     * logging call is posted to the UI thread.
     */
    public void sendEvent(final String eventName, String eventParamName, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(eventParamName, value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }

    /**
     * Joins the helper folder, a "<name>-gh/" subfolder and "<name>.map"; for a stored name
     * "europe.zip" the path ends in "europe-gh/europe.map".
     */
    public String getOfflineMapPath() {
        String mapName = getOfflineMapName();
        String folderPath = helper.getMobotexFolder() + mapName + "-gh/";
        return folderPath + mapName + ".map";
    }

    /**
     * replaceAll treats ".zip" as a regular expression; for a stored value like "europe.zip" the
     * result is "europe".
     */
    protected String getOfflineMapName() {
        return preferences.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    /**
     * Storage permission is checked at runtime only from Android 6.0 (API 23); on older versions
     * it is granted at install, so true is returned.
     */
    protected boolean hasStoragePermission() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only request code 1001 is passed to the billing helper; results with any other code are
        // ignored here.
        if (requestCode == 1001) {
            mapDownloader.handleActivityResult(responseCode, intent);
        }
    }

    /**
     * Tests only whether the .map file exists at getOfflineMapPath, without checking its size or
     * content.
     */
    protected boolean isOfflineMapDownloaded() {
        String path = getOfflineMapPath();
        File mapFile = new File(path);
        return mapFile.exists();
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection and the tile manager after the framework's own teardown.
        super.onDestroy();
        mapDownloader.unbind();
        tileManager.release();
    }
}
