/*
 * Returns a fresh one-entry provider array on each call, with the same text as
 * AdManager.availableProviders.
 */
package com.ixtenix.talkingfriends.ad;

public class S2SVideoManager {

    public static String[] getAvailableProviders() {
        return new String[]{"None available"};
    }
}
