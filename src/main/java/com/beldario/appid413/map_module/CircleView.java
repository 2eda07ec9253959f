/*
 * A TextView shown as an oval in the main colour with white, centred text, used as a count badge.
 * Callers set the number with setCircleText and call startVibration to shake the badge sideways.
 */
package com.beldario.appid413.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.beldario.appid413.theme.BackgroundColorProvider;

/**
 * Round count badge in the app colour.
 */
public class CircleView extends TextView {

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(new BackgroundColorProvider(context).getMainColor());
        setBackground(circle);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setCircleText(String text) {
        setText(text);
    }

    /**
     * A short sideways shake that draws attention to an empty count.
     */
    public void startVibration() {
        // The shift is 4 dp converted to pixels by the screen density, e.g. 8 px at density 2.
        TranslateAnimation shake = new TranslateAnimation(0, getResources().getDisplayMetrics().density * 4, 0, 0);
        shake.setDuration(50);
        shake.setRepeatMode(Animation.REVERSE);
        // With REVERSE, a repeat count of 7 gives 8 passes of 50 ms that alternate out and back,
        // about 400 ms in all. The last pass runs back, so the badge ends where it started.
        shake.setRepeatCount(7);
        startAnimation(shake);
    }
}
