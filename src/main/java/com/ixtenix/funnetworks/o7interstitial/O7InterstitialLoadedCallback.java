/*
 * Single-method callback that receives the data of the interstitial that finished loading.
 */
package com.ixtenix.funnetworks.o7interstitial;

/**
 * The house interstitial's page has loaded and can be shown.
 */
public interface O7InterstitialLoadedCallback {

    void onInterstitialLoaded(O7InterstitialData data);
}
