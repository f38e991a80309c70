/*
 * Single callback; data is whatever the firer passed, or null when fireEvent(int) was used.
 */
package com.ixtenix.talkingfriends.event;

/**
 * Receives the events fired on the EventBus for the ids it registered for.
 */
public interface EventListener {
    void onEvent(int eventId, Object data);
}
