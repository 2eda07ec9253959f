/*
 * Decides what the app opens at launch. onCreate initializes mobile ads and probes a Settings URL
 * in the background; a successful response leads to an ad-consent request that stores ad and
 * analytics choices, and every path then reaches initApp. initApp loads preferences, starts
 * first-launch services when no saved hash exists, rates the device, routes the launch and
 * finishes. Routing parses a VIEW intent's URI into the shared latitude, longitude, zoom and label
 * fields. It then opens SearchGlActivity when local map data is ready, StartActivity otherwise, or
 * the app store when the parsed point lies outside the binder's borders.
 */
package com.beldario.appid413.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.device.yearclass.DeviceInfo;
import com.flurry.android.FlurryAgent;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid413.callbacks.AnalyticsSender;
import com.beldario.appid413.callbacks.ResultCallback;
import com.beldario.appid413.helper.AllInOne;
import com.beldario.appid413.helper.DimenUtil;
import com.beldario.appid413.helper.FirebaseUtil;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.GDPR;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.config.ApiKeyProvider;
import com.beldario.appid413.maps.StartHelper;
import com.beldario.appid413.notifications.AlarmHelper;
import com.beldario.appid413.notifications.NewMapOrDbService;
import com.beldario.appid413.objects.MyGeoPoint;
import com.beldario.appid413.services.ConfigService;
import com.beldario.appid413.start.StartActivity;
import com.beldario.appid413.binder_module.BindHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.fabric.sdk.android.Fabric;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;

public class SplashActivity extends AppCompatActivity implements ResultCallback, AnalyticsSender {

    /**
     * Created in initApp, so it is null until the reachability check and any consent callback have
     * finished; onResult skips its work while it is null.
     */
    private BindHelper mapBinder;
    /**
     * Set in initApp before BindHelper and the StartHelper in checkMapReady receive it, so both
     * depend on initApp having run first.
     */
    MyPreferencesManager preferences;
    private FirebaseUtil firebaseUtil;

