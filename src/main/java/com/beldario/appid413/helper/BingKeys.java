/*
 * Returns one of three Bing Maps keys, chosen at random on each call.
 */
package com.beldario.appid413.helper;

import java.util.Random;

public class BingKeys {

    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";

    static String[] keys = {key1, key2, key3};

    public static String getKey() {
        return keys[randInt(0, keys.length - 1)];
    }

    private static int randInt(int min, int max) {
        Random rand = new Random();
        // With min 0 and max 2, nextInt(3) gives 0 to 2, so the result is always a valid index.
        return rand.nextInt((max - min) + 1) + min;
    }
}
