/*
 * Decides when interstitials are fetched and shown, using InterstitialConfig settings and counters
 * kept in SharedPreferences. initialize reads the session count and the accumulated foreground
 * time, checks the config, and copies the silence limits, the allowed transitions and the timeout
 * lists. startFetchingInterstitials either posts a background loop to mFetchingHandler or defers
 * it until initialization succeeds. The loop asks O7Ads to fetch at most once per 5-second
 * iteration while nothing is loaded and the silence and preload checks pass, and it ends once an
 * interstitial is loaded. showInterstitial shows a loaded one only on a listed transition after
 * its show timeout and then restarts fetching, while onResume, onPause, softPause, softResume and
 * onAdClosed update the pause flag and the timers these checks use.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.AdOpenCloseCallback;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7AdapterInfo;
import com.ixtenix.ads.models.InterstitialTransition;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class that handles fetching of interstitials
 */
public class InterstitialFetchManager implements AdOpenCloseCallback {
    private final static String TAG = Logger.createTag(InterstitialFetchManager.class);

    private InterstitialConfig mConfig;

    /**
     * Wall-clock millis of the last onResume; onPause adds the seconds elapsed since then to
     * sessionTimeSinceInstall.
     */
    private long sessionTimeStart = 0;
    /**
     * Foreground seconds accumulated across sessions, read from and written to the
     * "m_session_time_since_install" preference.
     */
    private long sessionTimeSinceInstall = 0;
    /**
     * Set on each onResume; initialSilenceOrSessionsReached adds the seconds elapsed since it to
     * sessionTimeSinceInstall.
     */
    private long lastUpdateTime = 0;

    // How many sessions the user needs before we start fetching interstitials
    private int mInterstitialInitialSilenceSessions;
    // How many seconds the user needs before we start fetching interstitials
    private int mInterstitialInitialSilenceTime;

    private String[] mInterstitialPreloadTimeouts; // How long after the last show before the next interstitial can be preloaded
    private String[] mInterstitialTimeouts; // How long before the next interstitial can be shown

    /**
     * Number of sessions started before this one: initialize reads the stored count, which is 0 on
     * first run, and writes it back plus one.
     */
    private int mSessionCount;
    private int mInterstitialShownCount; // How many interstitials did we already show

    /**
     * Set only after a config passes the checks; until then both showInterstitial methods just log
     * and return false.
     */
    private boolean mGotConfigurations = false;

    /**
     * Set when fetching is requested before a successful initialize, so that initialize starts the
     * loop once the config checks pass.
     */
    private boolean mStartFetchingAfterInit = false;
    /**
     * Makes the public startFetchingInterstitials act only on its first call.
     */
    private boolean mFetchingInvoked = false;
    private Activity mActivity;
    private long mInterstitialLastShownTime; // When did the last interstitial show or close
    /**
     * Set by onPause and softPause; while it is true the loop keeps iterating but skips fetching.
     */
    private boolean isCurrentlyPaused = false;

    /**
     * True after a config fails the checks; it lets initialize(config) retry with a new config and
     * makes startFetchingInterstitials defer.
     */
    private boolean mNeedsReinit = false;

    private List<InterstitialTransition> mTransitions = new ArrayList<>();

    private final Lock mLock = new ReentrantLock();

    /**
     * Used only for the timed wait between loop iterations; nothing in this class signals the
     * condition, so a wait ends only on timeout, on interrupt or on an early wake.
     */
    private final Condition mSleepUntilNextIterationCondition = mLock.newCondition();

    /**
     * The fetching loop runs inside a task posted to this handler and holds that task for as long
     * as the loop lasts.
     */
    private Handler mFetchingHandler = HandlerFactory.createHandler(getClass());

    /**
     * Volatile because the loop writes it from the handler's task and showInterstitial reads it
     * from whichever thread calls it.
     */
    private volatile boolean mIsAdRollerRunning;
    /**
     * Set by stopFetchingInterstitials, including when the loop calls it itself; the loop checks
     * it before each iteration.
     */
    private boolean mStopFetching;
    private boolean mIsInitialized;

    /**
     * Only stores its arguments; preferences, counters and settings are read later in initialize.
     */
    InterstitialFetchManager(InterstitialConfig config, Activity activity) {
        mConfig = config;
        mActivity = activity;
    }

