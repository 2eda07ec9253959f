package com.beldario.appid413.callbacks;

/**
 * The catalog's hooks into the map screen: places shown on the map, and a place picked as a route point.
 */
public interface TripCallbacks {

    void hideSoftKeyboard();

    void removeCatalogFragment();

    void closeSearch();

    void showTopCircles();

    void setMapTitle(boolean muted, String title);

    void showMapPlaces(String mapId);

    void showPlaceById(String serverId);

    void sendRoute(String latitude, String longitude, String name, boolean routeFrom);
}
