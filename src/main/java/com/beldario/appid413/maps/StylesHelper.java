/*
 * Chooses which map style key to load, from the user's saved choice, whether the device is
 * powerful, and a style value received from the web. A saved value of 0 means automatic.
 * resolveStyle turns every combination into index 0 or 1 of styleValues, while the positions in
 * styleLabels match the saved values 0 to 2.
 */
package com.beldario.appid413.maps;

import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.helper.Prefs;

public class StylesHelper {
    private static final String[] styleValues = new String[]{
            "low0.10",
            "high0.10",
    };
    public static final CharSequence[] styleLabels = new CharSequence[]{
            " Auto ",
            " Low ",
            " High ",
    };

    public static String getStyleKey() {
        int i = resolveStyle();
        if (i == 0 || i == 1) return styleValues[i];
        return styleValues[1];
    }

    /**
     * Worked cases: saved 0 on a powerful device gives 2, then index 1. Saved 0 otherwise uses the
     * web value: 0 to 2 gives index 0, and anything else gives index 1. Saved 1 gives index 0, and
     * any other saved value gives index 1.
     */
    private static int resolveStyle() {
        int s = getSavedStyle();
        if (Prefs.isDevicePower() && s == 0) {
            // if we can display high res, then do it by default
            s = 2;
        } else if (s == 0) {
            s = getWebStyle();
        }
        // high style maps to the second style value, everything else to the first
        if (s == 2) s = 1;
        else s = 0;

        return s;
    }

    public static int getSavedStyle() {
        int res = Prefs.getSavedMapStyle();
        LogUtils.debug("StylesHelper", "Saved style: " + res);
        if (res == 0) {
            return 0;
        } else if (res == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    private static int getWebStyle() {
        int res = Prefs.getMapStyleFromWeb();
        if (res >= 0 && res <= 2) return 1;
        else return 2;
    }
}
