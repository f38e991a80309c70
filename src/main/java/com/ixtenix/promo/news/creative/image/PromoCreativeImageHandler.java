/*
 * Loads one media file's bytes once and passes the result to every TaskFeedback that asked for it.
 * prepareAsync decides under the object's lock whether to start, join a running attempt or answer
 * at once; the cache read and the download run outside the lock. finish and fail clear the
 * preparing flag, mark done and give the collected feedbacks their outcome, while OnNewsPreparer
 * callbacks observe each stage. A failed attempt is not retried unless force is passed, and loaded
 * data is kept and returned to later callers.
 */
package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.OnNewsPreparer;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares one image (or video) file: from its cache file if there, else downloaded and written to
 * the cache. Done means finished either way, ready means the data is here. Feedbacks that ask
 * while it prepares get the same outcome.
 */
public class PromoCreativeImageHandler {

    protected final String TAG = getClass().getSimpleName();

    private final String url;
    private final PromoCreativeImageCache cache;
    /**
     * Stage observers, guarded by their own monitor, which is separate from the handler's lock.
     */
    private final List<OnNewsPreparer> callbacks = new ArrayList<OnNewsPreparer>();
    /**
     * Feedbacks of the current attempt, guarded by the handler's lock and emptied by takeWaiting
     * when the attempt ends.
     */
    private final List<TaskFeedback<byte[]>> waiting = new ArrayList<TaskFeedback<byte[]>>();

    /**
     * Non-null means ready; it is set only in finish and never cleared.
     */
    private byte[] imageData;
    private boolean preparing;
    /**
     * done becomes true after either outcome and goes back to false when a new attempt begins.
     */
    private boolean done;

    public PromoCreativeImageHandler(String url, PromoCreativeImageCache cache) {
        this.url = url;
        this.cache = cache;
    }

    /**
     * If data is ready the caller gets onStart then onFinish; while preparing it is queued and
     * gets onStart now and its outcome later. After a failure without force it gets onStart then
     * onCancel; otherwise a new attempt starts. Example: three callers during one download all
     * receive the same bytes from a single finish.
     */
    public void prepareAsync(TaskFeedback<byte[]> feedback, boolean force) {
        boolean start = false;
        boolean ready;
        synchronized (this) {
            ready = isReady();
            if (!ready) {
                // A caller that joins gets onStart while the lock is still held; its outcome later
                // comes from finish or fail.
                if (preparing) {
                    if (feedback != null) {
                        waiting.add(feedback);
                        feedback.onStart();
                    }
                    return;
                }
                // force matters only after a failed attempt, because a ready handler never reaches
                // this branch.
                if (!done || force) {
                    preparing = true;
                    done = false;
                    start = true;
                    if (feedback != null) {
                        waiting.add(feedback);
                    }
                }
            }
        }

        // These feedbacks are answered after the lock is released; reading imageData here needs no
        // lock because it was non-null under the lock and is never cleared.
        if (!start) {
            if (feedback != null) {
                feedback.onStart();
                if (ready) {
                    feedback.onFinish(imageData);
                } else {
                    feedback.onCancel();
                }
            }
            return;
        }

        // The starting caller gets onStart before any cache or download work, so its onStart
        // always comes before its outcome.
        if (feedback != null) {
            feedback.onStart();
        }
        for (OnNewsPreparer callback : copyCallbacks()) {
            callback.onPrepareStart(this);
        }

        // The cache read runs on the calling thread; a missing, empty or unreadable cache counts
        // as a miss.
        byte[] cached = readCache();
        if (cached != null) {
            finish(cached, true);
            return;
        }

        for (OnNewsPreparer callback : copyCallbacks()) {
            callback.onDownloadStart(this);
        }
        // From here on, the outcome arrives through the downloader's callback.
        new PromoCreativeImageDownloader(url).downloadDataAsync(new TaskFeedback<byte[]>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                // A cancelled download is a failure without an exception, so fail sends onCancel
                // to the waiting feedbacks.
                fail(null);
            }

            @Override
            public void onFinish(byte[] data) {
                // A failed cache write is reported, but the downloaded bytes are still used.
                try {
                    cache.writeData(data);
                } catch (Exception e) {
                    for (OnNewsPreparer callback : copyCallbacks()) {
                        callback.onCacheWriteError(PromoCreativeImageHandler.this, data.length, e);
                    }
                }
                finish(data, false);
            }

            @Override
            public void onError(Exception e) {
                // Download errors reach both the stage observers and, through fail, the waiting
                // feedbacks.
                for (OnNewsPreparer callback : copyCallbacks()) {
                    callback.onDownloadError(PromoCreativeImageHandler.this, e);
                }
                fail(e);
            }
        });
    }

    /**
     * Returns null for an absent file, a zero-length file (reported separately) or a read
     * exception; only non-empty data counts as a hit.
     */
    private byte[] readCache() {
        try {
            byte[] data = cache.readData();
            if (data != null && data.length == 0) {
                for (OnNewsPreparer callback : copyCallbacks()) {
                    callback.onZeroCacheReadError(this);
                }
                return null;
            }
            return data;
        } catch (Exception e) {
            Logger.warning(TAG, "Cannot read cache of '%s'", url, e);
            for (OnNewsPreparer callback : copyCallbacks()) {
                callback.onCacheReadError(this, e);
            }
            return null;
        }
    }

    private void finish(byte[] data, boolean fromCache) {
        List<TaskFeedback<byte[]>> feedbacks;
        // The state change and the snapshot of waiting feedbacks happen together, so callers
        // arriving afterwards see ready and are answered directly.
        synchronized (this) {
            imageData = data;
            preparing = false;
            done = true;
            feedbacks = takeWaiting();
        }
        // Observers hear onPrepareFinish before the feedbacks receive the data.
        for (OnNewsPreparer callback : copyCallbacks()) {
            callback.onPrepareFinish(this, fromCache);
        }
        for (TaskFeedback<byte[]> feedback : feedbacks) {
            feedback.onFinish(data);
        }
    }

    /**
     * No onPrepareFinish is sent on failure; done stays true with imageData null, so later calls
     * without force are cancelled.
     */
    private void fail(Exception e) {
        List<TaskFeedback<byte[]>> feedbacks;
        synchronized (this) {
            preparing = false;
            done = true;
            feedbacks = takeWaiting();
        }
        for (TaskFeedback<byte[]> feedback : feedbacks) {
            if (e == null) {
                feedback.onCancel();
            } else {
                feedback.onError(e);
            }
        }
    }

    /**
     * Must run with the handler's lock held, as it does in both finish and fail.
     */
    private List<TaskFeedback<byte[]>> takeWaiting() {
        List<TaskFeedback<byte[]>> feedbacks = new ArrayList<TaskFeedback<byte[]>>(waiting);
        waiting.clear();
        return feedbacks;
    }

    private List<OnNewsPreparer> copyCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<OnNewsPreparer>(callbacks);
        }
    }

    public void addCreativeHandlerCallback(OnNewsPreparer callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public synchronized byte[] getImageData() {
        return imageData;
    }

    public synchronized boolean isPreparing() {
        return preparing;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Ready and done differ after a failed attempt: done is true while ready stays false.
     */
    public synchronized boolean isReady() {
        return imageData != null;
    }

    public PromoCreativeImageCache getCache() {
        return cache;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Each getter takes the lock separately, so the three flags may come from slightly
        // different moments.
        return String.format("[PromoCreativeImageHandler: Url=%s, IsPreparing=%b, IsDone=%b, IsReady=%b]", url, isPreparing(), isDone(), isReady());
    }
}
