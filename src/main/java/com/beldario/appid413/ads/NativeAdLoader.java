package com.beldario.appid413.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Builds the rows of native ads: an ad row is an empty FrameLayout, the row type MarkersAdapter
 * recognises as an ad.
 */
public class NativeAdLoader {

    public NativeAdLoader(Context context) {
    }

    /**
     * Each call returns a new, childless FrameLayout; parent is not attached to and the context is
     * the inflater's.
     */
    public View createAdView(LayoutInflater inflater, ViewGroup parent) {
        return new FrameLayout(inflater.getContext());
    }
}
