/*
 * Builds a NewsPreparer over two creatives whose images come from the PROMO address, with a
 * maximum of 1 concurrent prepare and its own cache folder. For each strategy it counts the ready
 * creative handlers at three points: when the done callback runs, after preparing has settled, and
 * after startPreparingHandlersForOpen has settled. The number of cached files must equal the last
 * count, so only prepared creatives may reach the disk.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageCachePool;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * Each precache strategy prepares what it promises before the news is ready, and on open.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsPreparerTest {

    private NewsPreparer preparer(NewsPrecacheStrategy strategy, String cacheDir) {
        List<PromoCreativeData> creatives = new ArrayList<>();
        for (String image : new String[]{"creative1.png", "creative2.png"}) {
            NewsCreativeData creative = new NewsCreativeData();
            creative.setId(image);
            creative.setBackgroundImageUrl(NewsJobsTest.PROMO + image);
            creatives.add(creative);
        }
        NewsData data = new NewsData();
        data.setCreatives(creatives);
        data.setPrecacheStrategy(strategy);
        data.setMaxConcurrentPrepare(1);
        PromoCreativeImageHandlerPool pool = new PromoCreativeImageHandlerPool();
        pool.setCachePool(new PromoCreativeImageCachePool());
        NewsPreparer preparer = new NewsPreparer();
        preparer.setNewsData(data);
        preparer.setImageHandlerPool(pool);
        preparer.setCacheDirPath(cacheDir);
        preparer.init();
        return preparer;
    }

    private static int ready(NewsPreparer preparer) {
        int ready = 0;
        for (NewsCreativeHandler handler : preparer.getCreativeHandlers()) {
            ready += handler.isReady() ? 1 : 0;
        }
        return ready;
    }

    /**
     * Sleeps 300 ms first so that work started after the callback has time to raise
     * preparingHandlerCount. It then polls up to 500 × 10 ms = 5 s for the count to reach 0, and
     * returns the ready count either way, which leaves a timeout to the assertions.
     */
    private static int settled(NewsPreparer preparer) throws InterruptedException {
        Thread.sleep(300);
        // The test reads the package-visible counter directly because it sits in the same package
        // as NewsPreparer.
        for (int i = 0; i < 500 && preparer.preparingHandlerCount > 0; i++) {
            Thread.sleep(10);
        }
        return ready(preparer);
    }

    @Test
    public void strategiesPrepareTheFirstOrAllCreativesBeforeReadyAndOnOpen() throws Exception {
        StandInServer.start();
        // strategy: creatives ready when done, after preparing settles, after open
        Object[][] expected = {
                {NewsPrecacheStrategy.NONE, 0, 0, 0},
                {NewsPrecacheStrategy.FIRST, 1, 1, 1},
                {NewsPrecacheStrategy.ALL, 2, 2, 2},
                {NewsPrecacheStrategy.FIRST_THEN_ALL, 1, 2, 2},
                {NewsPrecacheStrategy.FIRST_THEN_OPEN, 1, 1, 2},
                {NewsPrecacheStrategy.ALL_ON_OPEN, 0, 0, 2},
        };
        for (Object[] e : expected) {
            // Each strategy gets its own folder named after the enum, so files cached by earlier
            // rows are not counted.
            String cacheDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), e[0].toString()).getPath();
            final NewsPreparer preparer = preparer((NewsPrecacheStrategy) e[0], cacheDir);
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicInteger readyWhenDone = new AtomicInteger();
            // preparing runs on worker threads, as the news managers run it
            new Thread(() -> preparer.startPreparingHandlers(() -> {
                readyWhenDone.set(ready(preparer));
                done.countDown();
            })).start();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(e[0].toString(), e[1], readyWhenDone.get());
            assertEquals(e[0].toString(), e[2], settled(preparer));
            new Thread(preparer::startPreparingHandlersForOpen).start();
            assertEquals(e[0].toString(), e[3], settled(preparer));
            // prepared creatives are cached
            String[] files = new File(cacheDir).list();
            // list() gives null when the folder was never created, as with NONE, and that is
            // counted as 0 files.
            assertEquals(e[0].toString(), e[3], files == null ? 0 : files.length);
        }
    }
}
