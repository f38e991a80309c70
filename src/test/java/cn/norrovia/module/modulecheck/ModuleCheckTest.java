package cn.norrovia.module.modulecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULPatchEntrance;
import cn.norrovia.events.ULEventDispatcher;

import com.calvoria.ij.h.AdEvents;
import com.eclipsesource.json.JsonValue;
import com.evlato.sdk.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.GameActivity;

/** The module test panels over the game activity, and the patch entrance that reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ModuleCheckTest {

    /** Runs the main looper for a second: layout frames, the ad stand-ins' answers. */
    private static void idle() {
        // idleFor advances the looper clock and runs every message due within that second, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Searches depth-first in pre-order: the view itself wins over its children, and children are
     * searched in child order. Returns null when nothing matches.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The callback text of the panel block whose row starts with the label. */
    private static TextView callbackText(Activity activity, String label) {
        // The labelled view sits two levels under its panel block, and child 0 of that block is
        // the callback text view, so this depends on the panel's nesting.
        return (TextView) ((ViewGroup) AdEvents.find(content(activity), label).getParent().getParent()).getChildAt(0);
    }

    @Test
    public void patchEntranceDrivesTheLifecycleAndItsBackKeyTogglesThePanels() {
        // Registers the entrance's listeners on the shared dispatcher, so the events dispatched
        // below reach the manager as a patched activity's lifecycle would.
        ULPatchEntrance.NorroViaEntrance(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // onCreate carrying a plain activity makes that activity the current one for both
        // NorroViaManager and MCULManager.
        ULEventDispatcher.getInstance().dispatchEventWith("eventPatchOnCreate", host);
        idle();
        assertSame(host, NorroViaManager.getGameActivity());
        assertSame(host, MCULManager.sActivity);
        ULEventDispatcher.getInstance().dispatchEventWith("eventPatchOnPause", null);
        List<String> calls = Track.calls();
        // The pause is forwarded to Track and checked as Track's most recent call.
        assertEquals("onActivityPause", calls.get(calls.size() - 1));

        // The first key event opens both panels, found by their labels, and the second key event
        // closes them again.
        ULEventDispatcher.getInstance().dispatchEventWith("eventPatchOnDispatchKeyEvent", null);
        idle();
        assertNotNull(AdEvents.find(content(host), "金科支付:"));
        assertNotNull(AdEvents.find(content(host), "九梦广告:"));
        ULEventDispatcher.getInstance().dispatchEventWith("eventPatchOnDispatchKeyEvent", null);
        idle();
        assertNull(AdEvents.find(content(host), "金科支付:"));
    }

    @Test
    public void gamesBackPressOpensThePayPanelWhichSendsAKnownPayIdAndShowsTheResult() throws Exception {
        Track.setPaid(false);
        GameActivity game = (GameActivity) AppStartTest.start().get();
        game.onBackPressed();
        idle();
        EditText payId = first(content(game), EditText.class);

        // An id that is in no pay table is answered with a toast.
        payId.setText("9999");
        AdEvents.find(content(game), "点击支付").performClick();
        assertEquals("该计费点不存在", ShadowToast.getTextOfLatestToast());

        payId.setText("1003"); // an item of both pay tables
        AdEvents.find(content(game), "点击支付").performClick();
        idle();
        // The purchase reaches Track with the pay id and an amount, and /c/payResult is the last
        // command the game received.
        assertTrue(Track.calls().contains("launchPurchase 1003 1200"));
        assertEquals("/c/payResult", game.received.get(game.received.size() - 1)[0]);
        String shown = callbackText(game, "金科支付:").getText().toString();
        // The callback text must have moved off its placeholder. Passing shown as the message
        // prints the actual text if the check fails.
        assertTrue(shown, !shown.isEmpty() && !shown.equals("这里显示广告或者支付的回调信息"));
    }

    @Test
    public void adPanelFindsTheAdvIdOfTheTypeAndShowsAFailure() throws Exception {
        GameActivity game = (GameActivity) AppStartTest.start().get();
        // Opens the panels directly through MCULManager rather than through the game's back press.
        MCULManager.onBackPressed();
        idle();
        Spinner spinner = first(content(game), Spinner.class);

        spinner.setSelection(1, false); // 插屏: advId 1002 (interstitial)
        idle();
        AdEvents.find(content(game), "点击展示").performClick();
        idle();
        assertEquals("interstitial show 1002", result(game));

        com.qq.e.comm.StandIn.FILLED.remove("gdt-banner");
        try {
            spinner.setSelection(2, false); // Banner上: advId 1005 (top banner), no ad
            idle();
            AdEvents.find(content(game), "点击展示").performClick();
            idle();
        } finally {
            com.qq.e.comm.StandIn.FILLED.add("gdt-banner");
        }
        assertEquals("banner failed 1005", result(game));
        // A failure also writes an errorCode text into the ad block's callback view.
        assertTrue(callbackText(game, "九梦广告:").getText().toString().startsWith("errorCode"));
    }

    /** The last ad result the game got: "advType result advId". */
    private static String result(GameActivity game) {
        // Collects every /c/showAdvResult payload in order, formatted as advType result advId, and
        // returns the last one, or an empty string when there is none.
        List<String> results = new ArrayList<>();
        for (Object[] call : game.received) {
            if ("/c/showAdvResult".equals(call[0])) {
                JsonValue data = (JsonValue) call[1];
                results.add(data.asObject().getString("advType", "") + " " + data.asObject().getString("result", "")
                    + " " + data.asObject().getString("advId", ""));
            }
        }
        return results.isEmpty() ? "" : results.get(results.size() - 1);
    }
}
