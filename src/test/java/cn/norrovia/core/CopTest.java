package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norrovia.account.StatsTest;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Job 2: the cop config, fetched at the app's start from the cop server (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CopTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Test
    public void copRequestAtStartIsReadBackThroughTheGetters() throws Exception {
        // The start's request runs in the background, so the test polls until ULCop holds an
        // answer object before it reads any value.
        AppStartTest.waitFor("cop answer", () -> ULCop.getCopJsonObject() != null);

        assertEquals(1000, ULCop.getCopInt(ULCop.ACCOUNT_LOOP_TIMEOUT, 0));
        assertEquals("3000", ULCop.getCopString(ULCop.ADV_REQUEST_TIMEOUT, ""));
        assertFalse(ULCop.getCopBoolean(ULCop.CLOSE_SPLASH, true));
        // The expected value is the default passed in, so this checks the fallback for a key that
        // the answer does not give.
        assertEquals("dflt", ULCop.getCopString(ULCop.ADV_H5_URL, "dflt"));
        boolean asked = false;
        for (StandInServer.Request request : StandInServer.requests()) {
            // The flag is OR-ed over every recorded request, so one matching request is enough,
            // and its query must name both ids.
            asked |= request.path.equals("/cop/getdata") && request.query.contains("gameid=1001")
                && request.query.contains("qudao=2001");
        }
        assertTrue(asked);
    }

    @Test
    public void failedCopRequestBecomesACoprequestStatsRow() throws Exception {
        ULConfig.getConfigJsonObject().set("cop_addr", "http://127.0.0.1:18080/cop/none");
        ULCop.initCopInfo(RuntimeEnvironment.getApplication());
        AppStartTest.start();

        AppStartTest.waitFor("coprequest row", () -> {
            for (JsonValue row : StatsTest.uploadedRows()) {
                JsonArray updata = row.asObject().get("updata").asArray();
                // Accepts a row of type 3001-4 only if its data holds the coprequest/failed pair
                // and its last field carries the 404 status.
                if (row.asObject().get("typeid").asString().equals("3001-4")
                    && updata.toString().contains("\"coprequest\",\"failed\"")
                    && updata.get(updata.size() - 1).asString().contains("404")) {
                    return true;
                }
            }
            return false;
        });
    }
}
