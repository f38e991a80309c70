/*
 * Contract for counting ad events per ad type and provider. init hands over the analytics tracker
 * and a context, each on* method records one event of its kind, and saveAdSummaryData stores what
 * has been counted.
 */
package com.ixtenix.ads.summary;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

/**
 * Counts requests, loads, impressions, clicks and rewards per ad type and provider.
 */
public interface AdSummaryEventHandler {

    void init(BigQueryTracker bigQueryTracker, Context context);

    void onRequest(O7AdType adType, String adProvider);

    void onLoad(O7AdType adType, String adProvider);

    void onImpression(O7AdType adType, String adProvider);

    void onClick(O7AdType adType, String adProvider);

    void onReward(O7AdType adType, String adProvider);

    void saveAdSummaryData();
}
