/*
 * Turns promo lifecycle callbacks into BigQuery events and log lines: grid data and parse
 * failures, creative image caching and downloads, show, skip, open, click and close, and video
 * playback. Each handler logs first. It then asks the tracker whether the event's group is active,
 * and only if so builds an event from a group id and an event name, fills its numbered slots and
 * queues it through addEvent. Subclasses supply getNewsType, which every event here stores in P5.
 * The tracker setter has to run before any handler, because every handler dereferences
 * bigQueryTracker without a null check. onShowSkip also remembers the last skip reason so it can
 * suppress repeats.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Date;

import org.json.JSONObject;

/**
 * @exclude
 */
public abstract class NewsEventReporter implements OnCreativeDataParser, OnNewsDataParser {

    /**
     * Uses the runtime class, so log lines carry the concrete subclass's name rather than
     * NewsEventReporter.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Group ids that gate events; since areNewsEventsActive is checked before building, turning a
     * group off in the tracker stops every event filed under it from being built at all.
     */
    protected static final String BQ_EVENT_GID_PROMO_MAIN = "promo-main";
    protected static final String BQ_EVENT_GID_PROMO_CREATIVE = "promo-creative";
    protected static final String BQ_EVENT_GID_PROMO_VIDEO = "promo-video";
    protected static final String BQ_EVENT_GID_PROMO_PARSE = "promo-parse";
    protected static final String BQ_EVENT_GID_PROMO_DATA = "promo-data";

    /**
     * Last reason that onShowSkip reported; it is null until the first report, so the first call
     * is never suppressed.
     */
    protected String lastShowSkipReason;

    /**
     * Holds the application context (see setContext) and is passed to every BigQueryEvent build.
     */
    protected Context context;
    protected BigQueryTracker bigQueryTracker;

    /**
     * Read only by getDataTime; being private, subclasses reach the grid time through that method.
     */
    private NewsGridDataProxy newsGridDataProxy;

    /**
     * Returns whatever the proxy holds: null before any grid load, the epoch date after the proxy
     * clears its data, otherwise the grid's gts time. It throws if setNewsGridDataProxy was never
     * called.
     */
    protected Date getDataTime() {
        return newsGridDataProxy.getDataTime();
    }

    public boolean areNewsEventsActive(String groupId) {
        return bigQueryTracker.isGroupActive(groupId);
    }

    /**
     * The value placed in P5 of every event, letting events from different promo kinds be told
     * apart.
     */
    protected abstract String getNewsType();

    /**
     * The argument order is swapped here: event name first, group id first in the Builder
     * constructor. Every event in this class is built through this method, so an override affects
     * all of them.
     */
    protected BigQueryEvent.Builder createPromoBuilder(String id, String groupId) {
        return new BigQueryEvent.Builder(groupId, id);
    }

