/*
 * Defines a logger for typed ad events with a start flag and optional string arguments, exposing
 * its BigQuery tracker.
 */
package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

public interface O7EventLogger {

    BigQueryTracker getBQTracker();

    void logEvent(O7EventType eventType, boolean isStart, String... cpString);
}
