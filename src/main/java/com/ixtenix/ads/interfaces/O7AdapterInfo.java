/*
 * Names the reporting adapter and its ad type for show, close and click callbacks.
 */
package com.ixtenix.ads.interfaces;

/**
 * What the show and close callbacks learn about the adapter that reported.
 */
public interface O7AdapterInfo {

    String getName();

    O7AdType getAdType();
}
