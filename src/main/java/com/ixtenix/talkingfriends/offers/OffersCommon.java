package com.ixtenix.talkingfriends.offers;

/**
 * What every offers implementation is.
 */
public interface OffersCommon {
}
