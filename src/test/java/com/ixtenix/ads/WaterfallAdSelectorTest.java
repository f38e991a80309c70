/*
 * Drives NonRewardedWaterfallAdSelector over lists of ScriptedAdapter objects and checks both the
 * adapter it returns and the events the RecordingLogger captured. setUp builds a fresh activity,
 * logger, event handler, age-gate info and selector for every test, so one test's events never
 * reach another test's logger. adapter() wires each scripted adapter to that same event handler
 * and gives it a backend identifier built from its name. select() numbers the adapters by position
 * and runs the selection off the main thread. The assertions then read the logger's entries in
 * order, either by event name or by full text.
 */
package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.ads.AdsTestKit.RecordingLogger;
import com.ixtenix.ads.AdsTestKit.ScriptedAdapter;
import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.NonRewardedEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.selectors.NonRewardedWaterfallAdSelector;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The waterfall's rules: grid order, the age gate, consent and grid-param skips, failures and
 * timeouts moving on, the first load winning; each step an event.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallAdSelectorTest {

    private Activity activity;
    /**
     * Receives every event from eventHandler, which the selector and all adapters share; its
     * events list is what the assertions read.
     */
    private RecordingLogger logger;
    private NonRewardedEventHandler eventHandler;
    /**
     * Kept as a field so a test can change the age-gate state before selecting, as the consent
     * test does.
     */
    private AgeGateInfo ageGateInfo;
    private NonRewardedWaterfallAdSelector selector;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        logger = new RecordingLogger();
        eventHandler = new NonRewardedEventHandler(logger);
        ageGateInfo = new AgeGateInfo(new O7AdInfo(new Handler(Looper.getMainLooper())), activity);
        selector = new NonRewardedWaterfallAdSelector(new Handler(Looper.getMainLooper()), activity,
                ageGateInfo, eventHandler);
    }

    /**
     * The result string scripts the adapter's outcome; "load", "fail" and "none" are used below.
     * The identifier "be-" plus the name is what appears after p2 in the logged events, e.g.
     * adapter("iba", ...) logs be-iba.
     */
    private ScriptedAdapter adapter(String name, String result) {
        ScriptedAdapter adapter = new ScriptedAdapter(activity, name, O7AdType.INTERSTITIAL, result);
        adapter.setEventHandler(eventHandler);
        adapter.setAdProviderBEIdentifier("be-" + name);
        return adapter;
    }

    /**
     * Grid indices follow argument order, so the first adapter is index 0; these indices appear
     * after p4 in the events. The varargs array is copied into a resizable ArrayList before it is
     * handed to the selector.
     */
    private BaseAdapter select(ScriptedAdapter... adapters) throws Exception {
        final List<BaseAdapter> waterfall = new ArrayList<BaseAdapter>(Arrays.asList(adapters));
        for (int i = 0; i < adapters.length; i++) {
            adapters[i].setGridIndex(i);
        }
        // The call goes through AdsTestKit.offMain, and its value is returned as the selection.
        return AdsTestKit.offMain(() -> selector.selectAd(activity, new InterstitialConfig(), waterfall));
    }

    /**
     * Keeps each logged entry up to its first space, e.g. "ad-interstitial/requested
     * p2,be-fails,p4,2" becomes "ad-interstitial/requested". An entry with no space would make
     * indexOf return -1 and substring throw.
     */
    private List<String> eventNames() {
        List<String> names = new ArrayList<String>();
        for (String event : logger.events) {
            names.add(event.substring(0, event.indexOf(' ')));
        }
        return names;
    }

    @Test
    public void skipsWhatTheAgeGateRefusesAndTakesTheFirstLoadInGridOrder() throws Exception {
        // Each adapter covers one outcome in grid order. Index 0 is in IBA mode for FACEBOOK and
        // is refused by the age gate. Index 1 has a null zoneId. Index 2 fails and index 3 loads
        // and wins. Index 4 is never requested and logs nothing.
        ScriptedAdapter iba = adapter("iba", "load");
        iba.enableIBAMode(AdNetworkName.FACEBOOK);
        ScriptedAdapter noParams = adapter("noparams", "load");
        noParams.setGridParams("{\"zoneId\":null}");
        ScriptedAdapter failing = adapter("fails", "fail");
        ScriptedAdapter loading = adapter("loads", "load");
        ScriptedAdapter last = adapter("last", "load");

        assertSame(loading, select(iba, noParams, failing, loading, last));

        // Seven events: the start, two skips, a request and failure for index 2, then a request
        // and load for index 3. No entry for "last" shows that the waterfall stops at the first
        // load.
        assertEquals(Arrays.asList("ad-interstitial/waterfall-started", "ad-interstitial/request-skipped",
                "ad-interstitial/request-skipped", "ad-interstitial/requested", "ad-interstitial/load-failed",
                "ad-interstitial/requested", "ad-interstitial/loaded"), eventNames());
        // A skip entry carries the backend id, the grid index and the reason after p5.
        assertEquals("ad-interstitial/request-skipped p2,be-iba,p4,0,p5,age-gate-failed", logger.events.get(1));
        assertEquals("ad-interstitial/request-skipped p2,be-noparams,p4,1,p5,grid-params-missing", logger.events.get(2));
        assertEquals("ad-interstitial/requested p2,be-fails,p4,2", logger.events.get(3));
        // Only the tail of the failure entry is fixed: grid index 2 and the no-fill reason.
        assertEquals(true, logger.events.get(4).endsWith(",p4,2,p5,no-fill"));
    }

    @Test
    public void consentDecidesInGdprCountriesOnceTheAgeGateIsPassed() throws Exception {
        // Unlike the first test, the age gate is passed here, so IBA-mode adapters go on to the
        // consent check.
        ageGateInfo.setAgeGateState(AgeGateState.AGE_GATE_PASSED, 1990);
        Util.storeData(activity, "jsonResponse", "{\"uD\":{\"aGBY\":\"1990\"}}");
        // The consent grid config lists AdColony under c. The FACEBOOK adapter is expected to be
        // skipped for consent and the ADCOLONY one chosen.
        activity.getSharedPreferences(ConsentTool.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ConsentTool.PREF_GRID_CONFIG, "{\"g\":true,\"c\":[\"AdColony\"]}").commit();
        // ConsentTool's static instance is reset to null only after the preferences are written,
        // so the test doesn't rely on an instance that an earlier test in the same JVM may have
        // left there.
        Field instance = ConsentTool.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        ScriptedAdapter refused = adapter("refused", "load");
        refused.enableIBAMode(AdNetworkName.FACEBOOK);
        ScriptedAdapter consented = adapter("consented", "load");
        consented.enableIBAMode(AdNetworkName.ADCOLONY);

        assertSame(consented, select(refused, consented));
        assertEquals("ad-interstitial/request-skipped p2,be-refused,p4,0,p5,consent-failed", logger.events.get(1));
    }

    @Test
    public void anAdapterThatNeverAnswersTimesOutAndTheWaterfallMovesOn() throws Exception {
        // A timeout override of 1 bounds the wait on an adapter that never answers. Trace: 0
        // started, 1 requested silent, 2 load-failed silent with reason timeout, 3 requested
        // loads, 4 loaded.
        ScriptedAdapter silent = adapter("silent", "none");
        silent.setTimeoutOverride(1);
        ScriptedAdapter loading = adapter("loads", "load");

        assertSame(loading, select(silent, loading));
        assertEquals(true, logger.events.get(2).startsWith("ad-interstitial/load-failed p2,be-silent,p3,"));
        assertEquals(true, logger.events.get(2).endsWith(",p4,0,p5,timeout"));
        assertEquals("ad-interstitial/loaded", eventNames().get(4));
    }
}
