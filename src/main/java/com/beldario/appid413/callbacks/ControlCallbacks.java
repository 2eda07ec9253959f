package com.beldario.appid413.callbacks;

/**
 * The toolbar search's hooks into the map screen.
 */
public interface ControlCallbacks {

    void onSearchCleared();

    void removeCatalogFragment();

    void showMessage(String message);

    void setLoading(boolean status);

    void setControlsVisible(boolean visible);

    void hideInfoWindow();

    void onSearchClosed();
}
