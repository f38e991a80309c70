package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Class responsible for orchestrating background image, overlay image and video creative elements preparation
 * for all <code>NewsCreativeData</code> in the specified <code>NewsData</code>.
 * <p>
 * It provides methods for initializing preparation, starting it and starting to prepare first (initially) and
 * remaining (after initial ones are prepared) news creative elements.
 */
public class NewsPreparer {

    protected final String TAG = getClass().getSimpleName();

    /**
     * Is preparing started.
     */
    protected boolean isStarted;
    /**
     * News data to prepare.
     */
    private NewsData newsData;
    private String cacheDirPath;
    private PromoCreativeImageHandlerPool imageHandlerPool;
    /**
     * Count of currently preparing news creative handlers.
     */
    protected volatile int preparingHandlerCount;
    /**
     * Callback for notifying finish of preparation (first creatives prepared, etc.).
     */
    private OnNewsPrepared newsPreparedCallback;
    /**
     * List of handlers for preparing of news creative elements (background image, overlay image and video).
     */
    private List<NewsCreativeHandler> creativeHandlers;
    /**
     * Event reporter for notifying about news events.
     */
    private NewsEventReporter eventReporter;

    /**
     * Initializes news preparer (constructs handler list from news data).
     * <p>
     * Creates a news creative handler for each {@link #createHandler(NewsCreativeData) news creative data in news data}.
     * </p>
     * <p>
     * News creative handlers with advertised app installed are skipped.
     * </p>
     * 
     * @see {@link #createHandler(NewsCreativeData)}
     */
    public void init() {
        // Capacity is the creative count, but the list can end up shorter because creatives whose
        // advertised app is installed are skipped. Index 0 of this list is therefore the first
        // kept creative, not necessarily the first in news data.
        creativeHandlers = new ArrayList<NewsCreativeHandler>(newsData.getCreatives().size());
        for (int i = 0; i < newsData.getCreatives().size(); ++i) {
            NewsCreativeData creative = (NewsCreativeData) newsData.getCreatives().get(i);

            // A null return means the creative is left out entirely and is never prepared or
            // reported.
            NewsCreativeHandler handler = createHandler(creative);
            if (handler != null) {
                creativeHandlers.add(handler);
            }
        }
    }

    /**
     * Creates a {@link NewsCreativeHandler} with specified news creative data.
     * <p>
     * News creative handlers with advertised app installed are skipped (<code>null</code> is returned).
     * </p>
     * <p>
     * Registers handler events by calling {@link #registerHandlerEvents(NewsCreativeHandler)}.
     * </p>
     *
     * @param creative news creative data
     * @return new news creative handler or <code>null</code>
     */
    protected NewsCreativeHandler createHandler(NewsCreativeData creative) {
        NewsCreativeHandler handler;

        // No handler and no event listeners are created for a creative whose advertised app is
        // already installed.
        if (creative.isAdvertisedAppInstalled()) {
            handler = null;
        } else {
            handler = new NewsCreativeHandler(creative, imageHandlerPool, cacheDirPath);
            registerHandlerEvents(handler);
        }

        return handler;
    }

    /**
     * Registers creative handler image element event listeners to event reporter.
     * <p>
     * Creative image elements include background image, overlay image and video.
     * </p>
     *
     * @param handler news creative handler to register events for
     */
    protected void registerHandlerEvents(final NewsCreativeHandler handler) {

        // Without an event reporter, handlers are created with no listeners, and preparation runs
        // without any event reporting.
        if (eventReporter != null) {
            if (handler.getBackgroundImageHandler() != null) {
                // The background image reports its events with the overlay flag false.
                handler.getBackgroundImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                    @Override
                    public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                        eventReporter.onCreativeImageCacheReadError(handler, false, e);
                    }

                    @Override
                    public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageZeroCacheReadError(handler, false);
                    }

                    @Override
                    public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int cacheSize, Exception e) {
                        eventReporter.onCreativeImageCacheWriteError(handler, false, cacheSize, e);
                    }

