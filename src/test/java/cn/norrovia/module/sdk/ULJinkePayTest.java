package cn.norrovia.module.sdk;

import android.os.Bundle;
import android.os.Looper;

import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULConfig;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.evlato.sdk.Track;
import com.quanorix.Initialization;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.norrovia.core.AppStartTest;
import host.GameActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ULJinkePayTest {
    /**
     * One Arrays.toString rendering per eventULAccountTask event, such as "[2, ULJinkePay, , 6.0,
     * failed]".
     */
    private final List<String> statsRows = new ArrayList<>();
    private GameActivity game;
    /**
     * Track.calls() keeps growing across the run, so this records where this test's calls start.
     */
    private int trackCallsBefore;

    @Before
    public void startGame() throws Exception {
        // The listener is registered before the app starts and stays registered. Rows from
        // start-up are cleared at the end of setUp, so each test sees only the rows its own
        // commands cause.
        ULEventDispatcher.getInstance().addEventListener("eventULAccountTask", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent e) {
                statsRows.add(Arrays.toString((String[]) e.data));
            }
        });
        game = (GameActivity) AppStartTest.start().get();
        // Runs the work that start-up posted to the main looper before any state is cleared.
        // Otherwise late start-up messages could land in received or statsRows.
        shadowOf(Looper.getMainLooper()).idle();
        game.received.clear();
        statsRows.clear();
        trackCallsBefore = Track.calls().size();
    }

    private List<String> trackCalls() {
        List<String> calls = Track.calls();
        // A view over the shared list from this test's first call onward. It still sees calls
        // added after this method returns.
        return calls.subList(trackCallsBefore, calls.size());
    }

    @After
    public void unpaid() {
        // Track.setPaid is static state, and tests that set it true would otherwise leave later
        // tests starting in the paid state.
        Track.setPaid(false);
    }

    private JsonObject pay(String payId) {
        game.sendCommand("eventShowChannelPay", new JsonObject().add("payId", payId).add("userData", "u1"));
        shadowOf(Looper.getMainLooper()).idle();
        return lastPayResult();
    }

    private JsonObject lastPayResult() {
        JsonObject result = null;
        // Keeps the last matching message rather than the first, so after a cancel the newer
        // result wins. Returns null when no pay result arrived.
        for (Object[] call : game.received) {
            if ("/c/payResult".equals(call[0])) {
                result = ((JsonValue) call[1]).asObject();
            }
        }
        return result;
    }

    @Test
    public void payIsUnpaidByDefault() {
        JsonObject result = pay("1001");

        assertTrue(trackCalls().contains("launchPurchase 1001 600"));
        boolean payRequest = false;
        for (String call : trackCalls()) {
            // The pay request shows up as an onEvent call with 118 whose argument list holds the
            // payId 1001, the price 600 and CNY; the other fields vary, so only the prefix and
            // middle are matched.
            payRequest |= call.startsWith("onEvent 118 [1, ") && call.contains(", 1001, 600, CNY, ");
        }
        assertTrue(payRequest);
        assertEquals(0, result.get("code").asInt());
        assertEquals("1001", result.get("payId").asString());
        assertEquals("u1", result.get("userData").asString());
        // Unpaid means code 0 plus a requestPay row followed by a failed row; price 600 appears in
        // the row as 6.0.
        assertEquals(Arrays.asList("[2, , , , requestPay]", "[2, ULJinkePay, , 6.0, failed]"), statsRows);
    }

    @Test
    public void payIsPaidWhereTheTestSetsIt() {
        Track.setPaid(true);
        JsonObject result = pay("1003");

        assertEquals(1, result.get("code").asInt());
        // With the flag set, pay 1003 (price 1200) gives code 1 and a success row carrying 12.0.
        assertTrue(statsRows.contains("[2, ULJinkePay, , 12.0, success]"));
    }

    @Test
    public void unknownPayIdIsRefused() {
        Track.setPaid(true);
        JsonObject result = pay("9999");

        // An unknown payId still reaches launchPurchase, with price 0. Its result stays code 0
        // even though the paid flag is set.
        assertTrue(trackCalls().contains("launchPurchase 9999 0"));
        assertEquals(0, result.get("code").asInt());
    }

    @Test
    public void payCancelComesBackAsCancel() {
        pay("1001");
        Bundle cancel = new Bundle();
        cancel.putInt("pay_type", -1);
        Initialization.mainHandler.obtainMessage(304, cancel).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, lastPayResult().get("code").asInt());
        assertTrue(statsRows.contains("[2, ULJinkePay, , 6.0, cancel]"));
    }

    @Test
    public void channelInfoHoldsThePayInfo() {
        JsonObject payInfo = NorroViaManager.getChannelInfo().get("payInfo").asObject();

        assertEquals("600", payInfo.get("1001").asObject().get("price").asString());
        assertEquals("1200", payInfo.get("1003").asObject().get("price").asString());
    }

    @Test
    public void anEmptyChannelPayInfoGivesTheBasePayInfoOnEveryLookup() {
        // Blanks the channel's pay-info entry in the shared config before constructing the module.
        // The two identical lookups then check that the base info (1001 at 600) comes back on the
        // first call and again on the second.
        ULConfig.getConfigJsonObject().set("s_sdk_pay_jinke_pay_info", new JsonObject());
        ULJinkePay module = new ULJinkePay();

        assertEquals("600", module.getPayInfoObj().get("1001").asObject().get("price").asString());
        assertEquals("600", module.getPayInfoObj().get("1001").asObject().get("price").asString());
    }
}
