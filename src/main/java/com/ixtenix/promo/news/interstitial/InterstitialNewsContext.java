/*
 * Interstitial news context adds nothing to NewsContext; its constructor only narrows the data
 * type to InterstitialNewsData.
 */
package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsPreparer;

public class InterstitialNewsContext extends NewsContext {

    public InterstitialNewsContext(InterstitialNewsData data, NewsPreparer preparer) {
        super(data, preparer);
    }
}
