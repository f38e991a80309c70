package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Front end of the analytics queue.
 * (Its queue and upload through BigQueryWorker land with the grid work of the same issue.)
 */
public class BigQueryTracker {
    private static final String TAG = "BigQueryTracker";

    private final Context context;

    public BigQueryTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void init() {
    }

    public void addEvent(BigQueryEvent event) {
        addEvent(event, true);
    }

    public void addEvent(BigQueryEvent event, boolean enabled) {
        Logger.debug(TAG, "addEvent %s enabled=%s", event, enabled);
    }

    public void sendEventsToBackend() {
        sendEventsToBackend(false);
    }

    public void sendEventsToBackend(boolean sendWithoutEnough) {
        sendEventsToBackend(sendWithoutEnough, false);
    }

    public boolean sendEventsToBackend(boolean sendWithoutEnough, boolean ignoreIntervalAndGrid) {
        return false;
    }

    public void onGridLoad() {
    }

    public boolean isGroupActive(String groupId) {
        return false;
    }
}
