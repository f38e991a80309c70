package com.ixtenix.talkingfriends.ad.postitial;

/**
 * Told about postitials (none in this build).
 */
public interface PostitialCallback {
}
