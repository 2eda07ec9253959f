package com.beldario.appid413.maps;

/**
 * Overlay toggles of the directions screen: a(boolean) follows whether the catalog is shown,
 * b(boolean) is called when the route panel closes. No overlay view is bound in this build, so
 * both keep nothing.
 */
public class MapOverlayController {

    public void a(boolean show) {
    }

    public void b(boolean show) {
    }
}
