package com.beldario.appid413.viewholders;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.views.BigCircleView;
import com.beldario.appid413.views.SmallCircleView;

/**
 * The map screen's views as BaseMapActivity finds them, under the activity's names and under the
 * MapViewController names of the holder it extends.
 */
public class ActivityViewHolder extends com.beldario.appid413.holder.ActivityViewHolder {

    public final BigCircleView circleButton;
    public final FrameLayout adsContainer;
    public final Toolbar toolbar;
    public final Button relationsBackButton;
    public final LinearLayout bigCircles;
    public final TextView licenseText;

    public ActivityViewHolder(BigCircleView plus, BigCircleView minus, BigCircleView circle, BigCircleView myPosition,
                              SmallCircleView compass, SmallCircleView threeD, CardView relationsCard,
                              Button relationsBackButton, LinearLayout bigCircles, TextView licenseText,
                              FrameLayout mapContainer, FrameLayout compassContainer, FrameLayout threeDContainer,
                              Toolbar toolbar, CoordinatorLayout mapMain, FrameLayout mapFrameContainer,
                              ListView resultsContainer, TextView noSearchResult, FrameLayout adsContainer) {
        addButton = plus;
        removeButton = minus;
        directionsButton = circle;
        myLocationButton = myPosition;
        compassButton = compass;
        threeDButton = threeD;
        firstTopCircles = compassContainer;
        secondTopCircles = threeDContainer;
        statusBarContainer = mapMain;
        contentView = mapContainer;
        adContainer = adsContainer;
        statusBarOffsetView = toolbar;
        toolbarOffsetView = resultsContainer;
        secondToolbarOffsetView = noSearchResult;
        thirdToolbarOffsetView = relationsCard;
        this.circleButton = circle;
        this.adsContainer = adsContainer;
        this.toolbar = toolbar;
        this.relationsBackButton = relationsBackButton;
        this.bigCircles = bigCircles;
        this.licenseText = licenseText;
        this.mapFrameContainer = mapFrameContainer;
    }
}
