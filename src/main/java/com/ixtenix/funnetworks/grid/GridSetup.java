/*
 * Decides when grid data is reloaded, and loads the grid button image. The constructor registers
 * itself as the static instance and clears stored grid data when a past download exists and the
 * saved data version differs from the app version code. checkGrid picks between a cache-only
 * GridChecker and a downloading one, based on stored timestamps, the refresh reason and
 * connectivity. downloadStarted and downloadFinished keep a counter that makes checkGrid return
 * early while it is above zero. showGridButton picks a button URL by page and loads the image. It
 * then publishes the image, flag and path on the UI thread and fires the grid-ready callback.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import org.json.JSONArray;

public class GridSetup {
    /**
     * checkGrid creates this once and this class never resets it, so later checkGrid calls do
     * nothing while it is non-null.
     */
    protected GridChecker checker;
    protected GridManager gridManager;
    protected SharedPreferences settings;
    /**
     * Guarded by the synchronized methods. Each downloadStarted needs a matching downloadFinished,
     * or downloadRunning stays true and checkGrid keeps returning early.
     */
    private int nDownloads;
    private boolean canShowGridButton = false;
    private Drawable gridButton;
    /**
     * Holds the most recently constructed GridSetup, read by the static gridDownloadRunning.
     */
    private static GridSetup instance;
    private String gridButtonPath;

    public GridSetup(GridManager gm) {
        GridSetup.instance = this;
        gridManager = gm;
        settings = gridManager.activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        // The version defaults to 1 when unset. Example: stored version 41, app version code 42,
        // and a nonzero lastGridDownload lead to clearing.
        int gridDataVersion = settings.getInt("gridDataVersion", 1);
        long lastGridDownload = settings.getLong("lastGridDownload", 0);
        if (lastGridDownload != 0 && gridDataVersion != Util.getVersionCode(gridManager.activity)) {
            Logger.debug("Grid", "Old Grid data version %s detected. Clearing...", gridDataVersion);
            SharedPreferences pushPrefs = gm.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // The same "prefs" file is read here; without "bsb_pid", push registration is redone
            // before the grid is cleared.
            if (!pushPrefs.contains("bsb_pid")) {
                PushNotifications.reRegister(gm.activity, true);
            }
            clearGrid();
        }
    }

    public void clearGrid() {
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains("updateUrl")) {
            editor.remove("updateUrl");
        }
        // Resetting lastGridDownload to 0 forces the next checkGrid to download. It also makes
        // getShowGridBtnName return null until new data arrives.
        editor.putBoolean("shown", true).putLong("lastGridDownload", 0).putLong("videoGalleryTs", 0).remove("gts").apply();
        Util.removeData(gridManager.activity, "gridData");
        Util.removeData(gridManager.activity, "jsonResponseUnity");
    }

    public String getShowGridBtnName() {
        String btnUrl = null;
        if (settings.getLong("lastGridDownload", 0) != 0
                && settings.contains("buttons")) {
            try {
                int page;
                JSONArray btnArray = new JSONArray(settings.getString("buttons", null));
                // gridPage is 0-based and page is 1-based, and pages past the end wrap around.
                // Example: 3 buttons and gridPage 4 give page 5, then ((4 % 3) + 1) = 2, which is
                // index 1. An empty array throws on the modulo; the catch below handles it and the
                // result stays null.
                page = settings.getInt("gridPage", 0) + 1;
                if (page > btnArray.length()) {
                    page = (((page - 1) % btnArray.length()) + 1);
                }
                btnUrl = btnArray.getString(page - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (btnUrl != null) { // Replace button size.
            // Every occurrence of "60.png" is replaced with the size resource followed by ".png".
            btnUrl = btnUrl.replace("60.png", gridManager.activity.getString(R.string.grid_button_size) + ".png");
        }
        return btnUrl;
    }

    public void showGridButton() {
        try {
            String btnName = getShowGridBtnName();
            URL gridBtnUrl = null;
            if (btnName != null) {
                gridBtnUrl = new URL(btnName);
            }
            // Tries the cached image first, then a fresh download, then the first file whose name
            // starts with "F_button". listFiles gives no guaranteed order.
            if (btnName != null) {
                gridButton = Util.loadImage(gridManager.activity, gridBtnUrl);
                if (gridButton == null) {
                    if (Util.downloadToFile(gridManager.activity, gridBtnUrl) != null) {
                        gridButton = Util.loadImage(gridManager.activity, gridBtnUrl);
                    } else {
                        // Try use old button from files dir.
                        File[] fileBtns = gridManager.activity.getFilesDir().listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String filename) {
                                return filename.startsWith("F_button");
                            }
                        });
                        if (fileBtns != null && fileBtns.length > 0) {
                            // The URL is switched to the old file, so the path computed on the UI
                            // thread points at it.
                            gridBtnUrl = Util.createURL(fileBtns[0].getName());
                            gridButton = Util.loadImage(gridManager.activity, gridBtnUrl);
                        }
                    }
                }
            }
            final ImageView extrabtn = (ImageView)gridManager.activity.findViewById(gridManager.gridButtonId);
            final URL finalUrl = gridBtnUrl;
            // The flag and path are assigned only when this runnable runs. The callback fires even
            // when no image was loaded.
            gridManager.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (extrabtn != null) {
                        extrabtn.setImageDrawable(gridButton);
                    }
                    canShowGridButton = (gridButton != null);
                    // The path is the file in app private storage whose name Util.createFileName
                    // derives from the URL.
                    gridButtonPath = (canShowGridButton && finalUrl != null) ? gridManager.activity.getFileStreamPath(Util.createFileName(finalUrl)).getAbsolutePath() : null;

                    final GridManager.OnGridReadyCallback onGridReadyCallback = gridManager.getOnGridReadyCallback();
                    if (onGridReadyCallback != null) {
                        onGridReadyCallback.onGridReady();
                    }
                }
            });
        } catch (Exception e) {
            // A failure before the runnable is posted, such as a malformed URL, means the UI is
            // not updated and the callback does not fire.
            Logger.warning(GridManager.TAG, e.getMessage(), e);
        }
    }

    public synchronized void checkGrid(String referrer, GridRefreshReason reason) {
        if (downloadRunning()) return;
        if (checker == null) {
            long lastGridDownload = settings.getLong("lastGridDownload", 0);
            boolean shown = settings.getBoolean("shown", true);
            boolean lastConnectivityWasWifi = settings.getBoolean("lastConnectivityWasWifi", true);
            boolean conditionalDownload = false;
            // Redownload of grid if user has changed connectivity for better one
            if (shown && !lastConnectivityWasWifi && Util.isWifi(gridManager.activity)) {
                conditionalDownload = true;
            }
            // Build type 0 or lower uses the debug interval; otherwise the interval is 1440
            // minutes, which is 24 hours.
            long gridCheckInterval = AppConfig.getO7BuildType() <= 0 ? GridManager.gridCheckIntervalMillisDebug : 1440 * 60 * 1000L;
            long defaultNextGridTs = lastGridDownload + gridCheckInterval;
            // The stored value is a string; if it cannot be parsed, the default is kept. Taking
            // the minimum lets the stored value shorten the wait but never extend it past the
            // interval. Example: lastGridDownload 1,000 gives a default of 86,401,000; a stored
            // 50,000 wins.
            String nextGridTsStr = settings.getString("nextGridTs", defaultNextGridTs + "");
            Logger.debug("Grid", "nextGridTs = %s", nextGridTsStr);
            long nextGridTs = defaultNextGridTs;
            try {
                nextGridTs = Long.parseLong(nextGridTsStr);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            long currentTime = System.currentTimeMillis();
            // Use cached data unless the grid data expired, a refresh was requested,
            // connectivity improved or nothing was downloaded yet.
            if (currentTime < Math.min(nextGridTs, defaultNextGridTs)
                    && reason == GridRefreshReason.NONE
                    && !conditionalDownload
                    && lastGridDownload != 0) {
                // The false flag means no download happens, so the counter is raised only in the
                // other branch, and there before start.
                checker = new GridChecker(this, false, referrer, GridRefreshReason.NONE);
            } else {
                checker = new GridChecker(this, true, referrer, reason);
                downloadStarted();
            }
            checker.start();
        }
    }

    public synchronized void downloadStarted() {
        Logger.debug("==1050==", "downloadStarted");
        nDownloads++;
    }

    public synchronized void downloadFinished() {
        Logger.debug("==1050==", "downloadFinished");
        nDownloads--;
    }

    public synchronized boolean downloadRunning() {
        boolean run = nDownloads > 0;
        Logger.debug("==1050==", "downloadRunning = %s", run);
        return run;
    }

    /**
     * Returns false when no GridSetup has been constructed yet.
     */
    public static boolean gridDownloadRunning() {
        return (instance != null && instance.downloadRunning());
    }

    public boolean isCanShowGridButton() {
        // A loaded button is not enough; the grid HTML URL must also exist.
        return (canShowGridButton && GridManager.getGridHtmlUrl(gridManager.activity) != null);
    }

    public Drawable getGridButtonDrawable() {
        return gridButton;
    }

    public String getGridButtonPath() {
        return gridButtonPath;
    }
}