    public void initialize(InterstitialConfig config) {
        // The new config is applied here only after an earlier check failed. Otherwise the
        // no-argument initialize runs, which works from mConfig and returns at once if already
        // initialized.
        if (mIsInitialized && mNeedsReinit) {
            mConfig = config;
            // Both timeout arrays must be non-empty because the timeout lookups index them,
            // including at length - 1, without further checks.
            if ((mConfig != null)
                                && (mConfig.ad != null)
                                && (mConfig.ad.aC != null)
                                && (mConfig.ad.aC.transitions != null)
                                && (mConfig.ad.aC.interstitialPreloadTimeouts != null)
                                && (mConfig.ad.aC.interstitialTimeouts != null)
                                && (mConfig.ad.aC.interstitialPreloadTimeouts.length > 0)
                                && (mConfig.ad.aC.interstitialTimeouts.length > 0)
                        ) {
                mInterstitialInitialSilenceTime = mConfig.ad.aC.interstitialInitialSilenceTime;
                mInterstitialInitialSilenceSessions = mConfig.ad.aC.interstitialInitialSilenceSessions;

                // Clearing first stops transitions from an earlier config from staying allowed.
                mTransitions.clear();
                for (InterstitialConfig.ISTs ist : mConfig.ad.aC.transitions) {
                    InterstitialTransition interstitialTransition = new InterstitialTransition();
                    interstitialTransition.setTransitionFrom(ist.from);
                    interstitialTransition.setTransitionTo(ist.to);
                    mTransitions.add(interstitialTransition);
                }

                mInterstitialPreloadTimeouts = mConfig.ad.aC.interstitialPreloadTimeouts;
                mInterstitialTimeouts = mConfig.ad.aC.interstitialTimeouts;
                // Starting the timer now makes the first preload and show timeouts count from
                // initialization instead of from time zero, where every timeout would already have
                // passed.
                if (mInterstitialLastShownTime == 0) {
                    mInterstitialLastShownTime = System.currentTimeMillis();
                }
                mGotConfigurations = true;


                Logger.debug(TAG, "Interstitial manager re-init: refreshed settings from GRID.");
                if (mStartFetchingAfterInit) {
                    Logger.debug(TAG, "Interstitial manager starting immediately.");
                    startFetchingInterstitials(0);
                }
                mNeedsReinit = false;
            } else {
                Logger.error(TAG, "Configurations were incomplete (re-init). Will not fetch interstitials! Please use " +
                                        "manual mode instead (O7Ads namespace - fetch & show)");
                mNeedsReinit = true;
            }
        } else {
            initialize();
        }
    }

