package com.beldario.appid413.callbacks;

/**
 * The directions panel's hooks into the map screen that hosts it.
 */
public interface MapCallbacks {

    boolean checkAndGenerateRoute();

    void closeDirectionFragment();

    void restoreEndDirection();

    void restoreStartDirection();

    void onDrawerClosed();

    void swapDirections();

    void pickFromFavorites(boolean start);

    void useMyLocation(boolean start);

    void openCatalog(boolean start);

    void openDirectionFragment(boolean loadHistory);

    void setEndLocation(double lat, double lon, String label);
}
