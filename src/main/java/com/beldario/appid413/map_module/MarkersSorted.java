package com.beldario.appid413.map_module;

import java.util.HashMap;

public class MarkersSorted implements Comparable {
    final String LOG_TAG = "MarkersSorted";
    public HashMap<String, String> item;
    public float distance = 0.0f;
    public static int sortType;
    private boolean isRecommended = false;

    /**
     * A recommended marker compares greater than one that is not, so after reverse sorting it
     * lands first. Two of the same kind are ordered by name or distance.
     */
    @Override
    public int compareTo(Object another) {
        MarkersSorted o2 = (MarkersSorted) another;
        if (isRecommended != o2.isRecommended) {
            return isRecommended ? 1 : -1;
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
