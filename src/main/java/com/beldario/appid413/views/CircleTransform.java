/*
 * Picasso calls transform on the loaded bitmap and caches the result under key(), so the key
 * includes radius, margin and colour, the three values that change the output. The image is
 * painted through a clamped BitmapShader into a rounded rectangle on a new ARGB bitmap of the same
 * size. A ring is then stroked just inside that rectangle, and the source is recycled because a
 * different bitmap is returned.
 */
package com.beldario.appid413.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to a rounded shape (corner radius in pixels, inset
 * by margin) and draws a ring in the given colour around it.
 */
public class CircleTransform implements Transformation {

    private final int radius;
    private final int margin;
    private final int color;

    public CircleTransform(int radius, int margin, int color) {
        this.radius = radius;
        this.margin = margin;
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF bounds = new RectF(margin, margin, width - margin, height - margin);

        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
        image.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, radius, radius, image);

        // The ring is a twentieth of the shorter side, with a floor of 2 px: a 200×100 image gives
        // 5 px, and a 30×30 one gives 1.5, raised to 2.
        float ringWidth = Math.max(2f, Math.min(width, height) / 20f);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(ringWidth);
        ring.setColor(color);
        // Inset by half the stroke width, since a stroke is centred on its path; this keeps the
        // whole ring within the image's rounded edge.
        bounds.inset(ringWidth / 2, ringWidth / 2);
        canvas.drawRoundRect(bounds, radius, radius, ring);

        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circle(radius=" + radius + ", margin=" + margin + ", color=" + color + ")";
    }
}
