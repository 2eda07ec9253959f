/*
 * Abstract activity base that prepares one interstitial ad per instance. onCreate registers the
 * activity with ActivityTracker, then builds the ad with the unit id stored under "admob_number"
 * and starts loading it. Subclasses or callers then use showAdIfReady, which shows the ad only
 * when the device is online and loading has finished.
 */
package com.beldario.appid413.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid413.callbacks.PlayerCallbacks;
import com.beldario.appid413.helper.AdmobUtil;

public abstract class InterstitialActivity extends BaseDirectionsActivity implements PlayerCallbacks {

    public static String bannerTag = "banner_tag";
    public static String encodedValue = "066580bd4b3a7578d1640b7df6000998184f82aca3c5a563";
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.register(this);
        loadInterstitialAd();
    }

    // creates the interstitial ad and starts loading it
    private void loadInterstitialAd() {
        String admobNumber = preferences.loadStringPreferences("admob_number");

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(admobNumber);

        AdRequest adRequest = AdmobUtil.getRequest();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void showAdIfReady() {
        // interstitialAd is assigned in onCreate, so this must run after it; while the ad is still
        // loading, nothing is shown and the call has no effect.
        if (NetworkChecker.isOnline(this) && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
