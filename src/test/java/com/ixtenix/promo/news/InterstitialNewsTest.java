/*
 * Checks that NewsProvider reports a failed promo fetch through onLoadFailed and asks the promo
 * address again on the next fetch. The stored grid reply points pc.pIU at a missing path on the
 * promo server. NewsPlugin is initialised with a BigQueryTracker and told the grid is ready before
 * NewsProvider.init, and the fetches then request that path.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialNewsTest {

    /**
     * Counts requests of any method by exact path. The query is not part of path, so missing?s=1
     * counts under /promo/missing.
     */
    private static int requests(String path) {
        int n = 0;
        for (StandInServer.Request r : StandInServer.requests()) {
            n += r.path.equals(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aFailedFetchIsReportedAndTheNextFetchAsksAgain() throws Exception {
        StandInServer.start();
        StandInServer.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the promo address answers nothing (404)
        Util.storeData(activity, "jsonResponse", "{\"gts\":1000,\"pc\":{\"pIU\":\"" + NewsJobsTest.PROMO + "missing?s=1\"}}");
        NewsPlugin plugin = new NewsPlugin(activity);
        plugin.initNews(null, new BigQueryTracker(activity));
        plugin.onGridReady();
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        NewsProvider.init(activity, new OnNewsProvider() {
            public void onReadyToShow(boolean ready) { calls.add("ready"); }
            public void onShowFailed() { }
            public void onLoadFailed() { calls.add("loadFailed"); }
            public void onWillClose() { }
            public void onAdShowSuccess() { }
            public void onNewsClick() { }
        }, null);

        NewsProvider.fetch();
        // Each fetch waits for its own callback before the next starts. Two loadFailed entries and
        // two requests show the first failure did not stop the second request.
        NewsJobsTest.waitFor(() -> calls.size() == 1);
        NewsProvider.fetch();
        NewsJobsTest.waitFor(() -> calls.size() == 2);
        assertEquals("[loadFailed, loadFailed]", calls.toString());
        assertEquals(2, requests("/promo/missing"));
    }
}
