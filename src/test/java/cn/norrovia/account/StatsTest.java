package cn.norrovia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.ULCop;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Job 3: SDK statistics through ULAccountTask and ULAccountService to the stats server (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The rows that reached the stats server: each upload is the form field updata, a JSON array. */
    public static List<JsonValue> uploadedRows() throws Exception {
        List<JsonValue> rows = new ArrayList<>();
        for (StandInServer.Request request : StandInServer.requests()) {
            if (request.path.equals("/stats/batchuploaddata")) {
                String form = request.bodyText();
                for (JsonValue row : JsonArray.readFrom(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"))) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static JsonValue uploaded(String typeid, String field) throws Exception {
        for (JsonValue row : uploadedRows()) {
            if (row.asObject().get("typeid").asString().equals(typeid) && row.toString().contains(field)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void rowsAreUploadedAndOnlineTimeIsReportedOnce() throws Exception {
        AppStartTest.waitFor("cop answer", () -> ULCop.getCopJsonObject() != null); // its loop time: 1 s
        StandInServer.clear();
        ActivityController<? extends Activity> game = AppStartTest.start();

        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", new String[]{"2", "", "", "", "requestPay"});
        Thread.sleep(1100); // online time is measured with the wall clock
        game.pause();
        // from the game's resume (within the start, which may take a while) to its pause
        String online = String.valueOf((ULAccountService.onPauseTime - ULAccountService.onResumeTime) / 1000);
        assertTrue(online, Long.parseLong(online) >= 1);

        AppStartTest.waitFor("uploads", () -> uploaded("3001-1", "gameStart") != null
            && uploaded("3001-2", "requestPay") != null && uploaded("3001-6", "\"" + online + "\"") != null);

        // reported at the pause, the session's time is not kept again for the next start
        game.stop().destroy();
        SharedPreferences saved = game.get().getSharedPreferences("saveOnLineTime", Activity.MODE_PRIVATE);
        assertEquals("", saved.getString("onLineTime", ""));
    }

    @Test
    public void aGameDestroyedWithoutAPauseKeepsItsOnlineTimeForTheNextStart() throws Exception {
        AppStartTest.waitFor("cop answer", () -> ULCop.getCopJsonObject() != null);
        StandInServer.clear();
        ActivityController<? extends Activity> game = AppStartTest.start();
        AppStartTest.waitFor("uploads", () -> uploaded("3001-1", "gameStart") != null);
        Thread.sleep(1100);
        game.destroy();
        SharedPreferences saved = game.get().getSharedPreferences("saveOnLineTime", Activity.MODE_PRIVATE);
        AppStartTest.waitFor("saved online time", () -> Long.parseLong(saved.getString("onLineTime", "0")) >= 1);
        assertEquals(ULAccountService.gameStartTime, saved.getString("gameStartTime", ""));
    }
}
