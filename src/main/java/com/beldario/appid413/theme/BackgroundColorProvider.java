package com.beldario.appid413.theme;

import android.content.Context;

/**
 * The app's brand colour, used for the status bar, buttons, texts and action bars.
 */
public class BackgroundColorProvider {

    /**
     * Opaque colour (alpha ff). All three getters return it, and the context is ignored.
     */
    private static final int BRAND_COLOR = 0xff1a6856;

    public BackgroundColorProvider(Context context) {
    }

    public int getBackgroundColor() {
        return BRAND_COLOR;
    }

    public int getMainColor() {
        return BRAND_COLOR;
    }

    public int getColor() {
        return BRAND_COLOR;
    }
}