    public void initialize() {
        if (!mIsInitialized) {
            mIsInitialized = true;

            readSessionTimeSinceInstall(mActivity);

            SharedPreferences prefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            mSessionCount = prefs.getInt("m_session_count", 0);
            // Example: on the third launch the stored value is 2, so mSessionCount becomes 2 and 3
            // is written back.
            prefs.edit().putInt("m_session_count", mSessionCount + 1).apply();

            Logger.debug(TAG, "InterstitialManager initialize() - mSessionCount=" + mSessionCount + " sessionTimeSinceInstall=" + sessionTimeSinceInstall + "s");

            if ((mConfig != null)
                                && (mConfig.ad != null)
                                && (mConfig.ad.aC != null)
                                && (mConfig.ad.aC.transitions != null)
                                && (mConfig.ad.aC.interstitialPreloadTimeouts != null)
                                && (mConfig.ad.aC.interstitialTimeouts != null)
                                && (mConfig.ad.aC.interstitialPreloadTimeouts.length > 0)
                                && (mConfig.ad.aC.interstitialTimeouts.length > 0)
                        ) {

                mInterstitialInitialSilenceTime = mConfig.ad.aC.interstitialInitialSilenceTime;
                mInterstitialInitialSilenceSessions = mConfig.ad.aC.interstitialInitialSilenceSessions;

                for (InterstitialConfig.ISTs ist : mConfig.ad.aC.transitions) {
                    InterstitialTransition interstitialTransition = new InterstitialTransition();
                    interstitialTransition.setTransitionFrom(ist.from);
                    interstitialTransition.setTransitionTo(ist.to);
                    mTransitions.add(interstitialTransition);
                }

                mInterstitialPreloadTimeouts = mConfig.ad.aC.interstitialPreloadTimeouts;
                mInterstitialTimeouts = mConfig.ad.aC.interstitialTimeouts;
                if (mInterstitialLastShownTime == 0) {
                    mInterstitialLastShownTime = System.currentTimeMillis();
                }

                mGotConfigurations = true;
                Logger.debug(TAG, "Interstitial manager is now configured and ready.");
                mNeedsReinit = false;
                if (mStartFetchingAfterInit) {
                    Logger.debug(TAG, "Interstitial manager starting immediately.");
                    startFetchingInterstitials(0);
                }
            } else {
                Logger.error(TAG, "Configurations were incomplete. Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
                // With mNeedsReinit set, a later initialize(config) can still apply a complete
                // config.
                mNeedsReinit = true;
            }
        }

    }

    /**
     * Debug mode ignores transitions and timeouts: it shows a loaded interstitial and returns
     * true, or requests a fetch and returns false.
     */
    public boolean showInterstitial(String transitionFrom, String transitionTo, boolean isInDebugMode) {
        boolean ret = false;
        if (!mGotConfigurations) {
            //first configure
            Logger.debug(TAG, "Configurations were incomplete. Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
        } else {
            //now show or do nothing
            if (isInDebugMode) {
                //if we have it, show it, if not fetch it
                if (!haveInterstitial()) {
                    O7Ads.getInterstitials().fetch(mActivity);
                } else {
                    O7Ads.getInterstitials().show(mActivity);
                    ret = true;
                }
            } else {
                ret = showInterstitial(transitionFrom, transitionTo);
            }
        }
        return ret;
    }

    public boolean showInterstitial(String transitionFrom, String transitionTo) {
        boolean ret = false;

        if (!mGotConfigurations) {
            //first configure
            Logger.debug(TAG, "Configurations were incomplete. Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
        } else {
            //now show or do nothing
            if (!haveInterstitial()) {//we don't have an interstitial in cache
                // The loop is already running, so this branch only logs how long it will be before
                // preloading.
                if (mIsAdRollerRunning) {
                    //we were fetching, check how much time is left until the next fetch
                    int iPreloadTimeout = getTimeToWaitBeforePreloadingNext();
                    // Example: a preload timeout of 60 with 45 seconds since the last show or
                    // close gives 15 seconds; a negative result, including one from a missing
                    // timeout of -1, is clamped to 0.
                    int iCheckTimeout = (int) ((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);

                    int secondsToPreload = iPreloadTimeout - iCheckTimeout;

                    if (secondsToPreload < 0) {
                        secondsToPreload = 0;
                    }

                    if (!initialSilenceOrSessionsReached()) {
                        Logger.debug(TAG, "Interstitial initial silence time not reached! Will not show anything.");
                    } else {
                        Logger.debug(TAG, "Interstitial will preload after " + secondsToPreload + " seconds, not doing anything now.");
                    }
                } else {
                    //we were in fact not fetching, start fetching
                    Logger.debug(TAG, "No interstitial is currently available - not showing anything. " +
                                            "Will retry fetching and will show on the next attempt.");
                    // With no loop running, one is posted at once, so a later call can find an
                    // interstitial loaded.
                    startFetchingInterstitials(0);
                }
            } else {
                boolean isAllowedTransition = false;
                // A debug line is logged for each non-matching transition passed before a match.
                for (InterstitialTransition transition : mTransitions) {
                    if (transition.transitionEqualsTo(transitionFrom, transitionTo)) {
                        isAllowedTransition = true;
                        break;
                    } else {
                        Logger.debug(TAG, "Transition not allowed!");
                    }
                }
                if (isAllowedTransition && enoughTimeSinceLastInterstitialPassedToShow()) {
                    // The count is raised before the show, so the next show and preload timeouts
                    // use the next entry of each list.
                    mInterstitialShownCount++;
                    // The timer is set here at show time and set again by onAdClosed when the
                    // interstitial closes.
                    mInterstitialLastShownTime = System.currentTimeMillis();
                    O7Ads.getInterstitials().show(mActivity);
                    //fetch once again in half a second
                    startFetchingInterstitials(500);
                } else {
                    //do nothing
                    Logger.debug(TAG, "Interstitial not allowed on this transition or not enough time passed!");
                }
                // a loaded interstitial always reports true, shown or not
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Called when the interstitial needs to start fetching
     */
    public void startFetchingInterstitials() {
        if (!mFetchingInvoked) {
            mFetchingInvoked = true;
            // If initialize has not run or the config failed its checks, the request is kept and
            // carried out by initialize.
            if (!mIsInitialized || mNeedsReinit) {
                //not initialised yet, wait until we have initialised
                mStartFetchingAfterInit = true;
                Logger.debug(TAG, "Interstitial manager not initialised yet, will start fetching after it initialises.");
            } else {
                //start fetching immediately
                Logger.debug(TAG, "Interstitial manager starting immediately.");
                startFetchingInterstitials(0);
            }
        }
    }

    public void stopFetchingInterstitials() {
        if (mIsAdRollerRunning) {
            Logger.debug(TAG, "Interstitial fetcher stopping ");
        } else {
            Logger.debug(TAG, "Interstitial fetcher was not started. Doing nothing");
        }
        // The running loop reads the flag only before its next iteration, so it may take up to 5
        // seconds to end.
        mStopFetching = true;
    }

    private void startFetchingInterstitials(long delay) {

        // Each call clears the flag and posts its own loop task after the given delay.
        mStopFetching = false;

        mFetchingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsAdRollerRunning = true;
                Logger.debug(TAG, "Fetching interstitial started.");

                int nFetchCount = 0;

                while (!mStopFetching) {
                    boolean bHaveInterstitial = haveInterstitial();

                    if (bHaveInterstitial) {
                        Logger.debug(TAG, "Got an interstitial!");
                        // Finding one loaded sets mStopFetching, so after the wait below the loop
                        // ends.
                        stopFetchingInterstitials();
                    }

                    if (!bHaveInterstitial && initialSilenceOrSessionsReached() && enoughTimeSinceLastInterstitialPassedToPreload()) {//silence and preload time allow fetching
                        Logger.debug(TAG, "Roller Fetching interstitial now. Iteration: " + nFetchCount);
                        O7Ads.getInterstitials().fetch(mActivity);
                    }
                    if (!initialSilenceOrSessionsReached()) {//initial silence not reached, so do nothing
                        Logger.debug(TAG, "Initial silence not yet reached. Iteration: " + nFetchCount);
                    }
                    nFetchCount++;
                    mLock.lock();
                    try {
                        if (mStopFetching) {
                            Logger.debug(TAG, "Interstitial fetcher stopped");
                        }
                        // The 5-second timed wait paces the loop, so fetch is requested at most
                        // once per iteration.
                        mSleepUntilNextIterationCondition.await(5000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ie) {
                        // An interrupt only cuts the wait short; the loop carries on while
                        // mStopFetching is false.
                        ie.printStackTrace();
                    } finally {
                        mLock.unlock();
                    }
                }
                mIsAdRollerRunning = false;
            }
        }, delay);
    }

    /**
     * Returns whether the initial silence time or the initial silence sessions were reached
     */
    private boolean initialSilenceOrSessionsReached() {
        boolean bRet = false;

        // Example: 100 stored seconds plus 30 seconds since the last onResume give 130, which
        // passes a 120-second silence time.
        long time_since_install = this.sessionTimeSinceInstall + (int) ((System.currentTimeMillis() - lastUpdateTime) / 1000);
        boolean bInitialSilenceTimeoutReached = false;

        // The time test is strict while the session test accepts equality; either one alone ends
        // the silence, so a silence-sessions value of 0 lifts it from the first session.
        if (time_since_install > this.mInterstitialInitialSilenceTime) {
            bInitialSilenceTimeoutReached = true;
        }

        boolean bInitialSilenceSessionsReached = false;

        if (mSessionCount >= mInterstitialInitialSilenceSessions) {
            bInitialSilenceSessionsReached = true;
        }

        if (bInitialSilenceSessionsReached || bInitialSilenceTimeoutReached) {
            bRet = true;
        }

        return bRet;
    }

    private boolean enoughTimeSinceLastInterstitialPassedToShow() {
        boolean bRet = false;

        String showTimeout = null;
        // Example: with timeouts {"30","60"}, the first show (count 0) needs more than 30 seconds,
        // and every show from the second on needs more than 60.
        if (mInterstitialTimeouts.length - 1 >= mInterstitialShownCount) {
            showTimeout = mInterstitialTimeouts[mInterstitialShownCount];
        } else {
            //always use last show timeout
            showTimeout = mInterstitialTimeouts[mInterstitialTimeouts.length - 1];
        }

        if (showTimeout == null) {
            Logger.debug(TAG, "No show timeout for interstitial with index " + mInterstitialShownCount + " was found.");
        } else {
            // Integer.parseInt throws NumberFormatException for an entry that is not a whole
            // number.
            int iShowTimeout = Integer.parseInt(showTimeout);
            int iCheckTimeout = (int) ((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);

            if (iCheckTimeout > iShowTimeout) {
                Logger.debug(TAG, "Enough time has passed since last interstitial show, can show a new one.");
                bRet = true;
            } else {
                Logger.debug(TAG, "Not enough time has passed, wait for " + ((iShowTimeout - iCheckTimeout)) + " more seconds before showing interstitial.");
            }
        }

        return bRet;
    }

    /**
     * Returns the time to wait before trying to preload next interstitial
     */
    private int getTimeToWaitBeforePreloadingNext() {
        String preloadTimeout = null;
        // Indexed like the show timeouts: the entry at the shown count, or the last entry once the
        // count passes the end.
        if (mInterstitialPreloadTimeouts.length - 1 >= mInterstitialShownCount) {
            preloadTimeout = mInterstitialPreloadTimeouts[mInterstitialShownCount];
        } else {
            //always use last preload time
            preloadTimeout = mInterstitialPreloadTimeouts[mInterstitialPreloadTimeouts.length - 1];
        }

        // -1 marks a missing entry, and enoughTimeSinceLastInterstitialPassedToPreload then
        // refuses preloading.
        int iPreloadTimeout = -1;
        if (preloadTimeout == null) {
            Logger.debug(TAG, "No preload timeout for interstitial with index " + mInterstitialShownCount + " was found.");
        } else {
            iPreloadTimeout = Integer.parseInt(preloadTimeout);
        }

        return iPreloadTimeout;
    }

    private boolean enoughTimeSinceLastInterstitialPassedToPreload() {
        boolean bRet = false;

        if (isCurrentlyPaused) {
            Logger.debug(TAG, "App is currently in paused state, will skip this iteration and not fetch.");
        } else {
            int iPreloadTimeout = getTimeToWaitBeforePreloadingNext();

            if (iPreloadTimeout == -1) {
                Logger.debug(TAG, "iPreloadTimeout == -1");
            } else {
                int iCheckTimeout = (int) ((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);
                if (iCheckTimeout > iPreloadTimeout) {
                    Logger.debug(TAG, "Enough time has passed since last interstitial show. Allowing to preload a new one.");
                    bRet = true;
                } else {
                    Logger.debug(TAG, "Not enough time passed to preload interstitial.");
                }
            }
        }
        return bRet;
    }

    private boolean haveInterstitial() {
        // The loaded state is held by O7Ads.getInterstitials(), not by this class.
        return O7Ads.getInterstitials().isLoaded();
    }

    private void readSessionTimeSinceInstall(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        sessionTimeSinceInstall = prefs.getLong("m_session_time_since_install", 0);
    }

    private void writeSessionTimeSinceInstall(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putLong("m_session_time_since_install", sessionTimeSinceInstall).apply();
    }

    public void onResume(Activity activity) {
        // Restarts both session timers and clears the pause flag, so the loop fetches again.
        mActivity = activity;
        sessionTimeStart = System.currentTimeMillis();
        lastUpdateTime = sessionTimeStart;
        isCurrentlyPaused = false;
    }

    public void onPause(Activity activity) {
        long currentTime = System.currentTimeMillis();
        // Example: resuming at 10 000 ms and pausing at 100 000 ms adds 90 seconds before the
        // total is stored.
        sessionTimeSinceInstall += (currentTime - sessionTimeStart) / 1000;
        writeSessionTimeSinceInstall(activity);
        isCurrentlyPaused = true;
    }

    @Override
    public void onAdShown(O7AdapterInfo adapterInfo) {
        //nothing needed here
    }

    @Override
    public void onAdShownFail(O7AdType adType) {
        //nothing needed here
    }

    @Override
    public void onAdClosed(O7AdapterInfo adapterInfo, boolean isReward) {
        // Only the close of an interstitial FullpageAdapter resets the timer, so later timeouts
        // count from when it closed.
        if (adapterInfo instanceof FullpageAdapter) {
            if (((FullpageAdapter) adapterInfo).getAdType() == O7AdType.INTERSTITIAL) {
                Logger.debug(TAG, "Interstitial has been closed, resetting 'interstitial last shown time' timer.");
                mInterstitialLastShownTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onAdClicked(O7AdapterInfo adapterInfo) {
        //nothing needed here
    }

    @Override
    public void softPause(O7AdInfo o7AdInfo) {
        // Unlike onPause, this stops the loop from fetching but leaves the session timers running.
        isCurrentlyPaused = true;
    }

    @Override
    public void softResume(O7AdInfo o7AdInfo) {
        isCurrentlyPaused = false;
    }
}
