/*
 * Shared arrays that name common tracker events, with the event id at index 0 and the group id at
 * index 1. The session events share group "session" and the purchase events share group
 * "purchase".
 */
package com.ixtenix.funnetworks.tracker;

/**
 * Common events as {eventId, groupId}.
 */
public class EventTrackerCommonEvents {
    public static final String[] eventNewSession = {"new-session", "session"};
    public static final String[] eventNewSessionDevel = {"new-session-devel", "session"};
    public static final String[] eventVerification = {"verification", "purchase"};
    public static final String[] eventReceipt = {"receipt", "purchase"};
    public static final String[] eventIap = {"iap", "purchase"};
}
