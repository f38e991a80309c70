/*
 * Wraps the image handler that loads one manual news creative's button image, obtained from the
 * pool by the creative's image URL and the cache directory. The state queries forward to that
 * image handler. prepareAsync starts preparation only while the image is not ready and either
 * force is set or it is not done, relaying the image handler's start, cancel, finish and error
 * events to the caller's TaskFeedback; when preparation is refused the caller instead gets onStart
 * followed by onCancel.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;

public class ManualNewsButtonHandler {

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private ManualNewsCreativeData creativeData;
    private PromoCreativeImageHandler buttonImageHandler;

    public ManualNewsButtonHandler(ManualNewsCreativeData creative, PromoCreativeImageHandlerPool imageHandlerPool, String cacheDirPath) {
        // A null creative throws IllegalArgumentException here, before the pool lookup would
        // dereference it.
        Assert.notNull(creative, "data must not be null");

        this.creativeData = creative;
        this.buttonImageHandler = imageHandlerPool.getOrCreate(creative.getButtonImageUrl(),
                cacheDirPath);
    }

    public byte[] getButtonImageData() {
        return buttonImageHandler.getImageData();
    }

    public boolean isPreparing() {
        return buttonImageHandler.isPreparing();
    }

    public boolean isDone() {
        return buttonImageHandler.isDone();
    }

    public boolean isReady() {
        return buttonImageHandler.isReady();
    }

    public void prepareAsync(final TaskFeedback callback, final boolean force) {
        // The check and the start happen under this instance's lock, so two concurrent callers
        // cannot both pass canPrepare; the refusal callbacks below run after the lock is released.
        synchronized (this) {
            if (canPrepare(force)) {
                prepare(callback, force);
                return;
            }
        }
        if (callback != null) {
            callback.onStart();
            callback.onCancel();
        }

    }

    public boolean canPrepare(final boolean force) {
        synchronized (this) {
            // Example: a ready image gives false whatever force is; an image neither ready nor
            // done gives true; one done but not ready gives true only with force set.
            return !isReady() && (force || !isDone());
        }
    }

    protected void prepare(final TaskFeedback callback, final boolean force) {
        TaskFeedback<byte[]> buttonCallback = new TaskFeedback<byte[]>() {
            @Override
            public void onStart() {
                Logger.debug(TAG, "Started preparing button image: '%s' --- '%s'",
                        creativeData.getId(), creativeData.getButtonImageUrl());
                checkStartedAndCallback(callback);
            }

            @Override
            public void onCancel() {
                Logger.debug(TAG, "Canceled preparing button image: '%s' --- '%s'",
                        creativeData.getId(), creativeData.getButtonImageUrl());
                checkCanceledAndCallback(callback);
            }

            @Override
            public void onFinish(byte[] imageData) {
                Logger.debug(TAG, "Finished preparing button image: '%s' --- '%s'",
                        creativeData.getId(), creativeData.getButtonImageUrl());
                checkFinishedAndCallback(callback);
            }

            @Override
            public void onError(Exception e) {
                Logger.warning(TAG, "Error preparing button image: '%s' --- '%s'", creativeData.getId(), creativeData.getButtonImageUrl(), e);
                checkErrorAndCallback(callback, e);
            }
        };

        buttonImageHandler.prepareAsync(buttonCallback, force);
    }

    /**
     * These helpers skip a null callback, so prepareAsync may be given null and preparation still
     * runs.
     */
    protected void checkStartedAndCallback(TaskFeedback callback) {
        if (callback != null) {
            callback.onStart();
        }
    }

    protected void checkCanceledAndCallback(TaskFeedback callback) {
        if (callback != null) {
            callback.onCancel();
        }
    }

    protected void checkFinishedAndCallback(TaskFeedback callback) {
        if (callback != null) {
            // The finish result is passed on as null, not the image bytes; callers read the data
            // through getButtonImageData.
            callback.onFinish(null);
        }
    }

    protected void checkErrorAndCallback(TaskFeedback callback, Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public String toString() {
        return String.format(
                "[ManualNewsButtonHandler: CreativeData=%s, IsPreparing=%b, IsDone=%b, IsReady=%b]",
                creativeData, isPreparing(), isDone(), isReady());
    }

    // Getters /////////////////////////////////////////////////////////////////////////////////////

    public ManualNewsCreativeData getCreativeData() {
        return creativeData;
    }

    public PromoCreativeImageHandler getButtonImageHandler() {

        return buttonImageHandler;
    }

}
