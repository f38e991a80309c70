/*
 * Persists BigQuery event payloads in a private SharedPreferences file and later replays them into
 * a BigQueryTracker. logEvent stores each payload under a time-based key. logEventsFromQueue reads
 * every stored entry, rebuilds each event, hands it to the tracker, removes the entries in one
 * batch, and then asks the tracker to send.
 */
package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BQEventQueue {

    private static final String PREF_BQ_EVENT_QUEUE = "bqEventQueue";

    /**
     * Two events logged in the same millisecond get the same key, so only the later payload is
     * kept.
     */
    public static void logEvent(final Context c, BigQueryEvent bqEvent) {

        SharedPreferences sp = c.getSharedPreferences(PREF_BQ_EVENT_QUEUE, Context.MODE_PRIVATE);

        sp.edit()
                .putString(PREF_BQ_EVENT_QUEUE + System.currentTimeMillis(), bqEvent.data)
                .apply();
    }

    public static void logEventsFromQueue(final Context c, BigQueryTracker bqTracker) {

        SharedPreferences sp = c.getSharedPreferences(PREF_BQ_EVENT_QUEUE, Context.MODE_PRIVATE);

        Map<String, ?> events = sp.getAll();

        if (events == null || events.size() == 0) {
            return;
        }

        SharedPreferences.Editor spe = sp.edit();
        boolean forceEvent = false;

        // Each entry is read as a JSON object whose "data" field is itself a JSON string holding
        // "fE". A parse failure is only printed, and the event is still added.
        for (String key : events.keySet()) {
            String eventString = sp.getString(key, null);
            if (eventString != null) {
                try {
                    JSONObject co = new JSONObject(eventString);
                    String dataObj = co.getString("data");
                    JSONObject jo = new JSONObject(dataObj);
                    forceEvent = Boolean.parseBoolean(jo.getString("fE"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BigQueryEvent e = new BigQueryEvent(eventString);
                bqTracker.addEvent(e, forceEvent);

                if (forceEvent) {
                    bqTracker.sendEventsToBackend(true);
                }
            }
            spe.remove(key);
        }
        spe.apply();

        bqTracker.sendEventsToBackend();
    }
}
