package com.beldario.appid413.objects;

import java.io.Serializable;
import java.util.Random;

/**
 * A point the user puts on the map; the id is a random int as text, like the server ids of user
 * records.
 */
public class Marker implements Serializable {

    private String id;
    private String name;
    private double latitude;
    private double longitude;

    /**
     * Each call replaces the id; before the first call getId returns null. The id spans the whole
     * int range, so it may start with a minus sign.
     */
    public void generateRandomId() {
        id = String.valueOf(new Random().nextInt());
    }

    public String getId() {
        return id;
    }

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
}
