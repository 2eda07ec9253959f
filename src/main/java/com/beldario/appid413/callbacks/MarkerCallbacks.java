/*
 * Declares what the marker layer calls on the map host: adding, showing, removing and clearing
 * markers, fitting bounds, and checking pins, routes and blocked ids by string id. It also covers
 * tracking, navigation and audio flags, the drawer, zoom and view refresh, and saving or restoring
 * state.
 */
package com.beldario.appid413.callbacks;

import android.util.SparseArray;

import com.beldario.appid413.objects.Marker;

import java.util.HashMap;

public interface MarkerCallbacks {

    void setExtras(HashMap<String, String> extras);

    void openBuyScreen(int page);

    boolean hasRoute(String id);

    void addMarker(Marker marker);

    void showMarker(Marker marker);

    void applyBounds();

    void clearMarkers();

    boolean isReady();

    boolean hasPin(String serverId);

    void removeMarker(Marker marker);

    void clearRoute();

    void openDrawer();

    void startTracking();

    void pauseUpdates();

    boolean isTracking();

    boolean isAudioEnabled();

    boolean isNavigating();

    /**
     * Both state calls pass a SparseArray of string-to-string maps keyed by int. What the boolean
     * result means is left to the implementation.
     */
    boolean saveState(SparseArray<HashMap<String, String>> sparseArray);

    boolean restoreState(SparseArray<HashMap<String, String>> sparseArray);

    void refreshView();

    void animateZoom();

    boolean isBlocked(String id);
}
