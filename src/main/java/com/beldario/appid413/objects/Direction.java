/*
 * Serializable route end point with a name, coordinates and a flag for the user's own position, so
 * it can be passed in an Intent or Bundle. The coordinates start at 0.0 and the flag at false
 * until the setters are called.
 */
package com.beldario.appid413.objects;

import java.io.Serializable;

/**
 * A route end point; 0,0 means not set yet.
 */
public class Direction implements Serializable {

    private String name;
    private double latitude;
    private double longitude;
    private boolean myPosition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isMyPosition() {
        return myPosition;
    }

    public void setMyPosition(boolean myPosition) {
        this.myPosition = myPosition;
    }
}
