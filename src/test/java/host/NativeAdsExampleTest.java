/*
 * Drives NativeAdsExample in the started game, one kind of native ad per test. Each test calls one
 * method of the example and then waits with await until the expected words show up in
 * example.events. It then looks in example.container with find for the views the ad should have
 * added. Failures print the events so far.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrovia.core.AppStartTest;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListener;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdVideoActivity;
import com.calvoria.ij.interstitial.NativeMediaAd;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The game's use of the native ad API (NativeAdsExample) in the running app, kind by kind. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsExampleTest {
    private Activity game;
    private NativeAdsExample example;

    @Before
    public void startTheGame() throws Exception {
        StandInServer.start();
        game = AppStartTest.start().get();
        example = new NativeAdsExample(game);
    }

    /**
     * Polls up to 250 rounds, each advancing the main looper clock by 100 ms and sleeping 10 ms,
     * which is about 25 s of simulated time. The condition is checked once more for the assertion.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out: " + example.events, done.call());
    }

    /**
     * Searches depth first and checks the view itself before its children. A text is only compared
     * by casting to TextView, so a text may only be given with a TextView type, and a null text
     * matches any view of the type.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void customAdShowsInTheContainerAndCloses() throws Exception {
        example.custom();
        await(() -> example.events.contains("custom shown"));
        assertNotNull(find(example.container, AdNative2Image2Text.class, null));
        // The ad's close control is a TextView showing "╳".
        find(example.container, TextView.class, "╳").performClick();
        assertEquals("[custom shown, custom closed]", example.events.toString());
        // Closing takes the ad out of the container and leaves it empty.
        assertEquals(0, example.container.getChildCount());
    }

    @Test
    public void fadCustomAdShowsTheFadServersAd() throws Exception {
        example.fadCustom();
        await(() -> example.events.contains("fad custom shown"));
        assertNotNull(find(example.container, TextView.class, "FAD native"));
    }

    @Test
    public void expressAdIsRendered() throws Exception {
        example.express();
        await(() -> example.events.contains("express shown"));
        assertNotNull(find(example.container, NativeExpressADView.class, null));
    }

    @Test
    public void mediaAdPlaysItsVideoAndThePasterPlaysBeforeTheGamesVideo() throws Exception {
        example.media();
        await(() -> example.events.contains("media shown"));
        // The media ad's views are removed first, so the search that follows finds only what the
        // paster leaves behind.
        example.container.removeAllViews();
        example.paster();
        await(() -> example.events.contains("paster playing"));
        await(() -> example.events.contains("paster complete"));
        assertNotNull(find(example.container, TextView.class, "the game's video"));
    }

    @Test
    public void severalMediaAdsShowInAPlainContainer() throws Exception {
        new NativeMediaAd(game, example.container, true, true, false, 2, new ADNativeMediaListener() {
            public void onSuccess() { example.events.add("media shown"); }
            public void onError(ADError error) { example.events.add("media error " + error.getErrorMsg()); }
            public void onClose(int index, ViewGroup view) { }
        });
        await(() -> example.events.contains("media shown"));
        // The views for this ad all sit under the container's first child, and two are expected
        // there.
        assertEquals(2, ((ViewGroup) example.container.getChildAt(0)).getChildCount());
    }

    @Test
    public void adsAreMergedIntoTheGamesLists() throws Exception {
        example.list();
        await(() -> example.events.contains("list 2"));
        ListView listView = find(example.container, ListView.class, null);
        RecyclerView recyclerView = find(example.container, RecyclerView.class, null);
        // Both the ListView and the RecyclerView must report 5 entries once "list 2" is logged.
        assertEquals(5, listView.getAdapter().getCount());
        assertEquals(5, recyclerView.getAdapter().getItemCount());
        await(() -> find(listView, AdNative2Image2Text.class, null) != null && find(recyclerView, AdNative2Image2Text.class, null) != null);
        example.gameRows();
        await(() -> example.events.contains("custom rows 2") && example.events.contains("express rows 2"));
    }

    @Test
    public void rewardFallsBackToANativeVideoThatGrantsTheReward() throws Exception {
        example.reward();
        await(() -> example.events.contains("reward loaded true"));
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(AdVideoActivity.class.getName(), screen.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the video activity from
        // it to let the reward play.
        ActivityController<AdVideoActivity> video = Robolectric.buildActivity(AdVideoActivity.class, screen).setup();
        await(() -> example.events.contains("rewarded"));
        find(video.get().getWindow().getDecorView(), TextView.class, "╳").performClick();
        assertEquals("[reward loaded true, rewarded, reward closed]", example.events.toString());
        // Closing after the reward must finish the video activity, with the events in the order
        // loaded, rewarded, closed.
        assertTrue(video.get().isFinishing());
    }
}
