package com.beldario.appid413.holder;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid413.views.BigCircleView;
import com.beldario.appid413.views.SmallCircleView;

/**
 * The map screen's controls and offset views as MapViewController lays them out. topOffsetView
 * is optional and may stay null.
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
    public Toolbar statusBarOffsetView;
    public ListView toolbarOffsetView;
    public TextView secondToolbarOffsetView;
    public CardView thirdToolbarOffsetView;
    public FrameLayout mapFrameContainer;
    public View topOffsetView;
}
