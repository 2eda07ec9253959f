/*
 * Circular image view whose background can be set to a circle filled with a chosen colour that
 * switches to a separate pressed-circle drawable while touched. The constructors only pass through
 * to ImageView; setPressedBackground builds and applies the state list.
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

public class BigCircleView extends ImageView {

    public BigCircleView(Context context) {
        super(context);
    }

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both resources must be GradientDrawable shapes or the casts throw ClassCastException. The
     * normal circle is mutated before recolouring so views sharing that resource keep their
     * colour; the pressed shape is used as is. Pressed is added first because StateListDrawable
     * takes the first matching entry and WILD_CARD matches every state.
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
