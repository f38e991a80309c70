/*
 * Background thread that runs one grid check for a GridSetup: either a full setupGrid download, or
 * a refresh of the grid button and the ad provider setup from stored data. However it ends, it
 * clears the setup's checker field under the setup's lock, so the setup no longer refers to a
 * finished check.
 */
package com.ixtenix.funnetworks.grid;

import com.ixtenix.funnetworks.GridRefreshReason;

/**
 * One grid check of a GridSetup: downloads the grid, or, while the stored grid is still valid,
 * shows it again (button, ready callback) and hands the stored ad providers on. When done, the
 * setup may start the next check.
 */
public class GridChecker extends Thread {
    private final GridSetup gridSetup;
    private final boolean download;
    private final String referrer;
    private final GridRefreshReason reason;

    public GridChecker(GridSetup gridSetup, boolean download, String referrer, GridRefreshReason reason) {
        this.gridSetup = gridSetup;
        this.download = download;
        this.referrer = referrer;
        this.reason = reason;
    }

    @Override
    public void run() {
        GridManager gm = gridSetup.gridManager;
        try {
            if (download) {
                // setupGrid ends with GridSetup.downloadFinished, matching checkGrid's downloadStarted
                gm.setupGrid(referrer, reason);
            } else {
                // This is the stored-grid path: it makes no download, only shows the button and
                // passes the stored providers to the callbacks.
                gridSetup.showGridButton();
                GridManager.setupAdProviders(gm.adProvidersCallback, gm.activity, false);
                GridManager.setupVideoAdProviders(gm.videoAdProvidersCallback, gm.activity, false);
            }
        } finally {
            // Runs in finally, so an exception from setupGrid still clears the checker; the lock
            // is the GridSetup object itself.
            synchronized (gridSetup) {
                gridSetup.checker = null;
            }
        }
    }
}
