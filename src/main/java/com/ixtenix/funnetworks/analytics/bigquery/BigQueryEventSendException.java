/*
 * Unchecked wrapper that carries the underlying failure of an event send as its cause.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

/**
 * Sending stored events to the backend failed; the events stay stored.
 */
public class BigQueryEventSendException extends RuntimeException {
    public BigQueryEventSendException(Exception cause) {
        super(cause);
    }
}
