/*
 * Plain holder for one address string and its coordinates, filled through setters. Unset
 * coordinates stay 0.0 and the address stays null.
 */
package com.beldario.appid413.map_module.search;

/**
 * One geocoder result: the address text and its position.
 */
public class AddressItem {

    private String address;
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
