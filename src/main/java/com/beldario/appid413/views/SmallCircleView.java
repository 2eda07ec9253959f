/*
 * Same pressed-state circular background as BigCircleView, except that each constructor also keeps
 * the Context it was given in a package-visible field.
 */
package com.beldario.appid413.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.appid413.R;

public class SmallCircleView extends ImageView {

    /**
     * Set from every constructor through storeContext; the same Context that was passed to
     * ImageView.
     */
    Context context;
    final String tag = "SmallCircleView";

    public SmallCircleView(Context context) {
        super(context);
        storeContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        storeContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        storeContext(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        storeContext(context);
    }

    private void storeContext(Context context) {
        this.context = context;
    }

    /**
     * Pressed shows circle_pressed unchanged; every other state shows a mutated copy of circle
     * filled with color, so other users of that resource are not recoloured. Entry order matters
     * because the first match wins and WILD_CARD matches all states. Both resources must be
     * GradientDrawable shapes for the casts to succeed. API 16 and later use setBackground, older
     * versions setBackgroundDrawable.
     */
    public void setPressedBackground(int color) {
        GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (shape != null) {
            shape.setColor(color);
            GradientDrawable shapePressed = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);
            StateListDrawable background = new StateListDrawable();
            background.addState(
                    new int[]{android.R.attr.state_pressed},
                    shapePressed
            );
            background.addState(
                    StateSet.WILD_CARD,
                    shape
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(background);
            } else {
                setBackgroundDrawable(background);
            }
        }
    }

}
