package com.ixtenix.talkingfriends.offers;

/**
 * A source of offers (none in this build).
 */
public class OfferProvider {

    /** Told about loaded offers. */
    public interface OfferListener {
    }
}
