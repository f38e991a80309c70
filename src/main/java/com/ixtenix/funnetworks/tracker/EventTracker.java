/*
 * Builds analytics events from key/value parameters and feeds them to one BigQueryTracker. Each
 * event group is judged enabled or not from the build type, the debuggable flag, a fixed list of
 * always-on groups, or a stored grid response. Two separate session schemes keep their start, end
 * and counter values in different SharedPreferences files. The end methods only record a
 * timestamp. The next start call compares that timestamp against a 180-second timeout before
 * logging a new session. Bus events -203 and -205 are turned into verification and receipt events.
 */
package com.ixtenix.funnetworks.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Pair;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventTracker implements NonObfuscatable, EventListener {

    /**
     * Parameter keys recognised by logEvent; any other key in a pair is ignored.
     */
    private interface EventKey {
        String P1 = "p1";
        String P2 = "p2";
        String P3 = "p3";
        String P4 = "p4";
        String P5 = "p5";
        String DATA = "data";
        String RES = "res";
    }

    /**
     * Group IDs that isGroupIdEnabled accepts in release builds without consulting the grid
     * response.
     */
    private final static String[] permanentEvents = {
            "session",
            "gc",
            "bee7",
            "game-features",
            "button-click",
            "purchase",
            "minigame-start"
    };

    /**
     * Shape of the stored "jsonResponse" data; only activeEventGroups affects which groups are
     * enabled.
     */
    public static class GridResponse implements NonObfuscatable {
        public String reportingId;
        public List<String> activeEventGroups;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("(\n");
            sb.append("  reportingId = " + reportingId).append("\n");
            sb.append(")");
            return sb.toString();
        }
    }

    private final static String TAG = EventTracker.class.getSimpleName();

    public final static String PREFS_EVENT_TRACKER_KEY = "prefsEventTrackerKey";
    public final static String SHARED_PREF_NEW_SESSION_DEVEL = "prefsEventTrackerDevel";
    public static final String PREFS_SESSION_ID_KEY = "prefsSessionIdKey";
    private static final String PREFS_SESSION_START_KEY = "prefsSessionStartKey";
    private static final String PREFS_SESSION_END_KEY = "prefsSessionEndKey";
    private static final String PREFS_SESSION_END_CALLED_KEY = "prefsSessionEndCallKey";

    // timeout = 180 seconds
    private static final long SESSION_TIMEOUT = 180000;

    private final BigQueryTracker tracker;
    private final Activity activity;

    /**
     * When false, onEvent skips receipt events from the bus; verification events are unaffected.
     */
    private boolean logPurchaseReceipt = true;

    public EventTracker(Activity activity) {
        this(activity, new BigQueryTracker(activity));
    }

    /**
     * Fields are assigned before the null checks, so a null argument fails here only after
     * assignment. Listeners are registered on the global bus before tracker.init() runs.
     */
    public EventTracker(Activity activity, BigQueryTracker tracker) {
        this.activity = activity;
        this.tracker = tracker;

        Preconditions.checkNotNull(activity, "activity is null");
        Preconditions.checkNotNull(tracker, "tracker is null");

        // add listener for tracking events, no matter what
        EventBus.getInstance().addListener(-203, this);
        EventBus.getInstance().addListener(-205, this);

        tracker.init();
    }

    /**
     * eventInfo must hold the event ID at index 0 and the group ID at index 1; this path is never
     * forced past the grid.
     */
    public void logEvent(String[] eventInfo, String... keyAndValueParams) {
        logEvent(eventInfo[0], eventInfo[1], keyAndValueParams);
    }

    /**
     * Track event
     *
     * @param eventId                - event ID
     * @param groupId                - event group ID
     * @param params                 - can be: "pX", value pairs or "data" and value pair
     */
    public void logEvent(String eventId, String groupId, String... params) {
        logEvent(eventId, groupId, false, params);
    }

    /**
     * Track event
     *
     * @param eventId                - event ID
     * @param groupId                - event group ID
     * @param forceEventWithNoGrid   - true: send event no matter what the mobile grid says
     * @param params                 - can be: "pX", value pairs or "data" and value pair
     */
    public void logEvent(String eventId, String groupId, boolean forceEventWithNoGrid, String... params) {
        // The builder takes the group ID first and the event ID second.
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(groupId, eventId);
        // Params are read as key/value pairs, and an odd-length array is ignored entirely. For
        // example, {"p1","a","res","120"} sets elapsed time 120 and P1 "a". A non-numeric value
        // for res, p3 or p4 throws NumberFormatException.
        if (params != null && params.length % 2 == 0) {
            for (int i = 0; i < params.length / 2; i++) {
                if (params[i * 2].equals(EventKey.RES)) {
                    builder.setElapsedTime(Long.valueOf(params[i * 2 + 1]));
                }
            }
        }
        if (params != null && params.length % 2 == 0) {
            for (int i = 0; i < params.length / 2; i++) {
                if (params[i * 2].equals(EventKey.P1)) {
                    builder.setP1(params[i * 2 + 1]);
                } else if (params[i * 2].equals(EventKey.P2)) {
                    builder.setP2(params[i * 2 + 1]);
                } else if (params[i * 2].equals(EventKey.P3)) {
                    builder.setP3(Long.parseLong(params[i * 2 + 1]));
                } else if (params[i * 2].equals(EventKey.P4)) {
                    builder.setP4(Long.parseLong(params[i * 2 + 1]));
                } else if (params[i * 2].equals(EventKey.P5)) {
                    builder.setP5(params[i * 2 + 1]);
                } else if (params[i * 2].equals(EventKey.DATA)) {
                    builder.setCustomData(params[i * 2 + 1]);
                }
            }
        }
        logEvent(builder.build(activity), forceEventWithNoGrid);
    }

    /**
     * Track event
     *
     * @param bqe                    - custom BigQueryEvent object
     */
    public void logEvent(BigQueryEvent bqe) {
        logEvent(bqe, false);
    }

    /**
     * Track event
     *
     * @param bqe                   - custom BigQueryEvent object
     * @param forceEventWithNoGrid  - should event be reported no matter what the grid parameters are
     */
    public void logEvent(BigQueryEvent bqe, boolean forceEventWithNoGrid) {
        // The grid check is skipped when the event is forced
        final String groupId = bqe.getGroupID();
        // The second argument is true when the caller forces the event or when the group passes
        // isGroupIdEnabled.
        tracker.addEvent(bqe, forceEventWithNoGrid || isGroupIdEnabled(groupId));

        // Session and purchase events trigger an immediate publish with both flags set. A null
        // group ID throws here.
        if (groupId.equals("session") || groupId.equals("purchase")) {
            publishEvents(true, true);
        }

    }

    /**
     * Starts a new session.
     */
    public void startSession() {
        // If a stored start or end value is not a long, getLong throws ClassCastException. Those
        // keys are removed so the reads below fall back to -1.
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_EVENT_TRACKER_KEY, Context.MODE_PRIVATE);
        // Need to check if saved value has same type as new value that is about to be saved!
        try {preferences.getLong(PREFS_SESSION_START_KEY, -1);}catch(ClassCastException e) {preferences.edit().remove(PREFS_SESSION_START_KEY).apply();};
        try {preferences.getLong(PREFS_SESSION_END_KEY, -1);}catch(ClassCastException e) {preferences.edit().remove(PREFS_SESSION_END_KEY).apply();};

        long start = preferences.getLong(PREFS_SESSION_START_KEY, -1);
        long end = preferences.getLong(PREFS_SESSION_END_KEY, -1);
        long current = System.currentTimeMillis();
        // A new session is logged only when the last end is after the start and more than 180000
        // ms old. Example: start 1,000,000, end 1,600,000, current 1,800,001 exceeds 1,780,000, so
        // the event is logged with res 600000.
        if (start != -1 && end != -1 && current > SESSION_TIMEOUT + end && end > start) {
            // Issue event for previous session
            long duration = end - start;
            logEvent(EventTrackerCommonEvents.eventNewSession[0], EventTrackerCommonEvents.eventNewSession[1], EventKey.RES, String.valueOf(duration));
            // Save new session ID and reset session start
            int id = preferences.getInt(PREFS_SESSION_ID_KEY, 0);
            // The end value is left as is. Because the new start is now after it, no further
            // session is counted until endSession writes a later end.
            preferences.edit().putLong(PREFS_SESSION_START_KEY, current).putInt(PREFS_SESSION_ID_KEY, ++id).apply();
            // Issue session changed
            EventBus.getInstance().fireEvent(-22);
        } else if (start == -1 && end == -1) {
            logEvent(EventTrackerCommonEvents.eventNewSession[0], EventTrackerCommonEvents.eventNewSession[1]);
            // Issue session changed
            EventBus.getInstance().fireEvent(-22);
        }
        // This also covers a stored end with no start; that case logs nothing and only saves the
        // start.
        if (start == -1) {
            // We are at beginning, so save current time as new start
            preferences.edit().putLong(PREFS_SESSION_START_KEY, current).apply();
        }
    }

    /**
     * Ends session.
     */
    public void endSession() {
        // Only records the end time; startSession decides later whether the gap exceeded the
        // timeout.
        SharedPreferences preferences = activity.getSharedPreferences(EventTracker.PREFS_EVENT_TRACKER_KEY, Context.MODE_PRIVATE);
        preferences.edit().putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis()).apply();
    }

    @SuppressLint("DefaultLocale")
    public void startSessionDevel(BigQueryTracker bigQueryTracker) {
        Logger.debug(TAG, "startSessionDevel");
        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREF_NEW_SESSION_DEVEL, Context.MODE_PRIVATE);
        long start = preferences.getLong(PREFS_SESSION_START_KEY, -1);
        long end = preferences.getLong(PREFS_SESSION_END_KEY, -1);
        long current = System.currentTimeMillis();
        Logger.debug(TAG, "startSessionDevel - start: %d, end: %d, curr: %d", start, end, current);
        // A start of -1 marks first run; newSession then gets duration 0 and -1 days. Otherwise,
        // days since the last session are truncated. Example: an end 3 days and 5 hours ago gives
        // 3.
        if (start == -1) {
            // First run
            newSession(0, -1, bigQueryTracker);
        } else if (end > start && current - end > SESSION_TIMEOUT) {
            // Not in same session
            newSession(end - start, TimeUnit.MILLISECONDS.toDays(current - end), bigQueryTracker);
        }
    }

    @SuppressLint("DefaultLocale")
    void newSession(long sessionDuration, long daysSinceLastSession, BigQueryTracker bigQueryTracker) {
        Logger.debug(TAG, "newSession");
        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREF_NEW_SESSION_DEVEL, Context.MODE_PRIVATE);
        long sessionNumber = preferences.getLong(PREFS_SESSION_ID_KEY, 0);
        Logger.debug(TAG, "newSessionDevelEvent - duration: %d, sessionId: %d, daysSinceLastSession: %d",
                sessionDuration, sessionNumber, daysSinceLastSession);
        // The event is added forced and sent at once with both send flags true. The counter is
        // then incremented and the start time reset.
        BigQueryEvent.Builder builder = BigQueryEvent.Builder
                .createBuilder(EventTrackerCommonEvents.eventNewSessionDevel[1], EventTrackerCommonEvents.eventNewSessionDevel[0])
                .setP3(daysSinceLastSession);
        // A zero duration, as on first run, leaves the elapsed time unset.
        if (sessionDuration != 0) {
            builder.setElapsedTime(sessionDuration);
        }
        BigQueryEvent bigQueryEvent = builder.build(activity.getApplicationContext());
        bigQueryTracker.addEvent(bigQueryEvent, true);
        bigQueryTracker.sendEventsToBackend(true, true);

        preferences.edit()
                .putLong(PREFS_SESSION_ID_KEY, sessionNumber + 1)
                .putLong(PREFS_SESSION_START_KEY, System.currentTimeMillis())
                .apply();

        // The bus receives the number from before the increment. For example, a stored 4 fires 4
        // and then stores 5.
        EventBus.getInstance().fireEvent(-9999999, sessionNumber);
    }

    /**
     * Ends session.
     */
    public void endSessionDevel() {
        endSessionDevel(activity.getApplicationContext());
    }

    /**
     * Ends session.
     */
    public static void endSessionDevel(Context context) {
        Logger.debug(TAG, "endSessionDevel");
        context.getSharedPreferences(SHARED_PREF_NEW_SESSION_DEVEL, Context.MODE_PRIVATE).edit()
                .putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis())
                .apply();
    }

    /**
     * Fail safe for session end
     *
     * @param context context
     */
    @Deprecated
    public static void sessionEndFailSafe(Context context) {
        endSessionDevel(context);
    }

    public void checkAndLogRestoreEvent() {

        // The true argument selects the forced overload with no params. The flag is removed
        // afterwards, so the restore event is logged once per flag set.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        boolean userBackedUp = sp.getBoolean("storeBackup", false);

        if (userBackedUp) {

            logEvent("restore", "ruid", true);
            sp.edit().remove("storeBackup").apply();
            Logger.debug(TAG, "Restore - removing \"storeBackup\" key from shared preferences");
        }
    }

    /**
     * Sends queued events to the backend.
     */
    public void publishEvents() {
        // Does not send without enough events queued, but skips the grid check.
        publishEvents(false, true);
    }

    public void publishEvents(boolean sendEventWithoutEnough, boolean forceNoGrid) {
        tracker.sendEventsToBackend(sendEventWithoutEnough, forceNoGrid);
    }

    /**
     * Debug build types and debuggable apps enable every group. Release builds accept permanent
     * groups, then groups listed in the grid response. A read failure, missing response or missing
     * list disables the group.
     */
    private boolean isGroupIdEnabled(String groupId) {
        final boolean eventEnabled;
        if (AppConfig.getO7BuildType() <= 0) {
            eventEnabled = true;
        } else {
            // release builds
            // try to spot debug release builds
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // debug event tracking enabled in release builds
                eventEnabled = true;
            } else {
                // release build with mobile grid support
                if (Arrays.asList(permanentEvents).contains(groupId)) {
                    // these events are "always on", regardless of mobile-grid response
                    eventEnabled = true;
                } else {
                    GridResponse r = null;
                    try {
                        r = Util.JSONToObj(activity, "jsonResponse", GridResponse.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if ((r != null) && (r.activeEventGroups != null) && (r.activeEventGroups.contains(groupId))) {
                        // event group enabled in grid, track
                        eventEnabled = true;
                    } else {
                        // event group not enabled, drop event
                        eventEnabled = false;
                    }
                }
            }
        }
        return eventEnabled;
    }

    public void setLogPurchaseReceipt(boolean logPurchaseReceipt) {
        this.logPurchaseReceipt = logPurchaseReceipt;
    }

    @Override
    public void onEvent(int eventId, Object param) {
        // The param must be a non-null Boolean; it is sent as P1 "yes" or "no". For -205, the
        // Pair's first value becomes P2 and its second the custom data.
        if (eventId == -203) {
            logEvent(EventTrackerCommonEvents.eventVerification,
                    EventKey.P1, ((Boolean) param) ? "yes" : "no");

        } else if (eventId == -205 && logPurchaseReceipt) {
            Pair<String, String> receipt = (Pair<String, String>) param;

            logEvent(EventTrackerCommonEvents.eventReceipt,
                    EventKey.P2, receipt.first,
                    EventKey.DATA, receipt.second);
        }
    }

    /**
     * Returns the same tracker instance the events are added to, so callers share its queue.
     */
    public BigQueryTracker getBQTracker() {
        return tracker;
    }
}
