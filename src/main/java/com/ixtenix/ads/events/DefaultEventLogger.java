/*
 * Adapts the O7EventLogger interface onto EventTracker. Both constructors just pass their
 * arguments to the tracker, and logEvent turns the event type into its ID and GID strings before
 * delegating, with the flag and data unchanged.
 */
package com.ixtenix.ads.events;

import android.app.Activity;

import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.tracker.EventTracker;

public class DefaultEventLogger extends EventTracker implements O7EventLogger {


    public DefaultEventLogger(Activity activity) {
        super(activity);
    }

    public DefaultEventLogger(Activity activity, BigQueryTracker bigQueryTracker) {
        super(activity, bigQueryTracker);
    }


    @Override
    public void logEvent(O7EventType eventType, boolean forceSend, String... data) {
        super.logEvent(
                eventType.getID().toString(),
                eventType.getGID().toString(),
                forceSend,
                data);
    }
}
