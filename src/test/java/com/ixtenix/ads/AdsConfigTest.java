/*
 * Tests how stored grid configuration turns into ad managers. The first test stores a grid
 * response with four interstitial entries, one of them not JSON and one naming a provider that is
 * not registered, registers two scripted interstitial adapters, builds the manager registry, and
 * checks that the interstitial waterfall holds just the two known adapters in grid order, each set
 * up from its entry. The second stores both a grid response and a periodic ad list, dates the
 * periodic file a minute later, and expects the parsed interstitial config to come from the
 * periodic list.
 */
package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.ads.AdsTestKit.RecordingLogger;
import com.ixtenix.ads.AdsTestKit.ScriptedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.managers.ManagerRegistry;
import com.ixtenix.ads.summary.AdSummaryEventFileHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.ads.utils.s2s.DeviceSizeProviderImpl;
import com.ixtenix.funnetworks.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The grid's provider entries become each manager's waterfall of registered adapters, set up
 * with the entry's placement and overrides; the newer of grid and periodic ad list wins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsConfigTest {

    /**
     * An entry is a backend id, a colon, then JSON: d.iD.sI names the adapter, p fills the
     * adapter's Params, and c holds overrides; the assertions below tie aRT to a timeout override
     * of 7 and aL to an age limit of 16.
     */
    private static final String ONE = "be-one:{\"d\":{\"iT\":\"sdk\",\"iD\":{\"sI\":\"One\"}},"
            + "\"p\":{\"zoneId\":\"z1\"},\"c\":{\"aRT\":7,\"aL\":16}}";
    /**
     * sI is "two" while the adapter is named "Two", yet it still ends up in the waterfall below,
     * so the name lookup ignores case.
     */
    private static final String TWO = "be-two:{\"d\":{\"iT\":\"sdk\",\"iD\":{\"sI\":\"two\"}}}";
    private static final String ABSENT = "be-absent:{\"d\":{\"iT\":\"sdk\",\"iD\":{\"sI\":\"NotInThisBuild\"}}}";

    @Test
    public void gridEntriesBecomeTheWaterfallOfRegisteredAdapters() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Grid indexes count every entry, so ONE gets 0, the non-JSON string 1, ABSENT 2 and TWO
        // 3; skipped entries still use up an index.
        Util.storeData(activity, "jsonResponse", "{\"fullPageAdProviders\":[" + quote(ONE) + ",\"no json\","
                + quote(ABSENT) + "," + quote(TWO) + "],\"videoAdProviders\":[" + quote(TWO) + "]}");
        AdProvidersRegistry providers = new AdProvidersRegistry();
        ScriptedAdapter one = new ScriptedAdapter(activity, "One", O7AdType.INTERSTITIAL, "load");
        ScriptedAdapter two = new ScriptedAdapter(activity, "Two", O7AdType.INTERSTITIAL, "load");
        // Adapters are keyed by name, and only the interstitial map gets them.
        providers.getAdProvidersMap(O7AdType.INTERSTITIAL).put(one.getName(), one);
        providers.getAdProvidersMap(O7AdType.INTERSTITIAL).put(two.getName(), two);
        ManagerRegistry registry = new ManagerRegistry(activity, new ConfigurationParser(activity), providers,
                new DeviceSizeProviderImpl(activity), new RecordingLogger(),
                new AgeGateInfo(new O7AdInfo(new Handler(Looper.getMainLooper())), activity),
                new AdSummaryEventFileHandler());

        // Builds each manager's waterfall from the grid response stored above.
        registry.setupAdProviders(null, true);

        List<BaseAdapter> waterfall = registry.getAdManager(O7AdType.INTERSTITIAL).getGridAndRegisteredProviders();
        assertEquals(2, waterfall.size());
        assertSame(one, waterfall.get(0));
        assertEquals(0, one.getGridIndex());
        assertEquals("be-one", one.getAdProviderBEIdentifier());
        // z1 comes from the entry's p object, read into ScriptedAdapter.Params.
        assertEquals("z1", one.getGridParams().zoneId);
        assertEquals(Integer.valueOf(7), one.getTimeoutOverride());
        assertEquals(16, one.getAdProviderAgeLimit());
        assertSame(two, waterfall.get(1));
        assertEquals(3, two.getGridIndex());
        // Registered for interstitials only, so the rewarded waterfall stays empty.
        assertEquals(0, registry.getAdManager(O7AdType.REWARDED).getGridAndRegisteredProviders().size());
    }

    @Test
    public void aNewerPeriodicAdListWinsOverTheGrid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Util.storeData(activity, "jsonResponse", "{\"fullPageAdProviders\":[" + quote(ONE) + "]}");
        Util.storeData(activity, "periodicAdResponse", "{\"fullPageAdProviders\":[" + quote(TWO) + "]}");
        // The periodic file is dated 60 seconds after the grid file, so which one is newer does
        // not depend on how fast the two writes ran.
        long gridTime = activity.getFileStreamPath("jsonResponse").lastModified();
        activity.getFileStreamPath("periodicAdResponse").setLastModified(gridTime + 60000);

        InterstitialConfig config = new ConfigurationParser(activity).getConfig(InterstitialConfig.class);

        assertEquals(1, config.fullPageAdProviders.size());
        assertEquals(TWO, config.fullPageAdProviders.get(0));
        // Neither stored response has an ad section, so 10 comes from the config's own default.
        assertEquals(10, config.ad.bannerLoadTimeSecond);
    }

    private static String quote(String entry) {
        // Escapes inner quotes so an entry becomes one JSON string element: a:{"x":1} becomes
        // "a:{\"x\":1}".
        return "\"" + entry.replace("\"", "\\\"") + "\"";
    }
}
