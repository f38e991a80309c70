/*
 * Turns typed game events into flat key/value string arrays and passes them to a
 * DefaultEventLogger created for the Activity. The generic addEvent overloads build the array from
 * whichever optional values are non-null, while the helper methods use a fixed event and group
 * name with set parameter slots. Only addAndSendEvent and addEventInAppPurchase ask the logger to
 * publish right away; every other method only logs.
 */
package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class O7Events {

    /**
     * Created once per instance and shared by every method; getEventTracker hands out this same
     * object.
     */
    private final DefaultEventLogger eventTracker;

    public O7Events(Activity activity) {
        // Event tracking
        eventTracker = new DefaultEventLogger(activity);
    }

    // EVENT TRACKER:

    public void addEvent(String gid, String eid, String params1value, String params2value, Long params3value, Long params4value, String params5value, String data, Long res) {
        // Keys and values alternate, in the fixed order res, p1 to p5, data, and null values are
        // skipped; for example res 7, p1 "a" and p3 5 with the rest null give
        // ["res","7","p1","a","p3","5"].
        List<String> list = new ArrayList<>();

        if (res != null) {
            list.addAll(Arrays.asList("res", String.valueOf(res)));
        }
        if (params1value != null) {
            list.addAll(Arrays.asList("p1", params1value));
        }
        if (params2value != null) {
            list.addAll(Arrays.asList("p2", params2value));
        }
        if (params3value != null) {
            list.addAll(Arrays.asList("p3", String.valueOf(params3value)));
        }
        if (params4value != null) {
            list.addAll(Arrays.asList("p4", String.valueOf(params4value)));
        }
        if (params5value != null) {
            list.addAll(Arrays.asList("p5", params5value));
        }
        if (data != null) {
            list.addAll(Arrays.asList("data", data));
        }

        // Passes the event id before the group id, the reverse of this method's parameter order.
        eventTracker.logEvent(eid, gid, list.toArray(new String[list.size()]));
    }

    /**
     * Builds the same array as the overload above but also passes the logger the negation of
     * isOnDemandEvent.
     */
    public void addEvent(String gid, String eid, String params1value, String params2value, Long params3value, Long params4value, String params5value, String data, Long res, boolean isOnDemandEvent) {
        List<String> list = new ArrayList<>();

        if (res != null) {
            list.addAll(Arrays.asList("res", String.valueOf(res)));
        }
        if (params1value != null) {
            list.addAll(Arrays.asList("p1", params1value));
        }
        if (params2value != null) {
            list.addAll(Arrays.asList("p2", params2value));
        }
        if (params3value != null) {
            list.addAll(Arrays.asList("p3", String.valueOf(params3value)));
        }
        if (params4value != null) {
            list.addAll(Arrays.asList("p4", String.valueOf(params4value)));
        }
        if (params5value != null) {
            list.addAll(Arrays.asList("p5", params5value));
        }
        if (data != null) {
            list.addAll(Arrays.asList("data", data));
        }

        // An on-demand event passes false here, any other event passes true.
        eventTracker.logEvent(eid, gid, !isOnDemandEvent, list.toArray(new String[list.size()]));
    }

    /**
     * Logs exactly as the overload with isOnDemandEvent does, then publishes at once instead of
     * leaving events queued.
     */
    public void addAndSendEvent(String gid, String eid, String params1value, String params2value, Long params3value, Long params4value, String params5value, String data, Long res, boolean isOnDemandEvent) {
        List<String> list = new ArrayList<>();

        if (res != null) {
            list.addAll(Arrays.asList("res", String.valueOf(res)));
        }
        if (params1value != null) {
            list.addAll(Arrays.asList("p1", params1value));
        }
        if (params2value != null) {
            list.addAll(Arrays.asList("p2", params2value));
        }
        if (params3value != null) {
            list.addAll(Arrays.asList("p3", String.valueOf(params3value)));
        }
        if (params4value != null) {
            list.addAll(Arrays.asList("p4", String.valueOf(params4value)));
        }
        if (params5value != null) {
            list.addAll(Arrays.asList("p5", params5value));
        }
        if (data != null) {
            list.addAll(Arrays.asList("data", data));
        }

        eventTracker.logEvent(eid, gid, !isOnDemandEvent, list.toArray(new String[list.size()]));

        eventTracker.publishEvents(true, true);
    }

    public void addEventInAppPurchase(String itemID, String itemName, String currency, int useCount, int totalValue) {
        // Fixed slots: p1 currency, p2 item id, p3 use count, p4 total value, p5 item name;
        // numbers are sent as decimal strings.
        String[] params = { "p1", currency , "p2", itemID, "p3", String.valueOf(useCount), "p4", String.valueOf(totalValue), "p5", itemName };
        // Uses the shared purchase event constant and the overload with no group argument.
        eventTracker.logEvent(EventTrackerCommonEvents.eventIap, params);

        eventTracker.publishEvents(true, true);
    }

    public void addEventAchievementComplete(String achievement_id_string) {
        String[] params = { "p2", achievement_id_string };
        // The identifier goes in p2 with p1 left out, as in the screen and level helpers below.
        eventTracker.logEvent("achievements-won", "game-features", params);
    }

    public void addEventSelectContent(String contentId) {
        String[] params = { "p2", contentId };
        eventTracker.logEvent("screen-enter", "screen", params);
    }

    public void addEventTutorialBegin(String tutorialName) {
        // The tutorial name itself is the event id; begin and complete differ only in the p1
        // value.
        String[] params = { "p1", "start" };
        eventTracker.logEvent(tutorialName, "tutorial", params);
    }

    public void addEventTutorialComplete(String tutorialName) {
        String[] params = { "p1", "complete" };
        eventTracker.logEvent(tutorialName, "tutorial", params);
    }

    public void addEventLevelUp(String levelName) {
        String[] params = { "p2", levelName };
        // Level events share the "gc" group and differ only in event id.
        eventTracker.logEvent("level-up", "gc", params);
    }

    public void addEventLevelComplete(String levelName) {
        String[] params = { "p2", levelName };
        eventTracker.logEvent("level-complete", "gc", params);
    }

    public void addEventEarnCurrency(String currencyType, String currencySource, int currencyValue, int currencyTotal) {
        // The currency source becomes the event id and the group alone tells earning from
        // spending; p2 is never sent.
        String[] params = { "p1", currencyType, "p3", String.valueOf(currencyValue), "p4", String.valueOf(currencyTotal) };
        eventTracker.logEvent(currencySource, "gc-earn", params);
    }

    public void addEventSpendCurrency(String currencyType, String currencySource, int currencyValue, int currencyTotal) {
        // Same layout as addEventEarnCurrency, so both can be read together by source, with the
        // group separating the direction.
        String[] params = { "p1", currencyType, "p3", String.valueOf(currencyValue), "p4", String.valueOf(currencyTotal) };
        eventTracker.logEvent(currencySource, "gc-spend", params);
    }

    /**
     * Callers can log or publish through this logger directly, bypassing the array building above.
     */
    public DefaultEventLogger getEventTracker() {
        return eventTracker;
    }
}
