/*
 * Decides whether a map uses the v4 format, either from the app id alone or by looking for a
 * turn_costs file in the map folder.
 */
package com.beldario.appid413.helper;

import java.io.File;

public class V4Helper {

    private static final int V4_ID_LIMIT = 250;

    public static boolean isMapMustV4(String currentAppId) {
        // Ids that parse and are at most 250 count, so "200" gives true and "413" false.
        // Unparsable text maps to -1 and gives false.
        return appIdStrToInt(currentAppId) != -1 && appIdStrToInt(currentAppId) <= V4_ID_LIMIT;
    }

    public static boolean isV4Map(String currentAppId, String directoryMapsName) {
        // The parts are joined without a separator, so directoryMapsName must end with one, e.g.
        // /maps/ and id 413 give /maps/offlineMap413-gh/turn_costs.
        final String turnCostsPath = directoryMapsName + "offlineMap" + currentAppId + "-gh/turn_costs";

        File turnCostsFile = new File(turnCostsPath);
        return turnCostsFile.exists();
    }

    private static int appIdStrToInt(String id) {
        try {

            return Integer.parseInt(id);

        } catch (Exception ignored) {
            return -1;

        }
    }
}
