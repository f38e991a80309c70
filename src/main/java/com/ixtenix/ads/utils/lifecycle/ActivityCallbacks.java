/*
 * Records which lifecycle events fire for any activity of the application after registration,
 * appending one marker string per created, started or paused event to an in-memory list. The
 * intended order is create(), then register() with some activity, then isNewActivityStarted() to
 * ask whether an activity was created since, and finally unregister() with the same instance.
 * Registration goes through the Application, so events from every activity of the app reach this
 * object, not only from the one passed in. Resumed, stopped, save-state and destroyed events are
 * only logged.
 */
package com.ixtenix.ads.utils.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = Logger.createTag(ActivityCallbacks.class);

    public static final String ON_ACTIVITY_CREATED = "onActivityCreated";
    public static final String ON_ACTIVITY_STARTED = "onActivityStarted";
    public static final String ON_ACTIVITY_PAUSED = "onActivityPaused";

    /**
     * Grows by one marker per created, started or paused event; nothing in this class removes
     * entries, so a marker stays once added.
     */
    List<String> mCallbacksList = new ArrayList<>();

    /**
     * Instances come only from create().
     */
    private ActivityCallbacks() {
    }

    public static ActivityCallbacks create() {
        return new ActivityCallbacks();
    }

    /**
     * Registers on the activity's Application, so callbacks arrive for all of the app's activities
     * until unregister() is called with this same instance.
     */
    public static void register(Activity activity, ActivityCallbacks callback) {
        activity.getApplication().registerActivityLifecycleCallbacks(callback);
    }

    public static void unregister(Activity activity, ActivityCallbacks callback) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(callback);
    }

    /**
     * True once any onActivityCreated has been seen since registration; it stays true afterwards.
     */
    public boolean isNewActivityStarted() {
        return mCallbacksList.contains(ON_ACTIVITY_CREATED);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "nActivityCreated:v%s", activity.getLocalClassName());
        }

        mCallbacksList.add(ON_ACTIVITY_CREATED);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "nActivityStarted:v%s", activity.getLocalClassName());
        }

        mCallbacksList.add(ON_ACTIVITY_STARTED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "nActivityResumed:v%s", activity.getLocalClassName());
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "nActivityPaused:v%s", activity.getLocalClassName());
        }

        mCallbacksList.add(ON_ACTIVITY_PAUSED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "nActivityStopped:v%s", activity.getLocalClassName());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "nActivitySaveInstanceState:v%s", activity.getLocalClassName());
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "nActivityDestroyed:v%s", activity.getLocalClassName());
        }
    }
}