                    @Override
                    public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageDownloadStart(handler, false);
                    }

                    @Override
                    public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                        eventReporter.onCreativeImageDownloadError(handler, false, e);
                    }

                    @Override
                    public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImagePrepareStart(handler, false);
                    }

                    @Override
                    public void onPrepareFinish(PromoCreativeImageHandler imageHandler,
                                                boolean fromCache) {
                        eventReporter.onCreativeImagePrepareFinish(handler, false, fromCache);
                    }
                });
            }
            if (handler.getOverlayImageHandler() != null) {
                // The overlay image reports its events with the overlay flag true; that flag is
                // the only difference from the background listener.
                handler.getOverlayImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                    @Override
                    public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                        eventReporter.onCreativeImageCacheReadError(handler, true, e);
                    }

                    @Override
                    public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageZeroCacheReadError(handler, true);
                    }

                    @Override
                    public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int cacheSize, Exception e) {
                        eventReporter.onCreativeImageCacheWriteError(handler, true, cacheSize, e);
                    }

                    @Override
                    public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageDownloadStart(handler, true);
                    }

                    @Override
                    public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                        eventReporter.onCreativeImageDownloadError(handler, true, e);
                    }

                    @Override
                    public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImagePrepareStart(handler, true);
                    }

                    @Override
                    public void onPrepareFinish(PromoCreativeImageHandler imageHandler,
                                                boolean fromCache) {
                        eventReporter.onCreativeImagePrepareFinish(handler, true, fromCache);
                    }
                });
            }
            if (handler.getVideoHandler() != null) {
                // The video reports its events with the overlay flag false, the same as the
                // background image.
                handler.getVideoHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                    @Override
                    public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                        eventReporter.onCreativeImageCacheReadError(handler, false, e);
                    }

                    @Override
                    public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageZeroCacheReadError(handler, false);
                    }

                    @Override
                    public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int cacheSize, Exception e) {
                        eventReporter.onCreativeImageCacheWriteError(handler, false, cacheSize, e);
                    }

                    @Override
                    public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageDownloadStart(handler, false);
                    }

                    @Override
                    public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                        eventReporter.onCreativeImageDownloadError(handler, false, e);
                    }

                    @Override
                    public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImagePrepareStart(handler, false);
                    }

                    @Override
                    public void onPrepareFinish(PromoCreativeImageHandler imageHandler,
                                                boolean fromCache) {
                        eventReporter.onCreativeImagePrepareFinish(handler, false, fromCache);
                    }
                });
            }
        }
    }

    /**
     * Starts preparing news creative elements (background image, overlay image and video).
     * <p>
     * Calls {@link #continuePreparingFirstHandlers(boolean)}.
     * </p>
     *
     * @param callback callback for notifying about completing certain (first) news creatives elements preparation
     * @see {@link #continuePreparingFirstHandlers(boolean)}
     */
    public void startPreparingHandlers(OnNewsPrepared callback) {
        // Spring's Assert.state throws IllegalStateException, so a second call fails before the
        // callback is replaced.
        Assert.state(!isStarted, "Already started");

        isStarted = true;
        // The callback must be stored before preparation continues, because the done callback can
        // fire synchronously inside the next call.
        newsPreparedCallback = callback;

        continuePreparingFirstHandlers(false);
    }

    /**
     * Starts preparing news creative elements for open mode.
     * <p>
     * Calls {@link #continuePreparingFirstHandlers(boolean)}.
     * </p>
     *
     * @see {@link #continuePreparingFirstHandlers(boolean)}
     */
    public void startPreparingHandlersForOpen() {
        // This does not set isStarted or a callback. If startPreparingHandlers was never called,
        // or its callback already fired, callDoneCallback does nothing here.
        continuePreparingFirstHandlers(true);
    }

    public void startPreparingHandlerForShow(NewsCreativeHandler handler) {
        // Force bypasses the concurrency limit, and it is also passed to canPrepare and
        // prepareAsync, so a creative about to be shown starts right away.
        checkAndStartPreparingHandler(handler, true, true);
    }

    /**
     * Starts preparing news creative handlers according to the precache strategy and, if the first handler
     * is done (and that is enough) or all handlers are done, notifies about preparer completing initial
     * news creatives elements preparation.
     *
     * @param openMode whether preparing is done for opening the news
     * @see {@link #shouldPreloadCreatives(boolean)}
     * @see {@link #shouldPreloadAllCreatives(boolean)}
     * @see {@link #isFirstDoneCreativeEnough()}
     * @see {@link #callDoneCallback()}
     * @see {@link #startPreparingFirstHandlers(boolean)}
     */
    protected void continuePreparingFirstHandlers(boolean openMode) {
        // Under NONE, or ALL_ON_OPEN outside open mode, nothing is preloaded and the caller is
        // released at once.
        if (!shouldPreloadCreatives(openMode)) {
            callDoneCallback();
        } else {
            // Both flags start true, so an empty handler list counts as first-done and all-done
            // and fires the done callback.
            boolean firstHandlerDone = true;
            boolean allDone = true;
            // The scan stops at the first handler that is not done. So allDone is true only if
            // every handler is done, and firstHandlerDone reflects only index 0.
            synchronized (this) {
                for (int i = 0; i < creativeHandlers.size(); ++i) {
                    NewsCreativeHandler creativeHandler = creativeHandlers.get(i);

                    if (i == 0) {
                        firstHandlerDone = creativeHandler.isDone();
                    }

                    if (!creativeHandler.isDone()) {
                        allDone = false;
                        break;
                    }
                }
            }

            // For every strategy except ALL, a done first handler is enough to release the caller.
            // Preparation then continues only if the strategy also preloads everything in this
            // mode. For example, FIRST stops here, while FIRST_THEN_ALL goes on.
            if (firstHandlerDone && isFirstDoneCreativeEnough()) {
                callDoneCallback();

                if (!shouldPreloadAllCreatives(openMode)) {
                    return;
                }
            }

            // callDoneCallback may run a second time here, but it delivers at most once because it
            // clears the callback.
            if (allDone) {
                callDoneCallback();
            } else {
                // This runs again after every handler start ends (finish, cancel or error), which
                // is how handlers held back by the concurrency limit get their turn.
                startPreparingFirstHandlers(openMode);
            }
        }
    }

    /**
     * Calls {@link OnNewsPrepared#onPreparerDone()} to notify about news creatives preparation.
     * <p>
     * Sets news preparation callback to <code>null</code>, so it is called at most once.
     * </p>
     *
     * @see {@link NewsPreparer#continuePreparingFirstHandlers(boolean)}
     */
    protected void callDoneCallback() {
        OnNewsPrepared callback;
        // The callback is read and cleared together under the lock, so concurrent completions
        // deliver it only once. It is invoked outside the lock so it cannot block other preparers'
        // state changes.
        synchronized (this) {
            callback = newsPreparedCallback;
            newsPreparedCallback = null;
        }
        if (callback != null) {
            callback.onPreparerDone();
        }
    }

    /**
     * Tries to start preparing of every news creative handler.
     *
     * @param openMode whether preparing is done for opening the news
     * @see {@link #checkAndStartPreparingHandler(NewsCreativeHandler, boolean, boolean)}
     */
    protected void startPreparingFirstHandlers(boolean openMode) {
        for (int i = 0; i < creativeHandlers.size(); ++i) {
            NewsCreativeHandler creativeHandler = creativeHandlers.get(i);

            // Handlers already preparing or done are filtered out by canPrepare, so calling this
            // repeatedly is expected.
            checkAndStartPreparingHandler(creativeHandler, openMode, false);
        }
    }

    /**
     * Starts asynchronous preparing of news creative elements if forced or if current number of preparing
     * handlers is less than defined maximum of concurrently prepared creatives, else does nothing and
     * assumes creative will be started for preparation after one creative finishes its preparation at
     * the {@link #continuePreparingFirstHandlers(boolean) next start}.
     *
     * @param handler  news creative handler.
     * @param openMode whether preparing is done for opening the news
     * @param force    whether to ignore the concurrency limit
     * @return boolean value, if preparing of the handler started
     */
    protected boolean checkAndStartPreparingHandler(final NewsCreativeHandler handler, final boolean openMode, boolean force) {
        boolean started = false;

        // The volatile counter is read once, so the log line and the limit check use the same
        // value.
        int preparingCount = preparingHandlerCount;

        Logger.verbose(TAG, String.format("Checking handler %s (preparing=%d, max=%d): %s", handler, preparingCount, getNewsData().getMaxConcurrentPrepare(), handler.getCreativeData().getId()));

        // Without force, a handler starts only while the preparing count is below
        // getMaxConcurrentPrepare. For example, with max 2 and 2 handlers preparing, the rest wait
        // for a finish to trigger the next pass.
        if ((force || preparingCount < newsData.getMaxConcurrentPrepare()) && handler.canPrepare(force)) {
            Logger.verbose(TAG, "Trying handler: '%s'", handler.getCreativeData().getId());

            // Every outcome of the task goes through these hooks, which keep preparingHandlerCount
            // in step and drive the next pass.
            TaskFeedback callback = new TaskFeedback() {
                @Override
                public void onStart() {
                    onHandlerPreparingStart(handler, openMode);
                }

                @Override
                public void onCancel() {
                    onHandlerPreparingCancel(handler, openMode);
                }

                @Override
                public void onFinish(Object result) {
                    onHandlerPreparingFinish(handler, openMode);
                }

                @Override
                public void onError(Exception e) {
                    onHandlerPreparingError(e, handler, openMode);
                }
            };

            handler.prepareAsync(callback, force);

            // This reports that prepareAsync was called, not that preparation has actually begun;
            // the count rises only in onStart.
            started = true;
        }

        return started;
    }

    protected void onHandlerPreparingStart(NewsCreativeHandler handler, boolean openMode) {
        // The count is raised when the task reports start, not when prepareAsync is called.
        // Cancel, finish and error each lower it once.
        ++preparingHandlerCount;
        Logger.debug(TAG, "Started handler: '%s' --- '%s' --- '%s'", handler.getCreativeData().getId(), openMode, handler);
    }

    protected void onHandlerPreparingCancel(NewsCreativeHandler handler, boolean openMode) {
        Logger.debug(TAG, "Canceled handler: '%s' --- '%s' --- '%s'", handler.getCreativeData().getId(), openMode, handler);
        // The slot is freed before the next pass so that a waiting handler can take it.
        --preparingHandlerCount;

        continuePreparingFirstHandlers(openMode);
    }

    protected void onHandlerPreparingFinish(NewsCreativeHandler handler, boolean openMode) {
        Logger.debug(TAG, "Finished handler: '%s' --- '%s' --- '%s'", handler.getCreativeData().getId(), openMode, handler);
        // The slot is freed first, so the following pass can start the next handler or detect that
        // all are done.
        --preparingHandlerCount;

        continuePreparingFirstHandlers(openMode);
    }

    protected void onHandlerPreparingError(Exception e, NewsCreativeHandler handler, boolean openMode) {
        Logger.warning(TAG, "Error handler: '%s' --- '%s' --- '%s'", handler.getCreativeData().getId(), openMode, handler, e);
        // An error frees the slot just like a finish does, and the remaining handlers still
        // continue.
        --preparingHandlerCount;

        continuePreparingFirstHandlers(openMode);
    }

    protected boolean isFirstDoneCreativeEnough() {
        // Only ALL requires every creative to be prepared before the done callback.
        return newsData.getPrecacheStrategy() != NewsPrecacheStrategy.ALL;
    }

    protected boolean shouldPreloadCreatives(boolean openMode) {
        boolean doPreload;
        NewsPrecacheStrategy strategy = newsData.getPrecacheStrategy();
        // Creatives are preloaded under every strategy except NONE, and ALL_ON_OPEN preloads only
        // in open mode. An unknown value throws rather than silently skipping.
        switch (strategy) {
            case NONE:
                doPreload = false;
                break;
            case ALL_ON_OPEN:
                doPreload = openMode;
                break;
            case FIRST:
            case FIRST_THEN_OPEN:
            case FIRST_THEN_ALL:
            case ALL:
                doPreload = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + strategy);
        }
        return doPreload;
    }

    protected boolean shouldPreloadAllCreatives(boolean openMode) {
        boolean doPreloadAll;
        NewsPrecacheStrategy strategy = newsData.getPrecacheStrategy();
        // Everything is preloaded under FIRST_THEN_ALL and ALL. FIRST_THEN_OPEN and ALL_ON_OPEN
        // preload everything only in open mode. NONE and FIRST never do.
        switch (strategy) {
            case NONE:
            case FIRST:
                doPreloadAll = false;
                break;
            case FIRST_THEN_OPEN:
            case ALL_ON_OPEN:
                doPreloadAll = openMode;
                break;
            case FIRST_THEN_ALL:
            case ALL:
                doPreloadAll = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + strategy);
        }
        return doPreloadAll;
    }

    public List<NewsCreativeHandler> getCreativeHandlers() {
        return creativeHandlers;
    }

    public NewsData getNewsData() {
        return newsData;
    }

    public void setNewsData(NewsData newsData) {
        this.newsData = newsData;
    }

    public void setEventReporter(NewsEventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }
}
