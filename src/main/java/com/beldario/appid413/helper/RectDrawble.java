/*
 * A ShapeDrawable whose paint takes the given color; with no shape set, it fills its bounds as a
 * rectangle.
 */
package com.beldario.appid413.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color) {
        final Paint paint = getPaint();
        paint.setColor(color);
    }
}
