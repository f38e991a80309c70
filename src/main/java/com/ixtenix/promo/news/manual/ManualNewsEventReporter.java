/*
 * Reports the lifecycle of manual-news promo button images (download, prepare, cache read and
 * write) and button texture failures. Each method logs first. Then, only when events for the
 * promo-button group are active, it builds a BigQuery event through createPromoBuilder and adds it
 * to the tracker. Every event carries the news type "manual" in P5. Error text goes in P2 and
 * boolean flags in P4.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsEventReporter;

public class ManualNewsEventReporter extends NewsEventReporter {

    /**
     * This group id gates every event below through areNewsEventsActive and also tags each event
     * that is built.
     */
    protected static final String BQ_EVENT_GID_PROMO_BTN = "promo-button";
    
    @Override
    protected String getNewsType() {
        return "manual";
    }
    
    public void onButtonImageCacheReadError(ManualNewsButtonHandler handler, 
            Exception error) {
        Logger.warning(TAG, "onButtonImageCacheReadError: '%s'", handler, error);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event =
                    createPromoBuilder("button-image-cache-read-error", BQ_EVENT_GID_PROMO_BTN)
                    .setP2(error.getMessage())
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }
    
    
    public void onButtonImageZeroCacheReadError(ManualNewsButtonHandler handler) {
        Logger.warning(TAG, "onButtonImageZeroCacheReadError: '%s'", handler);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event =
                    createPromoBuilder("button-image-cache-read-error", BQ_EVENT_GID_PROMO_BTN)
                    .setP2("Zero data")
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }
    
    
    public void onButtonImageCacheWriteError(ManualNewsButtonHandler handler, int fileSizeB, 
            Exception error) {
        Logger.warning(TAG, "onButtonImageCacheWriteError: '%s' --- '%d'", handler, fileSizeB, error);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event =
                    createPromoBuilder("button-image-cache-write-error", BQ_EVENT_GID_PROMO_BTN)
                     .setP2(error.getMessage())
                     .setP5(getNewsType())
                     .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onButtonImageDownloadStart(ManualNewsButtonHandler handler) {
        Logger.debug(TAG, "onButtonImageDownloadStart: '%s'", handler);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event =
                    createPromoBuilder("button-image-download-start", BQ_EVENT_GID_PROMO_BTN)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }
    
    public void onButtonImageDownloadError(ManualNewsButtonHandler handler, 
            Exception error) {
        Logger.warning(TAG, "onButtonImageDownloadError: '%s'", handler, error);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event = 
                    createPromoBuilder("button-image-download-error", BQ_EVENT_GID_PROMO_BTN)
                    .setP2(error.getMessage())
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }
    
    public void onButtonImagePrepareStart(ManualNewsButtonHandler handler) {
        Logger.debug(TAG, "onButtonImagePrepareStart: '%s'", handler);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event = 
                    createPromoBuilder("button-image-prepare-start", BQ_EVENT_GID_PROMO_BTN)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onButtonImagePrepareFinish(ManualNewsButtonHandler handler, boolean fromCache) {
        Logger.debug(TAG, "onButtonImagePrepareFinish: '%s' --- '%s", handler, fromCache);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event = 
                    createPromoBuilder("button-image-prepare-finish", BQ_EVENT_GID_PROMO_BTN)
                    .setP4(fromCache ? 0L : 1L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onButtonTextureError(NewsContext newsContext, 
            ManualNewsButtonHandler handler, boolean validContext) {
        Logger.warning(TAG, "onButtonTextureError: '%s' --- '%s' --- '%s' ", newsContext, handler, validContext);
        if(areNewsEventsActive(BQ_EVENT_GID_PROMO_BTN)) {
            BigQueryEvent event = 
                    createPromoBuilder("button-texture-error", BQ_EVENT_GID_PROMO_BTN)
                    .setP4(validContext ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }
}
