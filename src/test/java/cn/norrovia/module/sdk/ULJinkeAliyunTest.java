package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.norrovia.core.AppStartTest;
import cn.norrovia.core.ULConfig;
import cn.norrovia.events.ULEventDispatcher;

import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.quanorix.Initialization;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import host.GameActivity;
import standin.StandInServer;

/** Game analytics through ULJinkeAliyun and the SLS stand-in to the log server (the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class ULJinkeAliyunTest {

    @BeforeClass
    public static void server() {
        // Started once for the class, and each test clears the recorded requests itself.
        StandInServer.start();
    }

    /** The logs that reached the log server's logstore, each as its key/value contents. */
    static List<JsonObject> uploadedLogs() {
        List<JsonObject> logs = new ArrayList<>();
        for (StandInServer.Request request : StandInServer.requests()) {
            if (request.path.equals("/sls/logstores/game-events/shards/lb")) {
                // One post may carry several rows, so each entry of __logs__ counts as a separate
                // log.
                for (JsonValue log : JsonObject.readFrom(request.bodyText()).get("__logs__").asArray()) {
                    logs.add(log.asObject());
                }
            }
        }
        return logs;
    }

    static List<JsonObject> uploaded(String topic) {
        List<JsonObject> logs = new ArrayList<>();
        for (JsonObject log : uploadedLogs()) {
            if (log.get("topic").asString().equals(topic)) {
                logs.add(log);
            }
        }
        return logs;
    }

    static JsonObject logData(JsonObject log) {
        // log_data is JSON text stored inside the log, so it has to be parsed a second time.
        return JsonObject.readFrom(log.get("log_data").asString());
    }

    @Test
    public void gameCommandIsQueuedAndUploaded() throws Exception {
        StandInServer.clear();
        GameActivity game = (GameActivity) AppStartTest.start().get();

        game.sendCommand("/c/megadataServer", new JsonArray().add("gameCoinAdd").add("gold").add(120).add("shop_3"));

        assertEquals("/c/megadataServer", game.received.get(game.received.size() - 1)[0]);
        // The game gets its answer, code 1, right away, while the upload itself is polled for
        // afterwards.
        assertEquals(1, ((JsonValue) game.received.get(game.received.size() - 1)[1]).asObject().get("code").asInt());
        AppStartTest.waitFor("the upload", () -> !uploaded("gameCoinAdd").isEmpty());
        JsonObject log = uploaded("gameCoinAdd").get(0);
        assertEquals("1003", log.get("event_id").asString());
        assertEquals("ajlahz-2", log.get("source").asString());
        JsonObject data = logData(log);
        assertEquals("gold", data.get("coin_type").asString());
        // The number 120 sent in the array arrives in the log as the text 120.
        assertEquals("120", data.get("add_amount").asString());
        assertEquals("shop_3", data.get("reason").asString());
    }

    @Test
    public void rowsWaitingForLoginAreSentOnceAfterIt() throws Exception {
        StandInServer.clear();
        GameActivity game = (GameActivity) AppStartTest.start().get();
        // as before the login has answered
        ULJinkeAccount.isLoginCallback = false;
        ULJinkeAccount.mOpenId = "";

        game.sendCommand("/c/megadataServer", new JsonArray().add("gameStart").add("2026-01-02 03:04:05"));
        game.sendCommand("/c/megadataServer", new JsonArray().add("gameOnlineTime").add("2026-01-02 03:04:05").add(75));
        game.sendCommand("/c/megadataServer", new JsonArray().add("commonEvent").add("before login"));
        AppStartTest.waitFor("the upload", () -> !uploaded("commonEvent").isEmpty());
        // commonEvent is uploaded without waiting, while gameOnlineTime is held back.
        assertTrue(uploaded("gameOnlineTime").isEmpty());

        // the login answers: the held rows go out, with its open id
        Initialization.showLogin(game);
        shadowOf(Looper.getMainLooper()).idle();
        AppStartTest.waitFor("the held rows", () -> !uploaded("gameOnlineTime").isEmpty() && !heldGameStarts().isEmpty());
        assertEquals(ULJinkeAccount.mOpenId, heldGameStarts().get(0).get("open_id").asString());
        // The online time 75 arrives as text under game_split_time.
        assertEquals("75", logData(uploaded("gameOnlineTime").get(0)).get("game_split_time").asString());

        // a later login answer does not send them again
        Initialization.showLogin(game);
        shadowOf(Looper.getMainLooper()).idle();
        game.sendCommand("/c/megadataServer", new JsonArray().add("commonEvent").add("after login"));
        AppStartTest.waitFor("the upload", () -> uploaded("commonEvent").size() >= 2);
        // A missing repeat cannot be polled for, so this pause gives any second send of the held
        // rows time to arrive before they are counted.
        Thread.sleep(300);
        assertEquals(1, uploaded("gameOnlineTime").size());
        assertEquals(1, heldGameStarts().size());
    }

    /**
     * Keeps only gameStart rows with the test's own start time, so any gameStart row sent by the
     * app's start is not counted.
     */
    private static List<JsonObject> heldGameStarts() {
        List<JsonObject> logs = new ArrayList<>();
        for (JsonObject log : uploaded("gameStart")) {
            if (logData(log).get("game_start_time").asString().equals("2026-01-02 03:04:05")) {
                logs.add(log);
            }
        }
        return logs;
    }

    @Test
    public void statsRowsFromTheAccountServiceAreUploaded() throws Exception {
        StandInServer.clear();
        AppStartTest.start();

        // an ad statistics row: ULAccountService forwards it as gameAdvInfo
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
            new String[]{"3", "ULJiumengAdv", "interstitial", "success", "", "g1", "a1", "", ""});

        AppStartTest.waitFor("the upload", () -> !uploaded("gameAdvInfo").isEmpty());
        // The forwarded row keeps gameAdvInfo as its account_type inside log_data.
        assertEquals("gameAdvInfo", logData(uploaded("gameAdvInfo").get(0)).get("account_type").asString());
    }

    @Test
    public void rowsStayQueuedWhileTheLogServerIsDown() throws Exception {
        // a log server of this test's own, which answers 503 while it is down
        AtomicBoolean up = new AtomicBoolean(false);
        List<String> failed = new CopyOnWriteArrayList<>();
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free loopback port, and the actual port is read back for
        // the endpoint below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each post is filed by the up flag at the time it arrives, and answered 503 while
            // down or 200 when up, with no response body (-1).
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            (up.get() ? received : failed).add(body);
            exchange.sendResponseHeaders(up.get() ? 200 : 503, -1);
            exchange.close();
        });
        server.start();
        try {
            // Set before the start so that the SLS client built during the start posts to this
            // server.
            ULConfig.getConfigJsonObject().set("s_sdk_account_jinke_aliyun_endpoint",
                "http://127.0.0.1:" + server.getAddress().getPort());
            GameActivity game = (GameActivity) AppStartTest.start().get();

            game.sendCommand("/c/megadataServer", new JsonArray().add("commonEvent").add("while down"));
            // the post and its 2 retries fail: the row goes back into the queue
            AppStartTest.waitFor("the failed post", () -> failed.stream().filter(b -> b.contains("while down")).count() >= 3);
            // After the failures the row must be back in the SLS database queue.
            AppStartTest.waitFor("the row queued again", () -> SLSDatabaseManager.getInstance().queryRecordFromDB()
                .stream().anyMatch(row -> row.getJsonString().contains("while down")));

            // the log server is back: the next row takes the queued one along
            up.set(true);
            game.sendCommand("/c/megadataServer", new JsonArray().add("commonEvent").add("back up"));
            // The next send posts the queued row as well, and the queue then ends up empty.
            AppStartTest.waitFor("both rows", () -> received.stream().anyMatch(b -> b.contains("while down"))
                && received.stream().anyMatch(b -> b.contains("back up")));
            AppStartTest.waitFor("an empty queue", () -> SLSDatabaseManager.getInstance().queryRecordFromDB().isEmpty());
        } finally {
            // Stopped in finally so the port is freed even when a wait fails.
            server.stop(0);
        }
    }

    @Test
    public void arraysBecomeLogFieldsByActionAndEventTable() throws Exception {
        StandInServer.clear();
        GameActivity game = (GameActivity) AppStartTest.start().get();

        game.sendCommand("/c/megadataServer", new JsonArray().add("gameLevelStart").add("7").add("scene_2"));
        // Mixes numbers, a boolean and an empty text in one array, to show how each kind of value
        // is turned into a field.
        game.sendCommand("/c/megadataServer", new JsonArray().add("gameLevelComplete").add("7").add(1).add("").add(3).add(true));
        game.sendCommand("/c/megadataServer", new JsonArray().add("commonEventMultiField").add("shopOpen").add("s9").add(4));
        game.sendCommand("/c/megadataServer", new JsonArray().add("unknownAction").add("x"));
        game.sendCommand("/c/megadataServer", new JsonArray());

        // an empty array is refused
        assertEquals(0, ((JsonValue) game.received.get(game.received.size() - 1)[1]).asObject().get("code").asInt());
        AppStartTest.waitFor("the uploads", () -> !uploaded("gameLevelComplete").isEmpty()
            && !uploaded("shopOpen").isEmpty() && !uploaded("unknownAction").isEmpty());

        // numbers and booleans keep their text; the level time is appended last
        JsonObject level = logData(uploaded("gameLevelComplete").get(0));
        assertEquals("1", level.get("result").asString());
        assertEquals("3", level.get("star_amount").asString());
        // The boolean true is stored as the text true under gradle.
        assertEquals("true", level.get("gradle").asString());
        assertEquals("0", level.get("pass_time").asString());
        // commonEventMultiField: the event table names the topic, the event id and each param's key
        JsonObject shop = uploaded("shopOpen").get(0);
        assertEquals("2001", shop.get("event_id").asString());
        JsonObject shopData = logData(shop);
        assertEquals("s9", shopData.get("shop_id").asString());
        assertEquals("4", shopData.get("item_count").asString());
        assertEquals("shopOpen", shopData.get("event_name").asString());
        // an action with no entry keeps event id 1 and only its type
        assertEquals("1", uploaded("unknownAction").get(0).get("event_id").asString());
        assertEquals(1, logData(uploaded("unknownAction").get(0)).size());
    }
}
