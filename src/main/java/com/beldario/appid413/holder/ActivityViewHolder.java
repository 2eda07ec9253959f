/*
 * Holds the map screen's views so other code can reach them without looking them up. The
 * constructor takes views named for their place in the layout and stores them under fields named
 * for their role; for example, the search results list becomes toolbarOffsetView.
 */
package com.beldario.appid413.holder;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.views.BigCircleView;
import com.beldario.appid413.views.SmallCircleView;

/**
 * The map screen's controls and offset views, as BaseMapActivity finds them and MapViewController
 * lays them out. topOffsetView is optional and may stay null.
 */
public class ActivityViewHolder {

    public BigCircleView addButton;
    public BigCircleView removeButton;
    public BigCircleView directionsButton;
    public BigCircleView myLocationButton;
    public SmallCircleView compassButton;
    public SmallCircleView threeDButton;
    public FrameLayout firstTopCircles;
    public FrameLayout secondTopCircles;
    public CoordinatorLayout statusBarContainer;
    public FrameLayout contentView;
    public FrameLayout adContainer;
    public Toolbar toolbar;
    public ListView toolbarOffsetView;
    public TextView secondToolbarOffsetView;
    public CardView thirdToolbarOffsetView;
    public FrameLayout mapFrameContainer;
    public View topOffsetView;
    /**
     * Only these three fields are final and set once in the constructor; the others are public and
     * can be reassigned.
     */
    public final Button relationsBackButton;
    public final LinearLayout bigCircles;
    public final TextView licenseText;

    /**
     * Many parameters share a type, so swapping two arguments still compiles but puts the views in
     * the wrong fields.
     */
    public ActivityViewHolder(BigCircleView plus, BigCircleView minus, BigCircleView circle, BigCircleView myPosition,
                              SmallCircleView compass, SmallCircleView threeD, CardView relationsCard,
                              Button relationsBackButton, LinearLayout bigCircles, TextView licenseText,
                              FrameLayout mapContainer, FrameLayout compassContainer, FrameLayout threeDContainer,
                              Toolbar toolbar, CoordinatorLayout mapMain, FrameLayout mapFrameContainer,
                              ListView resultsContainer, TextView noSearchResult, FrameLayout adsContainer) {
        // In order, plus, minus, circle and myPosition become the add, remove, directions and
        // my-location buttons.
        addButton = plus;
        removeButton = minus;
        directionsButton = circle;
        myLocationButton = myPosition;
        compassButton = compass;
        threeDButton = threeD;
        // compassContainer becomes firstTopCircles and threeDContainer becomes secondTopCircles.
        firstTopCircles = compassContainer;
        secondTopCircles = threeDContainer;
        // mapMain becomes statusBarContainer and mapContainer becomes contentView.
        statusBarContainer = mapMain;
        contentView = mapContainer;
        adContainer = adsContainer;
        this.toolbar = toolbar;
        // The results list, the no-result text and the relations card become the first, second and
        // third toolbar offset views, in that order.
        toolbarOffsetView = resultsContainer;
        secondToolbarOffsetView = noSearchResult;
        thirdToolbarOffsetView = relationsCard;
        this.relationsBackButton = relationsBackButton;
        this.bigCircles = bigCircles;
        this.licenseText = licenseText;
        this.mapFrameContainer = mapFrameContainer;
    }
}
