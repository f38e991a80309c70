/*
 * Makes the shared NewsDataParser produce InterstitialNewsData objects through its factory method;
 * all parsing is inherited.
 */
package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsDataParser;

public class InterstitialNewsDataParser extends NewsDataParser {

    @Override
    protected NewsData createNewsData() {
        return new InterstitialNewsData();
    }
}
