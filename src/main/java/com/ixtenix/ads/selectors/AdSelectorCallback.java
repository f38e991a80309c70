/*
 * WaterfallAdSelector passes itself to each adapter's fetch; either method ends that adapter's
 * wait.
 */
package com.ixtenix.ads.selectors;

/**
 * Told by an adapter how its fetch ended.
 */
public interface AdSelectorCallback {

    void adLoadSuccess(String adapterName);

    void adLoadFailed(String adapterName);
}
