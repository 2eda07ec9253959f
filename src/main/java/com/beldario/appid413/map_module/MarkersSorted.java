package com.beldario.appid413.map_module;

import java.util.HashMap;

public class MarkersSorted implements Comparable {
    final String LOG_TAG = "MarkersSorted";
    public HashMap<String, String> item;
    public float distance = 0.0f;
    public static int sortType;
    private boolean isRecommended = false;

    /**
     * A recommended marker always compares greater, so after reverse sorting it lands first. When
     * both are recommended the order is not consistent.
     */
    @Override
    public int compareTo(Object another) {
        MarkersSorted o2 = (MarkersSorted) another;
        if (isRecommended) {
            return 1;
        }
        // Name ordering applies only when both names exist; otherwise it falls back to distance.
        if (sortType == 1 && o2.item.get("name")!=null && item.get("name")!=null) {
            return o2.item.get("name").compareToIgnoreCase(item.get("name"));
        } else {
            return Float.compare(o2.distance, this.distance);
        }
    }

    public MarkersSorted (HashMap<String, String> item, float distance, boolean setRecommended) {
        this.item = item;
        this.distance = distance;
        this.isRecommended = setRecommended;
    }
}
