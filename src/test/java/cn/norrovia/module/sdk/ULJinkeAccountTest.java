/*
 * Starts the game with the Jinke account module and checks three things: the notch info its plugin
 * loads, the login shown at start, and the error path of a login answer. Before each start the
 * login state is reset, and a listener records the open id each time isJinkeLoginCallback is
 * dispatched, so the list shows how many answers arrived and with which id. Track's call count is
 * taken before the start so that only this start's calls are searched.
 */
package cn.norrovia.module.sdk;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.application.ApplicationULJinkeAccount;
import cn.norrovia.utils.ULNotchInfo;
import cn.norrovia.utils.ULNotchPhone;

import com.evlato.sdk.Track;
import com.quanorix.Initialization;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.norrovia.core.AppStartTest;
import host.GameActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ULJinkeAccountTest {
    /**
     * One open id per login answer, appended by the listener registered in startGame.
     */
    private final List<String> loginCallbacks = new ArrayList<>();
    private GameActivity game;
    private int trackCallsBefore;

    @Before
    public void startGame() throws Exception {
        trackCallsBefore = Track.calls().size();
        ULJinkeAccount.mOpenId = "";
        ULJinkeAccount.isLoginCallback = false;
        // The listener reads mOpenId at the moment the event is dispatched, so each entry is the
        // id as it was for that answer.
        ULEventDispatcher.getInstance().addEventListener("isJinkeLoginCallback", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent e) {
                loginCallbacks.add(ULJinkeAccount.mOpenId);
            }
        });
        game = (GameActivity) AppStartTest.start().get();
        // Runs the posted messages so that the login answer has arrived before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluginLoadedAtStartGivesNotchInfo() {
        ULNotchInfo info = ApplicationULJinkeAccount.ulNotchInfo;
        assertEquals(Build.BRAND, info.getBrand());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels, info.getScreenWidth());
        // The loaded info reports no notch, so all four sides are 0.
        assertArrayEquals(new int[]{0, 0, 0, 0}, ULNotchPhone.getNotchSize(game));

        ULNotchPhone.setUlNotchInfo(new ULNotchInfo(true, "x", 1080, 2340, 300, 80));
        // The made-up info's last value, 80, comes back as the first side, while the other sides
        // stay 0.
        assertArrayEquals(new int[]{80, 0, 0, 0}, ULNotchPhone.getNotchSize(game));
        // Restores the loaded info so that later tests see it again.
        ULNotchPhone.setUlNotchInfo(info);
    }

    @Test
    public void gameStartShowsLoginAndItsAnswerReachesTheGame() {
        assertTrue(Track.calls().subList(trackCallsBefore, Track.calls().size()).contains("showLogin"));
        assertTrue(ULJinkeAccount.isLoginCallback);
        assertEquals(Arrays.asList("standin-" + Build.MODEL), loginCallbacks);
    }

    @Test
    public void loginErrorIsLoggedAndAnswered() {
        Bundle error = new Bundle();
        error.putInt("error_code", 5);
        error.putString("error_message", "no network");
        // Message 300 with an error bundle, posted on the SDK's main handler, acts as a failed
        // login answer.
        Initialization.mainHandler.obtainMessage(300, error).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        // A second answer arrives with an empty open id, and the error text is logged at ERROR
        // level under the ULJinkeAccount tag.
        assertEquals(Arrays.asList("standin-" + Build.MODEL, ""), loginCallbacks);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ULJinkeAccount")) {
            logged |= item.type == Log.ERROR && item.msg.equals("errorCode: 5; errorMsg: no network");
        }
        assertTrue(logged);
    }
}
