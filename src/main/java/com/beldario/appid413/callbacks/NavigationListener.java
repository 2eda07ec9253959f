/*
 * Declares what the navigation screen calls on its host: the current location and off-route
 * checks, route building and deletion, spoken text, and the GraphHopper instruction list.
 */
package com.beldario.appid413.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

public interface NavigationListener {

    void useMyLocation(boolean start);

    Location getLocation();

    boolean isOffRoute(Location location);

    void closeNavigatorFragment();

    boolean checkAndGenerateRoute();

    void deleteRoute(boolean fullReset);

    void speak(String voice);

    InstructionList getInstructions();
}
