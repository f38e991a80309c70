/*
 * Overrides the shared parser's factory method to return plain NewsCreativeData, so interstitial
 * creatives carry no extra fields.
 */
package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsCreativeDataParser;

public class InterstitialNewsCreativeDataParser extends NewsCreativeDataParser {

    @Override
    protected NewsCreativeData createCreativeData() {
        return new NewsCreativeData();
    }
}
