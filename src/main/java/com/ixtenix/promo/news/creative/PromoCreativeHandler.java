/*
 * Prepares one promo creative by preparing its background image and, when present, an overlay
 * image and a video. Each part uses a handler obtained from the shared pool by URL and cache
 * directory. prepareAsync checks canPrepare under the object lock, then prepare starts every part
 * with its own wrapper around the caller's feedback. The check methods merge the per-part
 * callbacks: the final outcome goes to the caller only once every part has reported, with an error
 * taking precedence over a cancel and a cancel over a finish. isDone and isReady combine the
 * states of the parts.
 */
package com.ixtenix.promo.news.creative;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class PromoCreativeHandler {

    protected final String TAG = getClass().getSimpleName();

    private PromoCreativeData creativeData;

    private PromoCreativeImageHandler backgroundImageHandler;
    private PromoCreativeImageHandler overlayImageHandler;
    private PromoCreativeImageHandler videoHandler;

    /**
     * Set by prepare and never cleared in this class, so once it is set, canPrepare refuses
     * unforced calls.
     */
    private boolean preparingRequested;

    /**
     * State for one prepare round, reset by prepare and updated under the object lock.
     * outcomeCount counts cancel, finish and error callbacks across all parts.
     */
    private boolean firstStarted;
    private boolean firstCanceled;
    private boolean firstFinished;
    private Exception firstError;
    private int outcomeCount;

    public PromoCreativeHandler(PromoCreativeData creativeData, PromoCreativeImageHandlerPool imageHandlerPool, String cacheDirPath) {
        super();

        // Only creativeData is checked for null; a null pool fails with an exception at the first
        // getOrCreate.
        Assert.notNull(creativeData, "data must not be null");
        this.creativeData = creativeData;

        // The background handler is always created, which is why getPartCount starts at 1.
        backgroundImageHandler = imageHandlerPool.getOrCreate(creativeData.getBackgroundImageUrl(), cacheDirPath);

        // An overlay is used only for a URL containing non-whitespace text, while the video needs
        // only a non-null URL.
        if (StringUtils.hasText(creativeData.getOverlayImageUrl())) {
            overlayImageHandler = imageHandlerPool.getOrCreate(creativeData.getOverlayImageUrl(), cacheDirPath);
        }

        if (creativeData.getVideoUrl() != null) {
            videoHandler = imageHandlerPool.getOrCreate(creativeData.getVideoUrl(), cacheDirPath);
        }
    }

    /**
     * When preparing is refused, a non-null feedback still receives onStart followed by onCancel,
     * outside the lock, so the caller sees both a start and an end.
     */
    public void prepareAsync(TaskFeedback<byte[]> feedback, boolean force) {
        synchronized (this) {
            // The check and the start share one lock, so of two concurrent unforced calls only one
            // can pass, because prepare sets preparingRequested before the lock is released.
            if (canPrepare(force)) {
                prepare(feedback, force);
                return;
            }
        }

        if (feedback != null) {
            feedback.onStart();
            feedback.onCancel();
        }
    }

    public boolean canPrepare(boolean force) {
        synchronized (this) {
            // An unforced call passes only when not every part is ready, not every part is done,
            // and no round was requested. force skips the last two checks but still refuses when
            // every part is ready.
            if (!isReady() && (force || (!isDone() && !preparingRequested))) {
                return true;
            }

            return false;
        }
    }

    protected void prepare(final TaskFeedback<byte[]> feedback, boolean force) {
        // Reached through prepareAsync, this runs under the lock. Resetting the counters gives the
        // new round zero recorded outcomes.
        preparingRequested = true;

        firstStarted = false;
        firstCanceled = false;
        firstFinished = false;
        firstError = null;
        outcomeCount = 0;

        final TaskFeedback<byte[]> backgroundImageFeedback = new TaskFeedback<byte[]>() {

            @Override
            public void onStart() {
                Logger.debug(TAG, "Started preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl());

                checkStartedAndCallback(feedback);
            }

            @Override
            public void onCancel() {
                Logger.debug(TAG, "Canceled preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl());

                checkCanceledAndCallback(feedback);
            }

            @Override
            public void onFinish(byte[] imageData) {
                Logger.debug(TAG, "Finished preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl());

                checkFinishedAndCallback(feedback);
            }

            @Override
            public void onError(Exception error) {
                Logger.debug(TAG, "Error preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl(), error);

                checkErrorAndCallback(feedback, error);
            }

        };

        // Video starts first, then the background, then the overlay, and all their callbacks feed
        // the same aggregation methods.
        if (shouldUseVideo()) {
            final TaskFeedback<byte[]> videoFeedback = new TaskFeedback<byte[]>() {

                @Override
                public void onStart() {
                    Logger.debug(TAG, "Started preparing video: " + creativeData.getId() + " - " + creativeData.getVideoUrl());

                    checkStartedAndCallback(feedback);
                }

                @Override
                public void onCancel() {
                    Logger.debug(TAG, "Canceled preparing video: " + creativeData.getId() + " - " + creativeData.getVideoUrl());

                    checkCanceledAndCallback(feedback);
                }

                @Override
                public void onFinish(byte[] imageData) {
                    Logger.debug(TAG, "Finished preparing video: " + creativeData.getId() + " - " + creativeData.getVideoUrl());

                    checkFinishedAndCallback(feedback);
                }

                @Override
                public void onError(Exception error) {
                    Logger.debug(TAG, "Error preparing video: " + creativeData.getId() + " - " + creativeData.getVideoUrl(), error);

                    checkErrorAndCallback(feedback, error);
                }

            };

            videoHandler.prepareAsync(videoFeedback, force);
        }

        backgroundImageHandler.prepareAsync(backgroundImageFeedback, force);

        if (shouldUseOverlayImage()) {
            final TaskFeedback<byte[]> overlayImageFeedback = new TaskFeedback<byte[]>() {

                @Override
                public void onStart() {
                    Logger.debug(TAG, "Started preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());

                    checkStartedAndCallback(feedback);
                }

                @Override
                public void onCancel() {
                    Logger.debug(TAG, "Canceled preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());

                    checkCanceledAndCallback(feedback);
                }

                @Override
                public void onFinish(byte[] imageData) {
                    Logger.debug(TAG, "Finished preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());

                    checkFinishedAndCallback(feedback);
                }

                @Override
                public void onError(Exception error) {
                    Logger.warning(TAG, "Error preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl(), error);

                    checkErrorAndCallback(feedback, error);
                }

            };

            overlayImageHandler.prepareAsync(overlayImageFeedback, force);
        }
    }

    /**
     * Without an overlay, each part's start is forwarded directly. With an overlay, only the first
     * start across all parts is forwarded.
     */
    protected void checkStartedAndCallback(TaskFeedback<byte[]> feedback) {
        if (feedback == null) {
            return;
        }

        if (!shouldUseOverlayImage()) {

            feedback.onStart();

        } else {

            synchronized (this) {
                // Start callback should be called only once
                if (firstStarted) {
                    return;
                }
                firstStarted = true;
            }

            feedback.onStart();
        }
    }

    protected void checkCanceledAndCallback(TaskFeedback<byte[]> feedback) {
        if (feedback == null) {
            return;
        }

        // With only the background part there is nothing to combine, so the cancel passes straight
        // through.
        if (!shouldUseOverlayImage() && !shouldUseVideo()) {

            feedback.onCancel();

        } else {

            // Each outcome is recorded; the last one reports the combined result
            boolean callback = false;
            // Example with background and overlay (2 parts): a finish makes the count 1, then a
            // cancel makes it 2, and this last cancel reports onCancel.
            synchronized (this) {
                // This is true once every part has an outcome.
                firstCanceled = true;
                callback = ++outcomeCount == getPartCount();
            }

            if (callback) {
                // firstError is read outside the lock, so it relies on the value set before the
                // last outcome arrived.
                if (firstError != null) {
                    feedback.onError(firstError);
                } else {
                    feedback.onCancel();
                }
            }

        }
    }

    private void checkFinishedAndCallback(TaskFeedback<byte[]> feedback) {
        if (feedback == null) {
            return;
        }

        if (!shouldUseOverlayImage() && !shouldUseVideo()) {

            feedback.onFinish(null);

        } else {

            // Each outcome is recorded; the last one reports the combined result
            boolean callback = false;
            synchronized (this) {
                firstFinished = true;
                // Example with all three parts: an error on the video, then finishes on the
                // background and the overlay. The count reaches 3 on the last finish, which
                // reports the video's error.
                callback = ++outcomeCount == getPartCount();
            }

            if (callback) {
                // An earlier error or cancel takes precedence over finishing
                if (firstError != null) {
                    feedback.onError(firstError);
                } else if (firstCanceled) {
                    feedback.onCancel();
                } else {
                    feedback.onFinish(null);
                }
            }

        }
    }

    private void checkErrorAndCallback(TaskFeedback<byte[]> feedback, Exception error) {
        if (feedback == null) {
            return;
        }

        if (!shouldUseOverlayImage() && !shouldUseVideo()) {

            feedback.onError(error);

        } else {

            // Each outcome is recorded; the last one reports the combined result
            boolean callback = false;
            synchronized (this) {
                // Only the first error is kept, so the caller sees the earliest recorded error
                // even if a later part fails as well.
                if (firstError == null) {
                    firstError = error;
                }
                callback = ++outcomeCount == getPartCount();
            }

            if (callback) {
                feedback.onError(firstError != null ? firstError : error);
            }

        }
    }

    /**
     * Example: an overlay without a video gives 1 + 1 + 0 = 2 parts.
     */
    private int getPartCount() {
        return 1 + (shouldUseOverlayImage() ? 1 : 0) + (shouldUseVideo() ? 1 : 0);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append("PromoCreativeHandler");
        sb.append(": ");

        sb.append("CreativeData=");
        sb.append(creativeData);
        sb.append(", ");

        sb.append("ShouldUseOverlayImage=");
        sb.append(shouldUseOverlayImage());
        sb.append(", ");

        sb.append("IsPreparing=");
        sb.append(isPreparing());
        sb.append(", ");

        sb.append("IsDone=");
        sb.append(isDone());
        sb.append(", ");

        sb.append("IsReady=");
        sb.append(isReady());

        sb.append("]");

        return sb.toString();
    }

    public byte[] getBackgroundImageData() {
        return backgroundImageHandler.getImageData();
    }

    public byte[] getOverlayImageData() {
        if (shouldUseOverlayImage()) {
            return overlayImageHandler.getImageData();
        }

        return null;
    }

    public boolean shouldUseOverlayImage() {
        return overlayImageHandler != null;
    }

    public boolean shouldUseVideo() {
        return videoHandler != null;
    }

    /**
     * Returns the cached video file's path, or null when there is no video or the video handler's
     * cache is null.
     */
    public String getVideoUriString() {
        boolean useVideo = videoHandler != null;

        if (useVideo && videoHandler.getCache() != null) {
            return videoHandler.getCache().getFilePath();
        }

        return null;
    }

    /**
     * Because preparingRequested stays set, this turns false only once every part is done.
     */
    public boolean isPreparing() {
        synchronized (this) {
            return !isDone() && preparingRequested;
        }
    }

    public boolean isDone() {
        synchronized (this) {
            // A part that is not used counts as done; the same rule applies in isReady.
            return backgroundImageHandler.isDone() && (!shouldUseVideo() || videoHandler.isDone()) && (!shouldUseOverlayImage() || overlayImageHandler.isDone());
        }
    }

    public boolean isReady() {
        synchronized (this) {
            return backgroundImageHandler.isReady() && (!shouldUseVideo() || videoHandler.isReady()) && (!shouldUseOverlayImage() || overlayImageHandler.isReady());
        }
    }


    public PromoCreativeData getCreativeData() {
        return creativeData;
    }

    public PromoCreativeImageHandler getBackgroundImageHandler() {
        return backgroundImageHandler;
    }

    public PromoCreativeImageHandler getOverlayImageHandler() {
        return overlayImageHandler;
    }

    public PromoCreativeImageHandler getVideoHandler() {
        return videoHandler;
    }

}
