package com.beldario.appid413.start;

import android.os.Bundle;

/**
 * Steps of the start screen between the database check and the menu fetch: receiveData starts the
 * fetch, proceedToMap goes on to the database check, and a failed database download opens the map.
 */
public abstract class StartCheckActivity extends StartInitActivity {

    protected String sqliteHash = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken after super.onCreate has run. The field keeps this value, not later changes to
        // oldHash.
        sqliteHash = oldHash;
    }

    protected abstract void loadMainMenu();

    protected void receiveData() {
        loadMainMenu();
    }

    protected void proceedToMap() {
        checkDbUpdate();
    }

    public void onDownloadFailed() {
        setStatus("Database download failed");
        // The map opens even without a database, after the status is shown.
        openMap();
    }
}
