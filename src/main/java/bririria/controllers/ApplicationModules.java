package bririria.controllers;

import java.util.Timer;

import bririria.helpers.ArrayRefreshTimer;
import bririria.helpers.GlobalTimer;

/**
 * Starts the timed background modules, each on its own timer so that a long reload in one does
 * not hold up the other.
 */
public class ApplicationModules {

    private final Timer globalTimer = new Timer("GlobalTimer");
    private final Timer refreshTimer = new Timer("ArrayRefreshTimer");

    /**
     * GlobalTimer every 10 minutes (it acts in the first 30 minutes after midnight), and
     * ArrayRefreshTimer every 5 seconds.
     */
    public void startModules() {
        globalTimer.schedule(new GlobalTimer(), 0, 10 * 60 * 1000);
        refreshTimer.schedule(new ArrayRefreshTimer(), 5 * 1000, 5 * 1000);
    }
}