    /**
     * Not an interface callback; reports in the data group that no grid data was available,
     * carrying only the type.
     */
    public void onMissingNewsData() {

        Logger.warning(TAG, "onMissingNewsData()");

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_DATA)) {
            BigQueryEvent event = createPromoBuilder("data-missing", BQ_EVENT_GID_PROMO_DATA)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    @Override
    public void onNewsParseError(JSONObject j, Exception e) {

        Logger.warning(TAG, "onNewsParseError: '%s'", j, e);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            // P2 holds the exception message, which can be null for exceptions created without
            // one.
            BigQueryEvent event = createPromoBuilder("parse-error", BQ_EVENT_GID_PROMO_PARSE)
                    .setP2(e.getMessage())
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    /**
     * The three parse handlers share the parse group and differ only in event name, which is what
     * separates news, creative and button-text failures.
     */
    @Override
    public void onCreativeParseError(JSONObject j, Exception e) {

        Logger.warning(TAG, "onCreativeParseError: '%s'", j, e);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            BigQueryEvent event = createPromoBuilder("parse-error-creative", BQ_EVENT_GID_PROMO_PARSE)
                    .setP2(e.getMessage())
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    @Override
    public void onButtonTextParseError(JSONObject j, Exception e) {

        Logger.warning(TAG, "onButtonTextParseError: '%s'", j, e);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            BigQueryEvent event = createPromoBuilder("parse-error-buttontext", BQ_EVENT_GID_PROMO_PARSE)
                    .setP2(e.getMessage())
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    /**
     * The data argument is only logged; the event carries the type alone.
     */
    public void onNoValidCreatives(NewsData data) {

        Logger.debug(TAG, "onNoValidCreatives: '%s'", data);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent event = createPromoBuilder("no-valid-creatives", BQ_EVENT_GID_PROMO_MAIN)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onPrepareCreativesStart(NewsData data) {

        Logger.debug(TAG, "onPrepareCreativesStart: '%s'", data);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent event = createPromoBuilder("prepare-start", BQ_EVENT_GID_PROMO_MAIN)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onNewsReady(NewsData data, String appState) {
        
        Logger.debug(TAG, "onNewsReady: '%s'", data);
        
        // appState is reported in P2 so readiness can be split by the caller's state string.
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent event = createPromoBuilder("show-ready", BQ_EVENT_GID_PROMO_MAIN)
                    .setP2(appState)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeImageCacheReadError(NewsCreativeHandler handler, boolean isIcon, Exception e) {

        Logger.warning(TAG, "onCreativeImageCacheReadError: '%s' --- '%s'", handler, isIcon, e);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            // P3 marks whether an icon (1) or another image (0) failed, the same encoding used by
            // every creative image event.
            BigQueryEvent event = createPromoBuilder("creative-image-cache-read-error", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP2(e.getMessage())
                    .setP3(isIcon ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeImageZeroCacheReadError(NewsCreativeHandler handler, boolean isIcon) {

        Logger.warning(TAG, "onCreativeImageZeroCacheReadError: '%s' --- '%s'", handler, isIcon);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            // Shares its event name with onCreativeImageCacheReadError; the two are told apart
            // only by P2 holding "Zero data" instead of an exception message.
            BigQueryEvent event = createPromoBuilder("creative-image-cache-read-error", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP2("Zero data")
                    .setP3(isIcon ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    /**
     * fileSizeB appears only in the log; the event carries the message, the icon flag and the
     * type.
     */
    public  void onCreativeImageCacheWriteError(NewsCreativeHandler handler, boolean isIcon, int fileSizeB, Exception e) {

        Logger.warning(TAG, "onCreativeImageCacheWriteError: '%s' --- '%s' --- '%d'", handler, isIcon, fileSizeB, e);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent event = createPromoBuilder("creative-image-cache-write-error", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP2(e.getMessage())
                    .setP3(isIcon ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeImageDownloadStart(NewsCreativeHandler handler, boolean isIcon) {

        Logger.debug(TAG, "onCreativeImageDownloadStart: '%s' --- '%s'", handler, isIcon);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent event = createPromoBuilder("creative-image-download-start", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP3(isIcon ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeImageDownloadError(NewsCreativeHandler handler, boolean isIcon, Exception e) {

        Logger.warning(TAG, "onCreativeImageDownloadError: '%s' --- '%s", handler, isIcon, e);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent event = createPromoBuilder("creative-image-download-error", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP2(e.getMessage())
                    .setP3(isIcon ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeImagePrepareStart(NewsCreativeHandler handler, boolean isIcon) {

        Logger.debug(TAG, "onCreativeImagePrepareStart: '%s' --- '%s'", handler, isIcon);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent event = createPromoBuilder("creative-image-prepare-start", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP3(isIcon ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeImagePrepareFinish(NewsCreativeHandler handler, boolean isIcon, boolean isFromCache) {

        Logger.debug(TAG, "onCreativeImagePrepareFinish: '%s' --- '%s' --- '%s'", handler, isIcon, isFromCache);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent event = createPromoBuilder("creative-image-prepare-finish", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP3(isIcon ? 1L : 0L)
                    .setP4(isFromCache ? 0L : 1L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    /**
     * Returns the reason so callers can use it directly. With useReasonOnce, a reason equal to the
     * last reported one is neither logged nor sent, and reason must then be non-null because
     * equals is called on it. For example, "a","a" gives one event, but "a","b","a" gives three,
     * since each change resets the last reason. A call without useReasonOnce always reports and
     * still updates the last reason, so a later once-call with the same reason is suppressed.
     */
    public String onShowSkip(NewsContext newsContext, String reason, boolean useReasonOnce) {

        if (useReasonOnce && reason.equals(lastShowSkipReason)) {
            reason = lastShowSkipReason;
        } else {
            Logger.debug(TAG, "onShowSkip: '%s' --- '%s'", newsContext, reason);

            if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
                BigQueryEvent event = createPromoBuilder("show-skip", BQ_EVENT_GID_PROMO_MAIN)
                        .setP2(reason)
                        .setP5(getNewsType())
                        .build(context);
                bigQueryTracker.addEvent(event);
            }

            // Updated even when the main group is inactive, so deduplication behaves the same
            // whether tracking is on or off.
            lastShowSkipReason = reason;
        }

        return reason;
    }

    public void onNewsOpen(NewsContext newsContext, boolean isValid) {

        Logger.debug(TAG, "onNewsOpen: '%s' --- '%s'", newsContext, isValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            // P4 carries isValid as 1 or 0; creative-show, creative-click and close use the same
            // encoding.
            BigQueryEvent event = createPromoBuilder("open", BQ_EVENT_GID_PROMO_MAIN)
                    .setP4(isValid ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeShow(NewsContext newsContext, NewsCreativeHandler handler, boolean isValid) {

        Logger.debug(TAG, "onCreativeShow: '%s' --- '%s' --- '%s'", newsContext, handler, isValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent event = createPromoBuilder("creative-show", BQ_EVENT_GID_PROMO_MAIN)
                    .setP4(isValid ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeTextureError(NewsContext newsContext, NewsCreativeHandler handler, boolean overlayImage, boolean validContext) {
        // Builds the message with String.format itself instead of passing arguments to Logger as
        // the other handlers do.
        Logger.warning(TAG, String.format("onCreativeTextureError(%s, %s, %b, %b)", newsContext, handler, overlayImage, validContext));

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent event = createPromoBuilder("creative-texture-error", BQ_EVENT_GID_PROMO_CREATIVE)
                    .setP3(overlayImage ? 1L : 0L)
                    .setP4(validContext ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onCreativeClick(NewsContext newsContext, NewsCreativeHandler handler, boolean isValid) {

        Logger.debug(TAG, "onCreativeClick: '%s' --- '%s' --- '%s'", newsContext, handler, isValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent event = createPromoBuilder("creative-click", BQ_EVENT_GID_PROMO_MAIN)
                    .setP4(isValid ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onNewsClose(NewsContext newsContext, boolean isValid) {

        Logger.debug(TAG, "onNewsClose: '%s' --- '%s'", newsContext, isValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent event = createPromoBuilder("close", BQ_EVENT_GID_PROMO_MAIN)
                    .setP4(isValid ? 1L : 0L)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onVideoStarted(NewsContext newsContext, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoStarted: '%s'", newsContext);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            // P1 is the advertised app id and P2 the creative id, read from the handler only when
            // the video group is active; a null handler therefore fails only while video events
            // are enabled.
            BigQueryEvent event = createPromoBuilder("video-started", BQ_EVENT_GID_PROMO_VIDEO)
                    .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                    .setP2(creativeHandler.getCreativeData().getId())
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onVideoCompleted(NewsContext newsContext, int percent, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoCompleted: '%s' --- '%d'", newsContext, percent);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            BigQueryEvent event = createPromoBuilder("video-completed", BQ_EVENT_GID_PROMO_VIDEO)
                    .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                    .setP2(creativeHandler.getCreativeData().getId())
                    .setP3(percent)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onVideoClicked(NewsContext newsContext, int percent, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoClicked: '%s' --- '%d'", newsContext, percent);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            BigQueryEvent event = createPromoBuilder("video-clicked", BQ_EVENT_GID_PROMO_VIDEO)
                    .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                    .setP2(creativeHandler.getCreativeData().getId())
                    .setP3(percent)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void onVideoClosed(NewsContext newsContext, int percent, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoClosed: '%s' --- '%d'", newsContext, percent);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            BigQueryEvent event = createPromoBuilder("video-closed", BQ_EVENT_GID_PROMO_VIDEO)
                    .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                    .setP2(creativeHandler.getCreativeData().getId())
                    .setP3(percent)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }

    public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
        this.bigQueryTracker = bigQueryTracker;
    }

    /**
     * Keeps the application context rather than the Activity, so the reporter does not hold the
     * Activity; the argument must be non-null.
     */
    public void setContext(Activity context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Must be set before getDataTime is called.
     */
    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
        this.newsGridDataProxy = newsGridDataProxy;
    }
}
