package com.ixtenix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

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

    static class ScriptedAdapter extends FullpageAdapter<ScriptedAdapter.Params> {
        public static class Params extends GridParams {
            public String zoneId = "default";
        }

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
            if ("load".equals(mResult)) {
                onAdLoadSuccess();
            } else if ("fail".equals(mResult)) {
                onAdLoadFailed(O7LoadStatus.NO_FILL);
            }
        }

        @Override
        public void show(Activity activity) {
            onAdShowSuccess();
        }

        @Override
        public String getPlacementId() {
            return getGridParams().zoneId;
        }
    }

    /** Records "group/event p1,v1,..." for each event. */
    static class RecordingLogger implements O7EventLogger {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public BigQueryTracker getBQTracker() {
            return null;
        }

        @Override
        public void logEvent(O7EventType eventType, boolean isStart, String... cpString) {
            events.add(eventType.getGID() + "/" + eventType.getID() + " " + String.join(",", Arrays.asList(cpString)));
        }
    }

    /** Runs the call on its own thread while the main looper keeps running what it posts. */
    static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }
}
