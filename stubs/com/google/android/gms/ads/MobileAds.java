// Stand-in for the Google Mobile Ads SDK entry point: no ad service is reached, initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
