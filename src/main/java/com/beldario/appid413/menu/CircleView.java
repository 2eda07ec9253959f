/*
 * Draws a filled circle of the given radius with paint, centred on the view's top-left corner, so
 * only the quarter inside the view's bounds shows; both package-private fields must be set before
 * drawing.
 */
package com.beldario.appid413.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CircleView extends View {
    Paint paint;

    float radius;

    public CircleView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);

        // filled circle centred at the view's origin
        canvas.drawCircle(0,0,radius,paint);

    }

}