    /**
     * Zero until applyPoint copies a parsed point in; routeLaunch, startNextActivity and onResult
     * read these, so without a scheme link the next screen gets 0, 0.
     */
    private double latitude = 0, longitude = 0;
    /**
     * zoom stays 0 unless parseZoom finds "z=<digits>", and label stays empty unless extractLabel
     * finds text in parentheses; appId is filled in initApp.
     */
    private int zoom = 0;
    private String label = "", appId = "";
    private static final String LOG_TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are initialized before the network probe, so this happens on every launch whatever
        // the probe returns.
        MobileAds.initialize(this);
        checkConnectivity();
    }

    private void checkConnectivity() {
        // The probe runs off the main thread in doInBackground; onPostExecute then continues on
        // the main thread, where initApp can start activities.
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return isUrlReachable(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleReachability(result);
            }

            protected Boolean isUrlReachable(String... params) {
                // Each of connect, read and write gives up after 7 seconds, so a dead server
                // delays the splash but ends in an IOException and a false result.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(7, TimeUnit.SECONDS)
                        .readTimeout(7, TimeUnit.SECONDS)
                        .writeTimeout(7, TimeUnit.SECONDS)
                        .build();

                // executes the request and checks that the response was successful
                try (Response response = client.newCall(new Request.Builder().url(params[0]).build()).execute()) {
                    // True only for HTTP codes 200 to 299; any other status counts as unreachable,
                    // just like a thrown IOException.
                    return response.isSuccessful();
                } catch (IOException e) {
                    return false;
                }
            }

            protected void handleReachability(Boolean reachable) {
                Log.d("SplashActivity", "onPostExecute");
                // isUrlReachable always returns true or false, so the unboxing here never meets
                // null.
                if (reachable) {
                    // Without a reachable server no consent request is made, and Prefs keeps
                    // whatever tailor-ads and analytics values it already had.
                    requestConsent();
                } else {
                    initApp();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Settings.getCenterMenuUrl("7"));
    }

    /**
     * Reached from one of three places: the unreachable branch, the consent success callback or
     * the consent failure callback.
     */
    private void initApp() {
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        firebaseUtil = new FirebaseUtil();
        // The hash is stored per app id, e.g. app id "abc" reads key "sqlite_hash_abc"; an empty
        // value marks a launch before any hash was saved.
        String preferencesHashName = "sqlite_hash_" + appId;
        String savedHashes = preferences.loadStringPreferences(preferencesHashName);
        mapBinder = new BindHelper(preferences);

        // Crashlytics starts only when analytics are allowed; after a successful consent update,
        // Fabric.with has already run in the callback under the same check.
        if (Prefs.isCanSendAnalytics()) {
            Fabric.with(this, new Crashlytics());
        }

        // On a launch with no saved hash, the config service starts and a next-day task is
        // scheduled; checkMapReady treats the same empty hash as not ready.
        if (savedHashes.equals("")) {
            startService(new Intent(this, ConfigService.class));
            new AlarmHelper(this).scheduleNextDayTask();
        }

        // Power is rated before routing so the flag is in Prefs when the next activity starts;
        // finish comes last, so the splash leaves the back stack only after that activity was
        // launched.
        checkDevicePower();
        routeLaunch(savedHashes);
        finish();
    }

    private void requestConsent() {
        final ConsentInformation consentInfo = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d(LOG_TAG, "consentStatus: " + consentStatus);

                // Inside the EEA, or where the location is unknown, only PERSONALIZED allows
                // tailored ads. Elsewhere any status except NON_PERSONALIZED does, so UNKNOWN
                // outside the EEA gives true.
                boolean tailorAd = false;
                if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                    Log.d(LOG_TAG, "User from EU");
                    if (consentStatus == ConsentStatus.PERSONALIZED)
                        tailorAd = true;
                } else {
                    Log.d(LOG_TAG, "User NOT from EU");
                    if (consentStatus != ConsentStatus.NON_PERSONALIZED)
                        tailorAd = true;
                }

                // The flag is stored before GDPR saves its status and before isCanSendAnalytics is
                // read below.
                Prefs.setTailorAds(tailorAd);
                GDPR.saveIsUseAnalyticsStatus();

                if (Prefs.isCanSendAnalytics()) {
                    // Flurry, Firebase Analytics collection and Crashlytics start only when
                    // analytics may be sent. Flurry gets verbose logging, uncaught-exception
                    // capture and a 10 ms session continuation.
                    new FlurryAgent.Builder()
                            .withLogEnabled(true)
                            .withCaptureUncaughtExceptions(true)
                            .withContinueSessionMillis(10)
                            .withLogLevel(Log.VERBOSE).build(SplashActivity.this, new ApiKeyProvider().getApiKey());
                    final FirebaseAnalytics fb = FirebaseAnalytics.getInstance(SplashActivity.this);
                    fb.setAnalyticsCollectionEnabled(true);
                    Fabric.with(SplashActivity.this, new Crashlytics());
                }

                initApp();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(LOG_TAG, "errorDescription: " + errorDescription);
                // A failed update writes no consent prefs but still continues the launch.
                initApp();
            }
        });
    }

    /**
     * A scheme point inside the binder's borders and a launch without a scheme both go to
     * startNextActivity. Only a scheme point outside the borders opens the app store instead, and
     * the splash still finishes afterwards.
     */
    private void routeLaunch(String savedHashes) {
        // handleSchemeIntent fills latitude and longitude as a side effect, so it must run before
        // the border check reads them.
        boolean isHaveScheme = handleSchemeIntent();
        Log.d(LOG_TAG, "isHaveScheme: " + isHaveScheme);

        if (isHaveScheme && mapBinder.isInsideBorders(latitude, longitude)) {
            Log.d(LOG_TAG, "isHaveScheme && isPointOnMap");
            startNextActivity(savedHashes);
        } else if (isHaveScheme && !mapBinder.isInsideBorders(latitude, longitude)) {
            openAppStore();
        } else {
            startNextActivity(savedHashes);
        }
    }

    private void checkDevicePower() {
        // The device counts as powerful only with at most 1900 px on both sides, four or more
        // cores, and more than 2621440 of the memory value DeviceInfo reports; density is only
        // logged.
        final int coreCount = DeviceInfo.getNumberOfCPUCores();
        final long ram = DeviceInfo.getTotalMemory(this);

        final float density = getResources().getDisplayMetrics().density;
        LogUtils.debug(LOG_TAG, "density: " + density);

        Prefs.setDevicePower(!isHighResolution() && coreCount >= 4 && ram > 2621440);
    }

    private boolean isHighResolution() {
        int screenHeight = DimenUtil.getDisplayHeightPx();
        int screenWidth = DimenUtil.getDisplayWidthPx();
        // Either side alone is enough: a 1080 x 2160 screen counts as high resolution, while 1080
        // x 1900 does not.
        return screenHeight > 1900 || screenWidth > 1900;
    }

    private void openAppStore() {
        AllInOne.openInAppStore("splash");
    }

    private void startNextActivity(String savedHashes) {
        // Ready means a saved hash plus map data that exists, is up to date and is valid;
        // otherwise StartActivity opens with its own flag and no point extras.
        boolean isMapReady = checkMapReady(savedHashes);

        if (isMapReady) {
            Log.d(LOG_TAG, "All resources inside");
            // The old database is removed and NewMapOrDbService is started without notifications
            // before SearchGlActivity opens.
            removeOldDatabase();
            Intent service = new Intent(this, NewMapOrDbService.class);
            service.putExtra("show_notifications", false);
            startService(service);

            // The parsed point, zoom and label go along as extras; without a scheme link they are
            // 0, 0, 0 and empty.
            Intent startIntent = new Intent(this, SearchGlActivity.class);
            startIntent.putExtra("is_need_start_activity", true);
            startIntent.putExtra("map_trigger", "offline_map");
            startIntent.putExtra("zoom", zoom);
            startIntent.putExtra("label", label);
            startIntent.putExtra("latitude", latitude);
            startIntent.putExtra("longitude", longitude);
            startActivity(startIntent);

        } else {
            Intent startIntent = new Intent(this, StartActivity.class);
            startIntent.putExtra("is_need_easymap_activity", true);
            startActivity(startIntent);
        }
    }

    private boolean handleSchemeIntent() {
        Intent intent = getIntent();
        // Only ACTION_VIEW intents are parsed; any other launch returns false and routes as a
        // plain start.
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            Log.d(LOG_TAG, "uri.getSchemeSpecificPart(): " + uri.getSchemeSpecificPart());

            // The scheme-specific part drops the scheme, e.g. "geo:1.5,2.5" yields "1.5,2.5".
            String part = uri.getSchemeSpecificPart();

            if (part != null) {
                // scheme_1 counts every VIEW link that has a part; applyPoint logs scheme_2 for
                // each one that parses.
                sendFirebaseEvent("scheme_1");

                if (part.contains("mobotex.com")) {
                    // Known host prefixes are cut so the remaining text starts with the
                    // coordinates, e.g. "//mobotex.com?1.5,2.5" becomes "1.5,2.5".
                    part = part.replace("//www.mobotex.com?", "").replace("//mobotex.com?", "");
                }

                if (part.contains("maps.google.com")) {
                    part = part.replace("//www.maps.google.com/", "").replace("//maps.google.com/", "");
                }

                // Removes all whitespace and no-break spaces, and also every '|', because it sits
                // inside the character class.
                part = part.replaceAll("[\\s|\\u00A0]+", "");
                // Templates are tried in order and the first non-null point wins. A parser that
                // matches may set zoom and label before returning, while one that fails leaves all
                // fields unchanged.
                GeoPoint point;
                Log.d(LOG_TAG, "Template 0");

                // "lat,lon"
                point = parseCoordinates(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d(LOG_TAG, "Template 1");
                // "lat,lon?q=lat,lon(label)&z=zoom"
                point = parseQueryWithZoom(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d(LOG_TAG, "Template 2");
                // "lat,lon?z=zoom"
                point = parseZoomQuery(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d(LOG_TAG, "Template 3");
                // "0,0?q=lat,lon"
                point = parseZeroQuery(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d(LOG_TAG, "Template 4");
                // "?q=lat,lon?z=zoom"
                point = parseQueryZoom(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d(LOG_TAG, "Template 5");
                // "lat,lon?q=lat,lon(label)&z=zoom"
                point = parseQueryLabelZoom(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d(LOG_TAG, "Template 6");
                // "lat,lon?z=zoom&q=lat,lon"
                point = parseZoomFirstQuery(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                Log.d(LOG_TAG, "Template 7");
                // "0,0?q=lat,lon(label)"
                point = parseZeroQueryLabel(part);
                if (point != null) {
                    applyPoint(point);
                    return true;
                }

                // No template matched, so the text is reported to Flurry and Firebase, and false
                // sends the launch down the plain-start branch.
                sendEvent("scheme", "error", part);
                Log.d(LOG_TAG, "Template error: " + part);
                Bundle b = new Bundle();
                b.putString("value", part);
                logFirebaseEvent("scheme_error", b);
            }
        }

        return false;
    }

    private void removeOldDatabase() {
        try {
            // user_db.sqlite only supplies the databases directory; the file deleted is the one
            // whose name Settings returns.
            File dbFile = getDatabasePath("user_db.sqlite");
            String path = dbFile.getParent();

            String oldDbFileName = new Settings().getDbFileNameIfDbNotExisting(this);
            File oldDbFile = new File(path + "/" + oldDbFileName);

            boolean dbExists = oldDbFile.exists();

            if (dbExists) {
                boolean dbDeleted = oldDbFile.delete();

                if (dbDeleted)
                    Log.d(LOG_TAG, "Old db deleted");
                else
                    Log.d(LOG_TAG, "Error while deleting old db");
            }
        } catch (Exception e) {
            // Any failure is reported to Flurry and swallowed so the launch goes on.
            FlurryUtil.onError(LOG_TAG, "removeOldDatabase", e);
        }
    }

    private GeoPoint parseCoordinates(String part) {
        // Anchored at both ends, so only a bare "lat,lon" with a dot in each number matches, e.g.
        // "1.5,-2.5"; "1,2" does not.
        String regExp = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$";
        Matcher matcher = Pattern.compile(regExp).matcher(part);

        if (matcher.find()) {
            String val = part.substring(matcher.start(), matcher.end());
            return parseGeoPoint(val);
        }

        return null;
    }

    private GeoPoint parseQueryWithZoom(String part) {
        String regExp1 = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        Matcher matcher1 = Pattern.compile(regExp1).matcher(part);

        // The outer pattern is anchored, so it matches at most once, and the body returns on that
        // pass.
        while (matcher1.find()) {
            // [?q=] matches a single '?', 'q' or '='. On inputs that pass the first pattern, that
            // char is the '?' before "q=", so start + 3 skips "?q=" and end - 1 drops the '(' to
            // leave the pair.
            String regExp2 = "[?q=].+[.].+[,].+[.].+[(]";
            Matcher matcher2 = Pattern.compile(regExp2).matcher(part);

            if (matcher2.find()) {
                int start = matcher2.start() + 3;
                int end = matcher2.end() - 1;

                parseZoom(part);
                extractLabel(part);
                String val = part.substring(start, end);
                return parseGeoPoint(val);
            }
        }

        return null;
    }

    private GeoPoint parseZoomQuery(String part) {
        String regExp1 = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        Matcher matcher1 = Pattern.compile(regExp1).matcher(part);

        if (matcher1.find()) {
            // [?z] matches '?' or 'z', and greedy .+ reaches the 'z' of "?z=", so end - 2 cuts
            // "?z" off: in "1.0,2.0?z=12" the match ends at 9 and the pair is chars 0 to 7.
            String regExp2 = "^.+[.].+[,].+[.].+[?z]";
            Matcher matcher2 = Pattern.compile(regExp2).matcher(part);

            if (matcher2.find()) {
                parseZoom(part);
                int start = matcher2.start();
                int end = matcher2.end() - 2;

                String val = part.substring(start, end);
                return parseGeoPoint(val);
            }
        }

        return null;
    }

    private GeoPoint parseZeroQueryLabel(String part) {
        Log.d(LOG_TAG, "Part 1: " + part);
        String regExp = "^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)$";
        Matcher matcher1 = Pattern.compile(regExp).matcher(part);

        if (matcher1.find()) {
            Log.d(LOG_TAG, "Part 2: " + part.substring(matcher1.start(), matcher1.end()));
            // start + 1 skips the '=' and end - 1 drops the last '(' reached by greedy matching.
            regExp = "[=].+[.].+[,].+[.].+[(]";
            Matcher matcher2 = Pattern.compile(regExp).matcher(part);

            if (matcher2.find()) {
                int start = matcher2.start() + 1;
                int end = matcher2.end() - 1;

                extractLabel(part);
                String val = part.substring(start, end);
                return parseGeoPoint(val);
            }
        }

        return null;
    }

    private GeoPoint parseZeroQuery(String part) {
        Log.d(LOG_TAG, "Part 1: " + part);
        String regExp = "^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$";
        Matcher matcher1 = Pattern.compile(regExp).matcher(part);

        if (matcher1.find()) {
            Log.d(LOG_TAG, "Part 2: " + part.substring(matcher1.start(), matcher1.end()));
            regExp = "[=].+[.].+[,].+[.].+";
            Matcher matcher2 = Pattern.compile(regExp).matcher(part);

            if (matcher2.find()) {
                int start = matcher2.start() + 1;
                // the match runs to the end of the string, so there is no trailing delimiter to skip
                int end = matcher2.end();

                extractLabel(part);
                String val = part.substring(start, end);
                return parseGeoPoint(val);
            }
        }

        return null;
    }

    private GeoPoint parseQueryZoom(String part) {
        String regExp1 = "^\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        Matcher matcher1 = Pattern.compile(regExp1).matcher(part);

        if (matcher1.find()) {
            // Greedy .+ runs to the last '?', the one before "z=", so end - 1 stops right after
            // the second number.
            String regExp2 = "[=].+[.].+[,].+[.].+[?]";
            Matcher matcher2 = Pattern.compile(regExp2).matcher(part);

            if (matcher2.find()) {
                int start = matcher2.start() + 1;
                int end = matcher2.end() - 1;

                parseZoom(part);
                String val = part.substring(start, end);
                return parseGeoPoint(val);
            }
        }

        return null;
    }

    private GeoPoint parseQueryLabelZoom(String part) {
        String regExp1 = "^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        Matcher matcher1 = Pattern.compile(regExp1).matcher(part);

        if (matcher1.find()) {
            String regExp2 = "[=].+[.].+[,].+[.].+[(]";
            Matcher matcher2 = Pattern.compile(regExp2).matcher(part);

            if (matcher2.find()) {
                // start + 1 skips the '=' of "q=" and end - 1 drops the '(' so the pair after "q="
                // is read.
                int start = matcher2.start() + 1;
                int end = matcher2.end() - 1;

                parseZoom(part);
                extractLabel(part);
                String val = part.substring(start, end);
                return parseGeoPoint(val);
            }
        }

        return null;
    }

    private GeoPoint parseZoomFirstQuery(String part) {
        String regExp1 = "^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+&q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+$";
        Matcher matcher1 = Pattern.compile(regExp1).matcher(part);

        if (matcher1.find()) {
            // Greedy .+ reaches the only '?', so end - 1 keeps the leading pair; the pair after
            // "q=" is never read.
            String regExp2 = "^.+\\..+,.+\\..+\\?";
            Matcher matcher2 = Pattern.compile(regExp2).matcher(part);

            if (matcher2.find()) {
                int start = matcher2.start();
                int end = matcher2.end() - 1;

                parseZoom(part);
                extractLabel(part);
                String val = part.substring(start, end);
                return parseGeoPoint(val);
            }
        }

        return null;
    }

    private void extractLabel(String part) {
        // Greedy, so it spans the first '(' to the last ')': "(A)(B)" gives label "A)(B", and "()"
        // has no character between and leaves the label unchanged. A label written as "null"
        // becomes empty.
        String regExp = "[(].+[)]";
        Matcher matcher = Pattern.compile(regExp).matcher(part);

        while (matcher.find()) {
            int start = matcher.start() + 1;
            int end = matcher.end() - 1;

            label = part.substring(start, end);
            if (label.equals("null")) label = "";
        }
    }

    /**
     * Only latitude and longitude come from the point; zoom and label were already set by the
     * parser that produced it.
     */
    private void applyPoint(GeoPoint point) {
        latitude = point.getLatitude();
        longitude = point.getLongitude();
        sendFirebaseEvent("scheme_2");
    }

    /**
     * The last "z=<digits>" in the text is read. An overflowing number falls back to 0, and
     * without a match the zoom keeps its current value.
     */
    private void parseZoom(String part) {
        String regExp = "z=[0-9]+";
        Matcher matcher = Pattern.compile(regExp).matcher(part);

        String zoomString = "";
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            zoomString = part.substring(start, end);
            Log.d(LOG_TAG, "zoomString = " + zoomString);
        }

        if (!zoomString.isEmpty()) {
            try {
                String zoomStr = zoomString.replace("z=", "");
                zoom = Integer.parseInt(zoomStr);
            } catch (NumberFormatException e) {
                zoom = 0;
            }

            Log.d(LOG_TAG, "zoom = " + zoom);
        }
    }

    private GeoPoint parseGeoPoint(String value) {
        // Splits on commas with optional spaces around them. Anything but exactly two pieces
        // yields 0, 0, and each unparsable piece stays 0 on its own, e.g. "3.5,abc" gives 3.5, 0.
        List<String> coords = Arrays.asList(value.split("\\s*,\\s*"));
        double latitude = 0, longitude = 0;

        if (coords.size() == 2) {
            try {
                latitude = Double.parseDouble(coords.get(0));
            } catch (NumberFormatException e) {
            }

            try {
                longitude = Double.parseDouble(coords.get(1));
            } catch (NumberFormatException e) {
            }
        }

        // The result is never null, so a matched template always counts as a hit even when it
        // falls back to zeros.
        return new GeoPoint(latitude, longitude);
    }

    private boolean checkMapReady(String savedHashes) {
        // updateZipStatus is left empty, so any status reported through it is ignored here.
        final StartHelper helper = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(String status) {

            }
        };

        boolean isMapExist = helper.checkIsMapExists();
        if (!isMapExist)
            Log.d(LOG_TAG, "No map inside");

        boolean isHasDb = helper.isDbExistAndUpToDate(9);
        if (!isHasDb)
            Log.d(LOG_TAG, "No db or db is old");

        boolean mapValid = helper.checkIsMapFilesValid();
        if (mapValid)
            Log.d(LOG_TAG, "Map is valid");
        else
            Log.d(LOG_TAG, "Map is NOT valid");

        if (savedHashes.isEmpty())
            Log.d(LOG_TAG, "New launch");

        // All four checks run for their logs, but an empty saved hash alone makes the result
        // false.
        return !savedHashes.equals("") && isMapExist && isHasDb && mapValid;
    }

    public void logFirebaseEvent(String key, Bundle bundle) {
        // firebaseUtil is created in initApp, which runs before handleSchemeIntent, the caller
        // shown here.
        firebaseUtil.logEvent(key, bundle);
    }

    @Override
    public void sendFirebaseEvent(String key) {
        Bundle bundle = new Bundle();
        // Logs the key with an empty bundle; like logFirebaseEvent, it needs initApp to have
        // created firebaseUtil.
        firebaseUtil.logEvent(key, bundle);
    }

    @Override
    public void onResult(String name, String appId) {
        Log.d(LOG_TAG, "onFound. Name: " + name + ", appId: " + appId);

        if (mapBinder != null) {
            // Carries the parsed scheme point, zoom and label; this activity is passed as both of
            // the first two arguments.
            MyGeoPoint point = new MyGeoPoint(latitude, longitude, zoom, label);
            mapBinder.openRegion(this, this, appId, name, point, BindHelper.BindSource.Scheme);
        }
    }

    @Override
    public void sendEvent(final String category, String keyToSend, String eventToSend) {
        // A null or empty event becomes "load", e.g. sendEvent("scheme", "error", "") logs
        // {error=load}. The Flurry call is posted to the main thread, so callers on any thread can
        // use it.
        if (eventToSend == null || eventToSend.isEmpty()) {
            eventToSend = "load";
        }

        final Map<String, String> params = new HashMap<>();
        params.put(keyToSend, eventToSend);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(category, params);
            }
        });
    }

}
