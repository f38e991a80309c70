/*
 * Plain holder of two public strings; both stay null until set.
 */
package com.ixtenix.funnetworks.o7interstitial;

/**
 * The house interstitial to preload: its HTML page and the link called when it is closed.
 */
public class O7InterstitialData {

    public String fullScreenNewsHtmlUrl;
    public String closeUrl;
}
