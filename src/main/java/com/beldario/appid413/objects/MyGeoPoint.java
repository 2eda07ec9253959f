/*
 * Immutable serializable point with an optional zoom level and label.
 */
package com.beldario.appid413.objects;

import java.io.Serializable;

public class MyGeoPoint implements Serializable {

    private final double latitude;
    private final double longitude;
    private final int zoom;
    private final String label;

    public MyGeoPoint(double latitude, double longitude) {
        // The short form fills zoom 0 and an empty label rather than null, so getLabel does not
        // return null for points built this way.
        this(latitude, longitude, 0, "");
    }

    public MyGeoPoint(double latitude, double longitude, int zoom, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public String getLabel() {
        return label;
    }
}
