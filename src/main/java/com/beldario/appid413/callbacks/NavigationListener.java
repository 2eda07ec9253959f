package com.beldario.appid413.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Navigation hooks. isOffRoute judges a given Location, and getInstructions returns a GraphHopper
 * InstructionList.
 */
public interface NavigationListener {

    void setEnabled(boolean b);

    Location getLocation();

    boolean isOffRoute(Location location);

    void recalculate();

    boolean isRunning();

    void setAutoRecenter(boolean b);

    void speak(String voice);

    InstructionList getInstructions();
}
