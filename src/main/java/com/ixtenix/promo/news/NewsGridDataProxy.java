/*
 * Reads the cached grid JSON, checks its "gts" timestamp against the last one saved in shared
 * preferences, keeps the accepted grid in memory and pushes it to the registered OnDataLoad
 * callbacks. setContext and setGridDataEventReporter have to come before init, and init before
 * onGridReady, because init opens the preferences and runs a version check that reports through
 * the reporter. On first run or after an app upgrade that check removes the saved grid time, so
 * the next grid is compared against epoch and counts as fresh. Missing timestamps, older grids,
 * accepted grids and app updates are each reported to GridDataEventReporter.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and manages FT News data, so that this data is ready for use as soon as possible.
 *
 * @exclude
 */
public class NewsGridDataProxy {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Both keys live in the "prefs" file, which updateNewsTimestamp also writes to under
     * "timestamp".
     */
    protected final String LAST_APP_VERSION_PREF_KEY = "NewsGridDataProxy.App.LastVersion";
    protected final String LAST_GRID_TIME_PREF_KEY = "NewsGridDataProxy.Grid.LastTime";

    /**
     * Guarded by its own monitor; callOnDataLoad copies the list under the lock and calls outside
     * it, so a callback may add or remove callbacks during notification.
     */
    private final List<OnDataLoad> callbacks;

    private SharedPreferences prefs;
    private Context context;
    private GridDataEventReporter gridDataEventReporter;

    private boolean isAppUpdate;

    private JSONObject data;
    private Date dataTime;
    private boolean isFreshData;

    public NewsGridDataProxy() {
        callbacks = new ArrayList<>();
    }

    public void init() {
        Logger.debug(TAG, "init");
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        isAppUpdate = checkAndHandleAppUpdate();
    }

    /**
     * -1 means no version was saved yet. Example: saved 41 and installed 42 removes the grid time,
     * stores 42, reports onAppUpdate("42") and returns true. On first run the keys are written the
     * same way but the result is false and nothing is reported. An equal or lower version changes
     * nothing.
     */
    protected boolean checkAndHandleAppUpdate() {

        boolean isUpdate;

        int oldVersion = prefs.getInt(LAST_APP_VERSION_PREF_KEY, -1);

        int newVersion;

        try {
            newVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package not found: %s", e);
            newVersion = 0;
        }

        if (oldVersion < newVersion) {
            SharedPreferences.Editor e = prefs.edit();
            e.remove(LAST_GRID_TIME_PREF_KEY);
            e.putInt(LAST_APP_VERSION_PREF_KEY, newVersion);
            e.apply();

            if (oldVersion != -1) {
                Logger.debug(TAG, "App updated from version: '%d' to '%d'", oldVersion, newVersion);
                gridDataEventReporter.onAppUpdate(String.valueOf(newVersion));
                isUpdate = true;
            } else {
                isUpdate = false;
            }
        } else {
            isUpdate = false;
        }

        return isUpdate;
    }

    protected void onGridLoad(JSONObject j) {
        Date newDataTime;
        // optLong falls back to 0 when gts is absent or not a number, so both cases take the
        // missing-timestamp path and drop the current data without notifying callbacks.
        long ts = j.optLong("gts", 0);

        if (ts == 0) {
            Logger.warning(TAG, "Grid timestamp (gts) is missing");
            gridDataEventReporter.onMissingDataTimestampError();
            clearData();
        } else {
            try {
                newDataTime = new Date(ts);
            } catch (Exception e) {
                Logger.warning(TAG, "Grid timestamp (gts) is not valid: '%s'", ts, e);
                gridDataEventReporter.onMissingDataTimestampError();
                clearData();
                return;
            }

            // With no saved time this is epoch, so any positive gts counts as newer.
            Date lastNewsGridChange = new Date(prefs.getLong(LAST_GRID_TIME_PREF_KEY, 0L));
            // An older grid is only reported, not rejected: it is still stored and delivered, and
            // the saved time moves back to it.
            if (lastNewsGridChange.after(newDataTime)) {
                Logger.warning(TAG, "New grid is older than old: '%s' > '%s'", lastNewsGridChange, newDataTime);
                gridDataEventReporter.onOlderDataError(lastNewsGridChange);
            }

            SharedPreferences.Editor e = prefs.edit();
            e.putLong(LAST_GRID_TIME_PREF_KEY, newDataTime.getTime());
            e.apply();
            this.data = j;
            this.dataTime = newDataTime;
            // An equal timestamp is not fresh; for example saved 1000 and gts 1000 gives
            // isFreshData false and no older-data report.
            this.isFreshData = newDataTime.after(lastNewsGridChange);
            gridDataEventReporter.onDataOk(isFreshData);

            callOnDataLoad();
        }
    }

    /**
     * Returns null when nothing is stored, the read fails or the JSON is invalid; onGridReady then
     * does nothing and keeps any earlier data.
     */
    public JSONObject loadGridJson() {

        JSONObject j = null;

        try {
            String jsonResponse = Util.retrieveData(context, "jsonResponse");

            if (jsonResponse != null) {
                j = new JSONObject(jsonResponse);
            }

        } catch (IOException | JSONException e) {
            Logger.warning(TAG, "loadGridJson exception", e);
        }

        return j;
    }
    
    public void onGridReady() {
        JSONObject jGrid = loadGridJson();

        if (jGrid != null) {
            onGridLoad(jGrid);
        }
    }

    public void updateNewsTimestamp(Date date) {
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("timestamp", date.getTime());
        e.apply();
    }

    protected void clearData() {
        this.data = null;
        // dataTime becomes epoch rather than null, so readers still get a Date after a failed
        // load.
        this.dataTime = new Date(0L);
        this.isFreshData = false;
    }

    /**
     * After this the next init treats the app as a first run and reports no update.
     */
    public void clearPrefs() {
        SharedPreferences.Editor e = prefs.edit();

        e.remove(LAST_APP_VERSION_PREF_KEY);
        e.remove(LAST_GRID_TIME_PREF_KEY);

        e.apply();
    }

    public boolean isAppUpdate() {
        return isAppUpdate;
    }
    
    public JSONObject getData() {
        return  data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Date getDataTime() {
        return dataTime;
    }

    public boolean isFreshData() {
        return isFreshData;
    }

    public void setGridDataEventReporter(GridDataEventReporter gridDataEventReporter) {
        this.gridDataEventReporter = gridDataEventReporter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addOnDataLoadCallback(OnDataLoad callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeNewsDataParserCallback(OnDataLoad callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    private void callOnDataLoad() {

        List<OnDataLoad> tmpCallbacks = new ArrayList<>();

        synchronized (callbacks) {
            tmpCallbacks.addAll(callbacks);
        }

        for (OnDataLoad callback : tmpCallbacks) {
            callback.onDataLoad(data, dataTime, isFreshData);
        }
    }
}
