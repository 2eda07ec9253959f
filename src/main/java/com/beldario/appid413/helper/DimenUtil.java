/*
 * Converts dp sizes to pixels and reads the screen size, all from the system display metrics,
 * except the toolbar height, which uses the given context's theme and resources.
 */
package com.beldario.appid413.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtil {

    /**
     * The theme's action bar height, or 56dp when the theme defines none.
     */
    public static int getToolbarHeightPx(Context context) {
        TypedValue value = new TypedValue();
        // Passing true resolves theme references, so value.data holds a packed dimension that
        // complexToDimensionPixelSize turns into whole pixels.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return roundedDpToPx(56);
    }

    public static int roundedDpToPx(float dp) {
        // Rounds rather than truncates: 3dp at density 1.5 is 4.5, which becomes 5 pixels.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getDisplayHeightPx() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidthPx() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
