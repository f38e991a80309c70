/*
 * An analytics event held as a JSON string, with a sequence number set when BigQueryEventTable
 * stores or loads it. The nested Builder collects the group, the event id and the optional fields.
 * build then stamps the current time and the session id from preferences and serializes everything
 * once; after that only the text is carried.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: its JSON text (group "gid", event "eid", time "ts", session "sId",
 * parameters "p1".."p5", elapsed time "res", custom "data") and, once stored, its row number.
 */
public class BigQueryEvent {
    public String data;
    /**
     * Zero until the event is inserted; afterwards it holds the row id that
     * BigQueryEventTable.delete matches on.
     */
    public long sequenceNumber;

    public BigQueryEvent(String data) {
        this.data = data;
    }

    public String getGroupID() {
        try {
            // Parses the whole text on every call; malformed text or a missing gid yields ""
            // instead of an exception.
            return new JSONObject(data).getString("gid");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return sequenceNumber + ": " + data;
    }

    public static class Builder {
        private final String groupId;
        private final String eventId;
        private String p1;
        private String p2;
        /**
         * Boxed so that an unset value stays null and build leaves the key out.
         */
        private Long p3;
        private Long p4;
        private String p5;
        private Long elapsedTime;
        private String customData;

        public Builder(String groupId, String eventId) {
            this.groupId = groupId;
            this.eventId = eventId;
        }

        public static Builder createBuilder(String groupId, String eventId) {
            return new Builder(groupId, eventId);
        }

        public Builder setP1(String p1) {
            this.p1 = p1;
            return this;
        }

        public Builder setP2(String p2) {
            this.p2 = p2;
            return this;
        }

        public Builder setP3(long p3) {
            this.p3 = p3;
            return this;
        }

        public Builder setP4(long p4) {
            this.p4 = p4;
            return this;
        }

        public Builder setP5(String p5) {
            this.p5 = p5;
            return this;
        }

        /** null leaves the elapsed time out. */
        public Builder setElapsedTime(Long elapsedTime) {
            this.elapsedTime = elapsedTime;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public BigQueryEvent build(Context context) {
            JSONObject j = new JSONObject();
            try {
                j.put("gid", groupId);
                j.put("eid", eventId);
                j.put("ts", System.currentTimeMillis());
                // Read at build time, so an event carries the session current when it was built,
                // not when it is sent; 0 if no session id is stored.
                j.put("sId", context.getSharedPreferences("prefsEventTrackerKey", Context.MODE_PRIVATE)
                        .getInt("prefsSessionIdKey", 0));
                // putOpt skips null values, so unset optional fields are absent from the JSON
                // rather than written as null.
                j.putOpt("p1", p1);
                j.putOpt("p2", p2);
                j.putOpt("p3", p3);
                j.putOpt("p4", p4);
                j.putOpt("p5", p5);
                j.putOpt("res", elapsedTime);
                j.putOpt("data", customData);
            } catch (JSONException e) {
                // Rethrown unchecked, so build declares no checked exception to its callers.
                throw new IllegalArgumentException(e);
            }
            return new BigQueryEvent(j.toString());
        }
    }
}
