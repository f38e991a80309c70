/*
 * Base class for inline banner ad adapters: a subclass supplies doFetch, doShow and doClick, and
 * the public fetch, show, click, close and disappear wrap them and report each step to an
 * InlineBannerEventHandler, or log a warning when none is set. fetch and onFetchComplete share the
 * fetching flag and timestamps under fetchLock, so every doFetch must end in one onFetchComplete
 * call to allow the next fetch. A loaded result goes to the GameAdCallback given in setup, and a
 * no-fill result schedules another fetch after retryTime. The timing getters report the
 * milliseconds since the last request, load and show.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.nativeads.GameAdCallback;
import com.ixtenix.ads.nativeads.GameAdFetchResult;
import com.ixtenix.ads.nativeads.GameAdsInfo;
import com.ixtenix.funnetworks.util.Logger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class InlineBannerAdapter<T extends BaseAdapter.GridParams> extends
        BaseAdapter<T> {

    private static final String TAG = Logger
                                            .createTag(InlineBannerAdapter.class);
    /**
     * Set only by setup; onFetchComplete dereferences it on a LOADED result, so setup must run
     * before such a result arrives.
     */
    private GameAdCallback gameAdCallback;
    private InlineBannerEventHandler eventHandler;
    /**
     * True from the start of a fetch until onFetchComplete, or until timeoutMs has passed, and
     * guarded by fetchLock.
     */
    private boolean isFetching = false;
    private long requestStartTime;
    private long retryTime = 4000; //wait 4s to re-fetch
    private long loadedTime;
    private long showStartTime;
    private long timeoutMs = 30 * 1000;

    /**
     * The locks are reentrant, so a subclass may call onFetchComplete synchronously from inside
     * doFetch on the same thread without deadlocking on fetchLock.
     */
    private Lock fetchLock = new ReentrantLock();
    private Lock showLock = new ReentrantLock();
    private Lock clickLock = new ReentrantLock();

    public InlineBannerAdapter(Context context, String adGrid, O7AdType type) {
        super(context, adGrid, type);
    }

    /**
     * Setup should be override if enabled inline ad adapter need set up listening
     */
    public void setup(Activity activity, GameAdCallback gameAdCallback) {
        this.gameAdCallback = gameAdCallback;
    }

    @Override
    @Deprecated
    public void show(Activity activity) {

    }

    /**
     * do not use this method in inline ad, use {@link #fetch(Activity, String)} instead
     */
    @Override
    @Deprecated
    public void fetch(Activity activity) {

    }

    /**
     * fetchedAd adapter must implements this method, call {@link #onFetchComplete(Activity, GameAdFetchResult, GameAdsInfo)} once
     * they got fetched result
     *
     * @param id       inline ad id
     */

    protected abstract void doFetch(Activity activity, String id);

    /**
     * The fetch method should call {@link #onFetchComplete(Activity, GameAdFetchResult, GameAdsInfo)} once a
     * call to {@link #doFetch(Activity, String)} succeeds
     */
    public void fetch(Activity activity, String id) {
        fetchLock.lock();
        try {
            // A fetch stuck longer than timeoutMs is abandoned: with the default of 30000, a call
            // 31000 ms after the request starts a new fetch, while one at 10000 ms is ignored.
            if (isFetching && getLoadTimeMs() > timeoutMs) {
                isFetching = false;
            }

            if (!isFetching) {
                isFetching = true;
                // This is the start point for getLoadTimeMs, which drives the timeout check above.
                requestStartTime = System.currentTimeMillis();
                // Reported before doFetch, so a result that comes back synchronously follows it.
                if (eventHandler != null) {
                    eventHandler.fetchCalled(this);
                } else {
                    Logger.warning(TAG, "Inline Banner fetch called but no Event Handler is set, do nothing, inline banner id: %s", id);
                }
                doFetch(activity, id);
            } else {
                Logger.warning(TAG, "Inline Banner is still fetch, ignore this fetching ");
            }
        } finally {
            fetchLock.unlock();
        }

    }

    /**
     * Override this method to implement code for displaying the ad.
     */
    protected abstract void doShow(Activity activity, String id);

    public void show(Activity activity, String id) {
        showLock.lock();
        try {
            // Recorded before doShow, so getShowTimeMs counts from the start of the show call.
            showStartTime = System.currentTimeMillis();
            doShow(activity, id);
            if (eventHandler != null) {
                // Success is reported once doShow returns; failures are reported separately
                // through showFail.
                eventHandler.onAdShowSuccessCalled(this);
            } else {
                Logger.warning(TAG, "Inline Banner show called but no Event Handler is set, do nothing, inline banner id: %s", id);
            }
        } finally {
            showLock.unlock();
        }
    }

    public void showFail(String id, String reason) {
        if (eventHandler != null) {
            eventHandler.onAdShowFailCalled(this, reason);
        } else {
            Logger.warning(TAG, "Inline Banner show failed but no Event Handler is set, inline banner id: %s reason: %s", id, reason);
        }
    }

    protected abstract void doClick(Activity activity, String id);

    public void click(Activity activity, String id) {
        // tryLock instead of lock: a click arriving while another click is being handled is
        // dropped rather than queued, so it is neither passed to doClick nor reported.
        if (clickLock.tryLock()) {
            try {
                doClick(activity, id);
                if (eventHandler != null) {
                    eventHandler.onAdClickCalled(this);
                } else {
                    Logger.warning(TAG, "Inline Banner clicked but no Event Handler is set, inline banner id: %s", id);
                }
            } finally {
                clickLock.unlock();
            }
        }
    }

    public void close(Activity activity,String id, boolean isReward) {
        if (eventHandler != null) {
            eventHandler.onAdClosedCalled(this, isReward);
        } else {
            Logger.warning(TAG, "Inline Banner closed but no Event Handler is set, inline banner id: %s", id);
        }
    }

    /**
     * A disappearing banner is reported as a close with no reward.
     */
    public void disappear(Activity activity,String id) {
        if (eventHandler != null) {
            eventHandler.onAdClosedCalled(this, false);
        } else {
            Logger.warning(TAG, "Inline Banner disappeared but no Event Handler is set, inline banner id: %s", id);
        }
    }

    /**
     * Game call {@link #doFetch(Activity, String)} once got fetched, Adapter call this method once fetch completes.
     */
    public void onFetchComplete(final Activity activity, GameAdFetchResult result, final GameAdsInfo info) {
        fetchLock.lock();
        try {
            // The flag is cleared for every result, so the next fetch call is accepted whatever
            // the outcome.
            isFetching = false;
            loadedTime = System.currentTimeMillis();
            if (result == GameAdFetchResult.LOADED) {
                Logger.info(TAG, "Fetch Ads complete, forward Native Ads info to Game");
                gameAdCallback.forwardAdsInfo(info);
            } else if (result == GameAdFetchResult.NO_FILL) {
                Logger.info(TAG, "Fetch Ads no fill, will try to fetch again after %s ms", retryTime);
                // The Handler binds to the calling thread's looper, and the delayed fetch goes
                // through the same fetching-flag check as a caller's fetch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetch(activity, info.id);
                    }
                }, retryTime);
            }

            if (eventHandler != null) {
                // Every result also becomes a load event: LOADED is a success, and NO_FILL,
                // TIME_OUT, ERROR and OTHER become load failures with the matching O7LoadStatus.
                switch (result) {
                    case LOADED:
                        eventHandler.onAdLoadSuccessCalled(this);
                        break;
                    case NO_FILL:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.NO_FILL);
                        break;
                    case TIME_OUT:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.TIMEOUT);
                        break;
                    case ERROR:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.ERROR);
                        break;
                    case OTHER:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.OTHER);
                        break;
                    default:
                        break;
                }
            } else {
                Logger.warning(TAG, "Fetch already have result but EventHandler is no set,fetch result event was not fire, fetch result: %s", result);
            }
        } finally {
            fetchLock.unlock();
        }
    }

    public void setRetryTime(long retryTime) {
        // The argument is in seconds and is stored in milliseconds, for example 5 becomes 5000.
        this.retryTime = retryTime * 1000;
    }

    public void setTimeoutMs(long timeoutS) {
        // Takes seconds despite the name; 45 becomes a timeout of 45000 ms.
        this.timeoutMs = 1000 * timeoutS;
    }

    @Override
    public long getLoadTimeMs() {
        return System.currentTimeMillis() - requestStartTime;
    }

    @Override
    public long getStoredTimeMs() {
        return System.currentTimeMillis() - loadedTime;
    }

    @Override
    public long getShowTimeMs() {
        return System.currentTimeMillis() - showStartTime;
    }

    @Override
    public void setEventHandler(BaseEventHandler eventHandler) {
        // A handler of any other type is ignored and the previously set handler stays in place.
        if (eventHandler instanceof InlineBannerEventHandler) {
            this.eventHandler = (InlineBannerEventHandler) eventHandler;
        } else {
            Logger.warning(TAG, "Unsupport EventHandler set in InlineBannerAdapter,Event Handler won't set");
        }
    }

}
