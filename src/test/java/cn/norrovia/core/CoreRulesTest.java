/*
 * Checks three rules the start builds on. First, how ULConfig orders its module list and which of
 * those names NorroViaManager turns into modules. Second, how ULEventDispatcher orders and stops
 * listeners. Third, how ULTool's JSON getters fall back to defaults. The last test also covers the
 * cop-then-config lookup, and it waits for the start's own cop request to finish first so that
 * request cannot overwrite the cop object the test sets.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the start rests on: module list, event dispatch, JSON getters. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void moduleListDropsCommonAddsDefaultsAndSkipsNamesWithoutClass() {
        String[] names = ULConfig.getModuleList();
        assertEquals("ULJinkeAccount", names[0]);
        // Whatever the configuration lists before them, the list ends with these three names in
        // this order.
        assertArrayEquals(new String[]{"ULAccountTask", "ULCdk", "ULDefaultModule"},
            Arrays.copyOfRange(names, names.length - 3, names.length));
        List<String> built = new ArrayList<>();
        for (ULModuleBase module : NorroViaManager.getModules()) {
            built.add(module.getClass().getSimpleName());
        }
        assertTrue(built.contains("ULAccountTask"));
        // ULCdk is listed but not built, so a listed name can be left out of the built modules,
        // while every built module still comes from the list.
        assertFalse(built.contains("ULCdk"));
        assertTrue(Arrays.asList(names).containsAll(built));
    }

    @Test
    public void dispatchRunsByPriorityThenOrderAndStops() {
        final List<String> calls = new ArrayList<>();
        ULEventDispatcher dispatcher = ULEventDispatcher.getInstance();
        // Four listeners share one event: the priority 5 one is added second but must run first,
        // and the -1 ones run in the order they were added.
        dispatcher.addEventListener("e", -1, e -> calls.add("low1:" + e.data));
        dispatcher.addEventListener("e", 5, e -> calls.add("high"));
        dispatcher.addEventListener("e", -1, e -> {
            calls.add("low2");
            // Stopping here keeps low3 from running even though it has the same priority.
            e.stopImmediatePropagation();
        });
        dispatcher.addEventListener("e", -1, e -> calls.add("low3"));

        assertTrue(dispatcher.dispatchEventWith("e", "x"));
        // Trace: high runs first for its priority 5, then low1 with the data x, then low2, which
        // stops the rest.
        assertEquals(Arrays.asList("high", "low1:x", "low2"), calls);
        // An event that has no listeners reports false.
        assertFalse(dispatcher.dispatchEventWith("nobody", null));
    }

    @Test
    public void jsonGettersGiveDefaultsForMissingKeysAndNullObjects() throws Exception {
        JsonObject obj = JsonObject.readFrom("{\"s\":\"a\",\"n\":12,\"ns\":\"7\",\"b\":\"true\",\"o\":{}}");
        assertEquals("def", ULTool.GetJsonVal(null, "s", "def"));
        assertEquals("def", ULTool.GetJsonVal(obj, "none", "def"));
        // The string getter returns a number as its text form.
        assertEquals("12", ULTool.GetJsonVal(obj, "n", "def"));
        assertEquals(7, ULTool.GetJsonValInt(obj, "ns", 0));
        // The text 7 is parsed to an int, while a non-numeric text gives back the default 3.
        assertEquals(3, ULTool.GetJsonValInt(obj, "s", 3));
        assertTrue(ULTool.GetJsonValBoolean(obj, "b", false));
        assertTrue(ULTool.GetJsonValBoolean(null, "b", true));
        // A key whose value is not an object gives the default, here null; an empty object still
        // counts as an object.
        assertNull(ULTool.GetJsonValObject(obj, "s", null));
        assertEquals(new JsonObject(), ULTool.GetJsonValObject(obj, "o", null));

        // cop first, then cConfig.json, then the default (once the start's own cop request is done)
        AppStartTest.waitFor("cop request", () -> !"default".equals(ULCop.copRequestResult));
        // The whole cop object is replaced, so only cop_game_id is in cop and cop_channel_id has
        // to come from the config file.
        ULCop.setCopJsonObject(JsonObject.readFrom("{\"cop_game_id\":\"9\"}"));
        assertEquals("9", ULTool.getCopOrConfigString("cop_game_id", "d"));
        assertEquals("2001", ULTool.getCopOrConfigString("cop_channel_id", "d"));
        assertEquals("d", ULTool.getCopOrConfigString("none", "d"));
    }
}
