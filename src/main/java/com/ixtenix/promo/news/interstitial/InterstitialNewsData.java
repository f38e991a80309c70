package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsData;

/**
 * Data of one interstitial news (an element of the promo response's "iC").
 */
public class InterstitialNewsData extends NewsData {
}
