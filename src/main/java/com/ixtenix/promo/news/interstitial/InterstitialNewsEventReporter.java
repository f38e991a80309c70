/*
 * Reports interstitial news analytics: events are tagged with the type "interstitial", a BigQuery
 * event is queued when a configuration request goes out, and a creative click runs the base click
 * handling before NewsProvider.onNewsClick.
 */
package com.ixtenix.promo.news.interstitial;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsEventReporter;
import com.ixtenix.promo.news.NewsProvider;

public class InterstitialNewsEventReporter extends NewsEventReporter {

    @Override
    protected String getNewsType() {
        return "interstitial";
    }

    /**
     * InterstitialNewsManager calls this on its own thread just before starting the background
     * request; the "request" event for "promo-main" is built, given P5 = "interstitial" and queued
     * on bigQueryTracker only while areNewsEventsActive allows it.
     */
    public void onInterstitialConfigrationRequest() {
        if (areNewsEventsActive("promo-main")) {
            BigQueryEvent event = createPromoBuilder("request", "promo-main").setP5(getNewsType()).build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    @Override
    public void onCreativeClick(NewsContext newsContext, NewsCreativeHandler handler, boolean validContext) {
        super.onCreativeClick(newsContext, handler, validContext);
        NewsProvider.onNewsClick();
    }
}
