// Stand-in for vtm-android's AndroidBitmap (org.oscim.android.canvas.AndroidBitmap), which no
// registry serves: VTM's bitmap type (org.oscim.backend.canvas.Bitmap) over an Android Bitmap, as a
// marker symbol's image. Size and pixels come from the Android bitmap; with no GL renderer (see
// org.oscim.android.MapView), nothing is uploaded to a texture.
package org.oscim.android.canvas;

import org.oscim.backend.canvas.Bitmap;

import java.io.ByteArrayOutputStream;

public class AndroidBitmap implements Bitmap {
    private android.graphics.Bitmap bitmap;

    public AndroidBitmap(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void recycle() {
        bitmap.recycle();
    }

    @Override
    public int[] getPixels() {
        int[] pixels = new int[getWidth() * getHeight()];
        bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        return pixels;
    }

    @Override
    public void eraseColor(int color) {
        bitmap.eraseColor(color);
    }

    @Override
    public void uploadToTexture(boolean replace) {
    }

    @Override
    public boolean isValid() {
        return !bitmap.isRecycled();
    }

    @Override
    public byte[] getPngEncodedData() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Override
    public void scaleTo(int width, int height) {
        bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
