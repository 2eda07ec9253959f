/*
 * A view drawn as an oval filled with BackgroundColorProvider's main colour. It keeps whatever
 * visibility the layout gives it until showCircleWithAnimate makes it visible and grows it in.
 */
package com.beldario.appid413.map_module;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.beldario.appid413.theme.BackgroundColorProvider;

/**
 * Small round dot in the app colour that pops in to point at new content.
 */
public class CircleSmallView extends View {

    public CircleSmallView(Context context) {
        // Delegates so that both constructors build the same coloured oval background.
        this(context, null);
    }

    public CircleSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(new BackgroundColorProvider(context).getMainColor());
        setBackground(circle);
    }

    public void showCircleWithAnimate() {
        setVisibility(VISIBLE);
        // Scales from 0 to full size on both axes around the view's centre (pivot 0.5 of its own
        // size), so the dot grows outward from its middle over 300 ms.
        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(300);
        startAnimation(grow);
    }
}
