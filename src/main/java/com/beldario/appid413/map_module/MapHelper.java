/*
 * Turns stored marker rows into a sorted array of MarkersSorted and parses coordinates from those
 * rows. sortData reads the list sort preference and writes it into the static
 * MarkersSorted.sortType that compareTo reads. It wraps each row with its distance from an
 * optional location and its recommended flag, then sorts in reverse natural order. isPointInMap
 * checks a point against border strings read from Prefs.
 */
package com.beldario.appid413.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {
    private final int LIMIT_GOOGLE = 100;
    MyPreferencesManager myPreferencesManager;

    public MapHelper() {
    }

    public MapHelper(MyPreferencesManager myPreferencesManager) {
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * Returns null for null markers. Rows are read by key i for i from 0 to size()-1, and a null
     * location leaves every distance 0. Reverse order puts recommended markers first, then sorts
     * by name A to Z ignoring case when sortType is 1, otherwise nearest first: distances 5 and 2
     * end up as 2 before 5.
     */
    public MarkersSorted[] sortData(Location myLocation, SparseArray<HashMap<String, String>> markers) {
        Location itemLocation;
        int sortType = 0;

        if (myPreferencesManager != null) {
            sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
            Log.d("MapHelper", "sortType = " + sortType);
        }

        MarkersSorted array[];
        if (markers == null) {
            return null;
        }

        array = new MarkersSorted[markers.size()];

        // Static, so it governs every comparison in the sort below and any later sort until it is
        // overwritten.
        MarkersSorted.sortType = sortType;

        for (int i = 0; i < markers.size(); i++) {

            HashMap<String, String> item = markers.get(i);
            itemLocation = new Location("itemLocation");
            double latitude = getLatitudeFromHashMap(item);
            double longitude = getLongitudeFromHashMap(item);
            itemLocation.setLatitude(latitude);
            itemLocation.setLongitude(longitude);
            float distance = 0.0f;
            if (myLocation != null) {
                // distanceTo gives metres; dividing by 1000 turns, for example, 2500 m into 2.5
                // km.
                distance = myLocation.distanceTo(itemLocation)/1000; //final value in kilometers
            }

            String recommended = item.get("recommended");
            // Only the exact string 1 marks a recommended marker; a missing key counts as not
            // recommended.
            boolean isRecommended = recommended != null && recommended.equals("1");

            array[i] = new MarkersSorted(item, distance, isRecommended);
        }
        Arrays.sort(array, Collections.reverseOrder());

        Log.d("MapHelper", "markersUnSortedArray = " + array.length);

        return array;
    }

    /**
     * A missing item, a missing key and unparseable text all give 0.0, so such markers are placed
     * at latitude 0.
     */
    public static double getLatitudeFromHashMap(HashMap<String, String> item) {
        double latitude = 0.0;
        if (item != null) {
            String latitudeStr = item.get("latitude");
            if (latitudeStr != null) {
                try {
                    latitude = Double.parseDouble(latitudeStr);
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
        }
        return latitude;
    }

    /**
     * Same rules as the latitude reader: any missing or unparseable value gives 0.0.
     */
    public static double getLongitudeFromHashMap(HashMap<String, String> item) {
        double longitude = 0.0;
        if (item != null) {
            String longitudeStr = item.get("longitude");
            if (longitudeStr != null) {
                try {
                    longitude = Double.parseDouble(longitudeStr);
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
        }
        return longitude;
    }

    /**
     * Each border string that is empty or unparseable becomes 0.0. The test is strict, so a point
     * exactly on a border counts as outside. With west 10, east 20, south 40 and north 50, the
     * point at lat 45, lng 15 is inside, while lng 20 is not.
     */
    public static boolean isPointInMap(double lat, double lng) {
        String leftBorder = Prefs.getLeftBorder();
        String bottomBorder = Prefs.getBottomBorder();
        String rightBorder = Prefs.getRightBorder();
        String topBorder = Prefs.getTopBorder();
        double west = 0.0;
        double south = 0.0;
        double east = 0.0;
        double north = 0.0;

        if (!leftBorder.equals("")) {
            try {
                west = Double.parseDouble(leftBorder);
            } catch (NumberFormatException e) {
                west = 0.0;
            }
        }

        if (!bottomBorder.equals("")) {
            try {
                south = Double.parseDouble(bottomBorder);
            } catch (NumberFormatException e) {
                south = 0.0;
            }
        }

        if (!rightBorder.equals("")) {
            try {
                east = Double.parseDouble(rightBorder);
            } catch (NumberFormatException e) {
                east = 0.0;
            }
        }

        if (!topBorder.equals("")) {
            try {
                north = Double.parseDouble(topBorder);
            } catch (NumberFormatException e) {
                north = 0.0;
            }
        }

        if (west < lng && lng < east && south < lat && lat < north) {
            return true;
        }
        return false;
    }


}
