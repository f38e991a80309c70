/*
 * Shared fixtures for the ad tests. ScriptedAdapter stands in for an ad network: fetch answers at
 * once with success or a no-fill failure, or not at all, and show always succeeds, so tests steer
 * the waterfall without a network. RecordingLogger and RecordingTracker capture events at the
 * logger level and at the analytics queue. resetO7Ads clears the static state of O7Ads and the ad
 * summary handler by reflection between tests, and offMain runs blocking code on a worker thread
 * while it drains the main looper.
 */
package com.ixtenix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.summary.AdSummaryEventFileHandler;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Shared pieces of the ad tests: an adapter that loads, fails or never answers, a logger that
 * records events, and a way to run blocking ad code off the main thread.
 */
class AdsTestKit {

    /**
     * Declares its own Params type so that a grid entry's p object can set zoneId.
     */
    static class ScriptedAdapter extends FullpageAdapter<ScriptedAdapter.Params> {
        public static class Params extends GridParams {
            /**
             * Kept when the grid entry gives no zoneId.
             */
            public String zoneId = "default";
        }

        /**
         * "load" and "fail" script an answer; any other value makes fetch return without calling
         * back.
         */
        final String mResult;

        ScriptedAdapter(Context context, String name, O7AdType adType, String result) {
            super(context, name, adType);
            mResult = result;
        }

        @Override
        protected Params newGridParams() {
            return new Params();
        }

        @Override
        public void fetch(Activity activity) {
            // The callbacks fire inside fetch, on the caller's thread, before fetch returns.
            if ("load".equals(mResult)) {
                onAdLoadSuccess();
            } else if ("fail".equals(mResult)) {
                onAdLoadFailed(O7LoadStatus.NO_FILL);
            }
        }

        @Override
        public void show(Activity activity) {
            // Reports success at once without displaying anything.
            onAdShowSuccess();
        }

        @Override
        public String getPlacementId() {
            // The placement is the grid entry's zoneId, such as "z1", or "default" when the entry
            // has none.
            return getGridParams().zoneId;
        }
    }

    /** Records "group/event p1,v1,..." for each event. */
    static class RecordingLogger implements O7EventLogger {
        /**
         * A synchronized list, so logging from a worker thread, such as one started by offMain,
         * does not race with the test thread reading it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public BigQueryTracker getBQTracker() {
            // Code given this logger gets no tracker; tests that need the queued JSON use
            // RecordingTracker instead.
            return null;
        }

        @Override
        public void logEvent(O7EventType eventType, boolean isStart, String... cpString) {
            // An event with group g and id e, logged with parameters a and b, is recorded as "g/e
            // a,b"; isStart is ignored.
            events.add(eventType.getGID() + "/" + eventType.getID() + " " + String.join(",", Arrays.asList(cpString)));
        }
    }

    /** Keeps the events handed to the analytics queue, as JSON. */
    static class RecordingTracker extends BigQueryTracker {
        final List<JSONObject> queued = Collections.synchronizedList(new ArrayList<JSONObject>());

        RecordingTracker(Context context) {
            super(context);
        }

        @Override
        public void addEvent(BigQueryEvent event, boolean enabled) {
            // The parent's addEvent is never called, so events stop here; event.data is parsed so
            // tests can read fields by name, and the enabled flag is ignored.
            try {
                queued.add(new JSONObject(event.data));
            } catch (JSONException e) {
                // A body that is not valid JSON fails the test at the moment it is queued.
                throw new AssertionError(e);
            }
        }

        List<String> names() {
            List<String> names = new ArrayList<String>();
            // Iterating a synchronized list needs a lock on the list itself; its add takes that
            // lock on its own.
            synchronized (queued) {
                for (JSONObject event : queued) {
                    names.add(event.optString("gid") + "/" + event.optString("eid"));
                }
            }
            return names;
        }
    }

    /** Forgets the O7Ads set up by an earlier test (whose context is gone). */
    static void resetO7Ads() throws Exception {
        set(O7Ads.class, null, "mManager", null);
        set(O7Ads.class, null, "mIsInitialized", false);
        set(O7Ads.class, null, "mIsProvidersRegistered", false);
        // The registry object stays; only its per-type maps are emptied, so adapters registered by
        // an earlier test do not carry into the next.
        Field registryField = O7Ads.class.getDeclaredField("mAdProvidersRegistry");
        registryField.setAccessible(true);
        for (O7AdType type : O7AdType.values()) {
            ((AdProvidersRegistry) registryField.get(null)).getAdProvidersMap(type).clear();
        }
        // The handler instance also stays: its own flags are reset to a first run, while the
        // class's static summary fields are set to false or null.
        Field handlerField = O7Ads.class.getDeclaredField("mAdSummaryEventHandler");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(null);
        set(AdSummaryEventFileHandler.class, null, "isInitialized", false);
        set(AdSummaryEventFileHandler.class, null, "adSummaryData", null);
        set(AdSummaryEventFileHandler.class, null, "preAdSummaryData", null);
        set(AdSummaryEventFileHandler.class, handler, "alreadySent", false);
        set(AdSummaryEventFileHandler.class, handler, "mFirstRun", true);
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        // A null target sets a static field; a wrong name throws NoSuchFieldException and fails
        // the test.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the call on its own thread while the main looper keeps running what it posts. */
    static <T> T offMain(Callable<T> call) throws Exception {
        // Runs on a separate thread because the main looper only advances when this thread idles
        // it, so a call that waits for main-looper work would block forever here.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polls every 5 ms with no time limit, so a call that never finishes hangs the test.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Rethrows a failure of the call wrapped in ExecutionException.
        return task.get();
    }
}
