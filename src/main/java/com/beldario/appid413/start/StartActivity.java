/*
 * The app's first screen, built on StartJsonActivity, which supplies the preferences manager,
 * download helper, analytics objects, sqliteHash, status view and receiveData used here. It
 * applies the saved user language before the base context is attached, then sets the background
 * and title. Unless a download is already running, it asks for storage and location permissions on
 * Android M and later and then starts work. startWork creates the mobotex folder, starts
 * BinderService and calls receiveData. A permission result with this screen's request code always
 * moves on to startWork.
 */
package com.beldario.appid413.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid413.R;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.MyContextWrapper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.theme.BackgroundColorProvider;
import com.beldario.appid413.services.BinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends StartJsonActivity {

    private final int startRequestCode = 165;

    @Override
    protected void attachBaseContext(Context newBase) {


        // attachBaseContext runs before onCreate, so the language preference is read from the raw
        // context before any resources are loaded.
        preferencesManager = new MyPreferencesManager(newBase);
        String lang = preferencesManager.loadStringPreferences("user_lang_pref");


        // An empty user_lang_pref keeps the system language; any other value, for example "de",
        // wraps the context so that resources load in that language.
        if (!lang.isEmpty()) {

            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While a download is already in progress, the analytics events and the permission and
        // work start are all skipped, and only the layout is set up.
        final boolean isDownload = downloadHelper.isDownloading(2);

        if (!isDownload) {
            if (sqliteHash.equals("")) {



                firebaseUtil.logEvent("start_onCreate", new Bundle());
            } else {
                firebaseUtil.logEvent("start_old_onCreate", new Bundle());

            }
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.start_main_layout);

        final BackgroundColorProvider colorProvider = new BackgroundColorProvider(this);
        final int backgroundColor = colorProvider.getBackgroundColor();
        // A color of 0 is treated as unset and leaves the layout's own background.
        if (backgroundColor != 0) {
            layout.setBackgroundColor(backgroundColor);
        }

        TextView textView = ((TextView) findViewById(R.id.start_text));
        textView.setText(getString(R.string.app_name));


        if (!isDownload) {
            // From M on, dangerous permissions are requested at runtime; older versions grant them
            // at install, so work starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logFlurryEvent("start", "permission", "first");

                checkPermissions();
            } else {

                startWork();
            }
        }
    }

    private void startWork() {

        Log.d("StartActivity", "startWork");

        if (sqliteHash.equals("")) {



            firebaseUtil.logEvent("start_startWork", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_startWork", new Bundle());

        }

        // The result is ignored, because the folder may already exist.
        createMobotexFolder();

        // BinderService runs alongside receiveData, and nothing here waits for its files.
        startBinderService();
        statusView.setText(R.string.start_begin_receive_data);
        receiveData();
    }

    private void startBinderService() {
        Intent intent = new Intent(this, BinderService.class);
        startService(intent);
    }

    /**
     * Same fallback as in CopyDatabaseService: a null or empty appInfoId is sent as "load".
     */
    public void logFlurryEvent(String eventType, String category, String appInfoId) {
        String id = appInfoId != null && !appInfoId.isEmpty() ? appInfoId : "load";

        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put(category, id);
        FlurryUtil.logEvent(eventType, articleParams);
    }

    /**
     * Returns true only when the folder was missing and mkdirs created it; an existing folder and
     * a failed mkdirs both give false.
     */
    private boolean createMobotexFolder() {
        Helper helper = new Helper(StartActivity.this);
        String mobotexFolder = helper.getMobotexFolder();
        File file = new File(mobotexFolder);
        if (!file.isDirectory()) {
            return file.mkdirs();
        }
        return false;
    }

    private void checkPermissions() {

        // checkSelfPermission and requestPermissions exist only from M, and this check guards
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            final int writeStoragePermission = checkSelfPermission(Manifest.permission
                    .WRITE_EXTERNAL_STORAGE);
            final int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Only missing permissions are requested; with storage granted and location denied,
            // the request holds just ACCESS_FINE_LOCATION, and when none is missing work starts at
            // once.
            if (permissionsList.size() > 0) {
                Log.d("StartActivity", "hasStoragePermission = " + writeStoragePermission);
                Log.d("StartActivity", "permissionsList.size() = " + permissionsList.size());
                // onRequestPermissionsResult matches on this same code, so the two values must
                // stay equal.
                int fixedCode = 112;
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), fixedCode);
            } else {
                startWork();
            }
        } else {
            startWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int fixedCode = 112;
        // grantResults is not inspected, so startWork runs even when every permission is denied.
        if (requestCode == fixedCode) {
            startWork();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
