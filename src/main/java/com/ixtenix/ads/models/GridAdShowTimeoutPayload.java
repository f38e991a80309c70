/*
 * Maps a JSON object that holds an ad object with an int seconds field; readers should check ad
 * for null before use.
 */
package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * The grid's wait, in seconds, for a shown ad to appear.
 */
public class GridAdShowTimeoutPayload implements NonObfuscatable {

    public static class Ad implements NonObfuscatable {
        public int timeToWaitForAdToShowSeconds;
    }

    public Ad ad;
}
