package com.ixtenix.talkingfriends.offers;

/**
 * Told about offers events.
 */
public interface OffersCallback {
}
