/*
 * Builds and prepares button handlers for the creatives of one manual news item. After the setters
 * fill newsData, eventReporter, imageHandlerPool and cacheDirPath, init creates a
 * ManualNewsButtonHandler for each creative whose advertised app is not installed and, when a
 * reporter is set, forwards that handler's image events to it. startPreparingHandlers starts every
 * handler without force, while startPreparingHandlerForShow forces a single one; a cancel, finish
 * or error of a started preparation is passed to the caller as onButtonPreparerDone for that
 * handler.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.OnNewsPreparer;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

public class ManualNewsButtonsPreparer {

    protected final String TAG = getClass().getSimpleName();

    /**
     * Null until init runs, so the start methods and getButtonHandler need init first.
     */
    public List<ManualNewsButtonHandler> buttonHandlers;

    public NewsData newsData;
    public ManualNewsEventReporter eventReporter;
    public PromoCreativeImageHandlerPool imageHandlerPool;
    public String cacheDirPath;

    public void init() {
        // newsData must be set before init; the list is sized to the creative count but can end
        // shorter, since creatives whose app is installed are skipped.
        buttonHandlers = new ArrayList<>(newsData.getCreatives().size());
        for (int i = 0; i < newsData.getCreatives().size(); i++) {
            // Each creative must be a NewsCreativeData here and a ManualNewsCreativeData in
            // createHandler, or the casts throw ClassCastException.
            NewsCreativeData creativeData = (NewsCreativeData) newsData.getCreatives().get(i);
            ManualNewsButtonHandler handler = createHandler(creativeData);
            if (handler != null) {
                buttonHandlers.add(handler);
            }
        }
    }

    protected ManualNewsButtonHandler createHandler(NewsCreativeData creativeData) {
        ManualNewsButtonHandler result = null;
        // A creative whose advertised app is already installed gets no handler, and init leaves it
        // out of buttonHandlers.
        if (!creativeData.isAdvertisedAppInstalled()) {
            result = new ManualNewsButtonHandler((ManualNewsCreativeData) creativeData, imageHandlerPool, cacheDirPath);

            // Registered right after construction, before any preparation can start, so the first
            // download and cache events also reach the reporter.
            registerHandlerEvents(result);
        }

        return result;
    }

    protected void registerHandlerEvents(final ManualNewsButtonHandler handler) {
        // With no reporter nothing is registered; otherwise each event forwards the
        // ManualNewsButtonHandler rather than the image handler the callback receives, so reports
        // carry the button's creative.
        if (eventReporter != null) {
            handler.getButtonImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                @Override
                public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onButtonImageCacheReadError(handler, e);
                }

                @Override
                public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onButtonImageZeroCacheReadError(handler);
                }

                @Override
                public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int fileSize, Exception e) {
                    eventReporter.onButtonImageCacheWriteError(handler, fileSize, e);
                }

                @Override
                public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onButtonImageDownloadStart(handler);
                }

                @Override
                public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onButtonImageDownloadError(handler, e);
                }

                @Override
                public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onButtonImagePrepareStart(handler);
                }

                @Override
                public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean fromCache) {
                    eventReporter.onButtonImagePrepareFinish(handler, fromCache);
                }
            });
        }
    }

    public void startPreparingHandlers(OnButtonPreparer callback) {
        for (int i = 0; i < buttonHandlers.size(); i++) {
            ManualNewsButtonHandler handler = buttonHandlers.get(i);
            // Without force, handlers already done but not ready are not retried; the per-handler
            // result is ignored.
            checkAndStartPreparingHandler(handler, callback, false);
        }
    }

    public void startPreparingHandlerForShow(ManualNewsButtonHandler buttonHandler, OnButtonPreparer callback) {
        // Forcing lets a handler that is done but not ready be prepared again.
        checkAndStartPreparingHandler(buttonHandler, callback, true);
    }

    protected boolean checkAndStartPreparingHandler(final ManualNewsButtonHandler handler, final OnButtonPreparer callback, boolean force) {
        boolean result;
        // When this first check fails, false is returned and the callback is not called at all;
        // prepareAsync checks again under the handler's lock, and if that second check fails the
        // handler reports start then cancel, which still reaches onButtonPreparerDone.
        if (handler.canPrepare(force)) {
            TaskFeedback handlerCallback = new TaskFeedback() {
                @Override
                public void onStart() {
                    onHandlerPreparingStart(handler);
                }

                @Override
                public void onCancel() {
                    onHandlerPreparingCancel(handler, callback);
                }

                @Override
                public void onFinish(Object result) {
                    onHandlerPreparingFinish(handler, callback);
                }

                @Override
                public void onError(Exception e) {
                    onHandlerPreparingError(e, handler, callback);
                }
            };
            handler.prepareAsync(handlerCallback, force);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    // Callback worker methods /////////////////////////////////////////////////////////////////////

    protected void onHandlerPreparingStart(ManualNewsButtonHandler handler) {
        Logger.debug(TAG, "Started button: '%s'", handler);
    }

    protected void onHandlerPreparingCancel(ManualNewsButtonHandler handler, OnButtonPreparer callback) {
        Logger.debug(TAG, "Canceled button: '%s'", handler);
        // Cancel, finish and error end the same way, so the caller cannot tell from the callback
        // whether the image is ready and must query the handler.
        callDoneCallback(callback, handler);
    }

    protected void onHandlerPreparingFinish(ManualNewsButtonHandler handler, OnButtonPreparer callback) {
        Logger.debug(TAG, "Finished button: '%s'", handler);
        callDoneCallback(callback, handler);
    }

    protected void onHandlerPreparingError(Exception e, ManualNewsButtonHandler handler,
                                           OnButtonPreparer callback) {
        Logger.warning(TAG, "Error button: '%s'", handler, e);
        callDoneCallback(callback, handler);
    }

    protected void callDoneCallback(OnButtonPreparer callback, ManualNewsButtonHandler handler) {
        if (callback != null) {
            callback.onButtonPreparerDone(handler);
        }
    }

    // Public Getters //////////////////////////////////////////////////////////////////////////////

    public ManualNewsButtonHandler getButtonHandler(ManualNewsCreativeData creativeData) {
        ManualNewsButtonHandler result;
        for (int i = 0; i < buttonHandlers.size(); i++) {
            ManualNewsButtonHandler buttonHandler = buttonHandlers.get(i);
            // Matches by reference, so an equal but different ManualNewsCreativeData instance
            // gives null, as does a creative skipped in init.
            if (buttonHandler.getCreativeData() == creativeData) {
                return buttonHandler;
            }
        }
        result = null;
        return result;
    }

    public List<ManualNewsButtonHandler> getButtonHandlers() {
        return buttonHandlers;
    }

    // Public Setters /////////////////////////////////////////////////////////////////////////////

    public void setNewsData(NewsData newsData) {
        this.newsData = newsData;
    }

    public void setEventReporter(ManualNewsEventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }
}
