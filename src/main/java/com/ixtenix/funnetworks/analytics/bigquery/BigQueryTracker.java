/*
 * Filters incoming events by the grid's active event groups, stores the accepted ones through a
 * lazily created BigQueryWorker, and decides when to ask the worker to send. The worker is created
 * by the first init, addEvent or onGridLoad, and gets its events URL from FunNetworks.
 * sendEventsToBackend does nothing until one of those has run. The grid stored under
 * "jsonResponse" drives both the group filter and the send gate.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Front end of the analytics queue: events are stored through BigQueryWorker, and stored
 * events are sent in batches. A normal send waits until enough events are queued, the grid has
 * been loaded once and the last send is a while ago; callers can skip the first rule
 * (sendWithoutEnough) or the other two (ignoreIntervalAndGrid). Nothing is sent while offline:
 * the events wait in the database.
 */
public class BigQueryTracker {
    private static final String TAG = "BigQueryTracker";
    static final int MIN_EVENTS_TO_SEND = 10;
    static final long MIN_SEND_INTERVAL_MS = 30000;

    private final Context context;
    private BigQueryWorker worker;
    /**
     * Starts at 0, so the first send is never held back by the interval.
     */
    private long lastSendTime;

    public BigQueryTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void init() {
        // The null check runs under the lock, so concurrent callers create only one worker.
        if (worker != null) {
            return;
        }
        worker = new BigQueryWorker(context);
        worker.init();
        worker.setUrlOverride(FunNetworks.getEventsUrl(context));
    }

    public void addEvent(BigQueryEvent event) {
        addEvent(event, false);
    }

    /**
     * A forced event is stored as it is; any other only while the grid lists its group as active,
     * else it is dropped.
     */
    public void addEvent(BigQueryEvent event, boolean force) {
        if (!force && !isGroupActive(event.getGroupID())) {
            Logger.debug(TAG, "Event dropped: %s", event);
            return;
        }
        // Creates the worker if needed, since events may arrive before anyone calls init.
        init();
        worker.postAddEvent(event);
    }

    public void sendEventsToBackend() {
        sendEventsToBackend(false, false);
    }

    public void sendEventsToBackend(boolean sendWithoutEnough) {
        sendEventsToBackend(sendWithoutEnough, false);
    }

    /** Returns whether a send was started. */
    public synchronized boolean sendEventsToBackend(boolean sendWithoutEnough, boolean ignoreIntervalAndGrid) {
        // Unlike addEvent, this does not create the worker, so a send requested before any init
        // returns false.
        if (worker == null) {
            return false;
        }
        if (!Util.isOnline(context)) {
            Logger.debug(TAG, "Offline; events wait");
            return false;
        }
        // Example: with 9 pending events and sendWithoutEnough false this returns false; with 10
        // it goes on to the grid and interval checks.
        if (!sendWithoutEnough && worker.getPendingEventCount() < MIN_EVENTS_TO_SEND) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A last-modified time of 0 for "jsonResponse" is treated as no grid stored yet.
        if (!ignoreIntervalAndGrid && (Util.lastModifiedData(context, "jsonResponse") == 0
                || now - lastSendTime < MIN_SEND_INTERVAL_MS)) {
            return false;
        }
        // Stamped before posting, so a second call within 30 seconds returns false even if the
        // posted send has not run yet.
        lastSendTime = now;
        worker.postSendEvents(null);
        return true;
    }

    /** The grid may have moved the events server; queued events go out. */
    public void onGridLoad() {
        init();
        worker.setUrlOverride(FunNetworks.getEventsUrl(context));
        // Both flags are true, so whatever is pending is sent at once, bypassing the count, grid
        // and interval checks; a network is still required.
        sendEventsToBackend(true, true);
    }

    /** Whether the stored grid lists the group among its active event groups. */
    public boolean isGroupActive(String groupId) {
        try {
            // The stored grid is read and parsed on every call, so each non-forced addEvent pays
            // for a full parse.
            String grid = Util.retrieveData(context, "jsonResponse");
            JSONArray groups = grid == null ? null : new JSONObject(grid).optJSONArray("activeEventGroups");
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    if (groupId.equals(groups.optString(i))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including unparsable grid JSON, leaves the group inactive, so the event
            // is dropped.
            Logger.warning(TAG, "Cannot read the grid's event groups", e);
        }
        return false;
    }
}
