package com.beldario.appid413.maps;

/**
 * Overlay toggles of the directions screen: setCatalogShown(boolean) follows whether the catalog is
 * shown, onRoutePanelClosed(boolean) is called when the route panel closes. No overlay view is
 * bound to them, so both keep nothing.
 */
public class MapOverlayController {

    /**
     * Both methods are empty, so they may be called at any time with no effect.
     */
    public void setCatalogShown(boolean show) {
    }

    public void onRoutePanelClosed(boolean show) {
    }
}
