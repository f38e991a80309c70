/*
 * Static entry point driven by the game activity's lifecycle: onCreate must run first and fills
 * the shared static state (activity, events, grid manager, cross promo). Every other method checks
 * that state and returns early, or returns null or false, while it is missing. onCreate configures
 * FunNetworks, loads the user id, builds the event tracker and wires grid callbacks that refresh
 * GridHelper, fire a bus event and set up push on each download. It then initialises ads and cross
 * promotion. onResume starts a session, resumes ads and checks the grid; onPause ends the session
 * and publishes events. onDestroy removes the news plugin and tracker listeners from the shared
 * EventBus.
 */
package com.ixtenix.o7sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import cn.norrovia.core.ULConfig;
import cn.norrovia.utils.ULTool;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.push.BQEventQueue;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * The O7 SDK as the game sees it: started with the game activity, it sets FunNetworks up, makes
 * sure a user id exists, starts analytics and the grid (remote configuration), and answers the
 * game's age, gender, country and privacy questions.
 *
 * The O7 servers are the game's own; the cConfig.json setting "s_sdk_o7_server_addr" (e.g.
 * "http://127.0.0.1:18080") points the grid, events and reports at another server than the fixed
 * hosts of FunNetworks.
 */
public class O7SDK {
    private static final String TAG = "O7SDK";
    /**
     * Key read from the parsed config JSON in setUpFunNetworks; a missing key or an empty value
     * keeps the default hosts.
     */
    static final String SERVER_SETTING = "s_sdk_o7_server_addr";

    /**
     * Set only by onCreate; the push listener, getPrivacyURL, isCountryCodeOverrideEnabled and
     * getCountryCode return early, null or false while it is null.
     */
    private static Activity activity;
    /**
     * Null until onCreate passes its activity check; onResume, onPause and addAndSendEvent do
     * nothing while it is null.
     */
    private static O7Events o7Events;
    /**
     * The age and gender gate methods go through this field and return false or do nothing while
     * it is null.
     */
    private static GridManager gridManager;
    /**
     * showAutoNews and showManualNews return false while this is null, and onDestroy unregisters
     * listeners only when it is set.
     */
    private static O7CrossPromo crossPromo;

    /**
     * Registered for bus event -902 in onCreate; its data must be a BigQueryEvent.Builder, which
     * is built against the stored activity.
     */
    private static final EventListener PUSH_EVENT_LISTENER = new EventListener() {
        @Override
        public void onEvent(int eventId, Object data) {
            // a push shown while the app is active, with its event to be sent at once
            if (o7Events != null && activity != null) {
                getBigQueryTracker().addEvent(((BigQueryEvent.Builder) data).build(activity), true);
                // Flushes the tracker now, rather than leaving the event for the publish in
                // onPause.
                getBigQueryTracker().sendEventsToBackend(true);
            }
        }
    };

    // one for every start (a relaunched game starts the SDK again), as GridHelper keeps a callback once
    private static final GridHelper.GridHelperCallback GRID_READY_CALLBACK = new GridHelper.GridHelperCallback() {
        @Override
        public void onGridReady() {
            // Whatever thread GridHelper calls from, crossPromo is touched only after the hop to
            // the main thread.
            Util.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    crossPromo.onGridReady();
                }
            });
        }
    };

    /**
     * Touches only the shared Logger and no SDK state, so it can be called before onCreate.
     */
    public static void setEnableLogs(boolean enable) {
        Logger.setDebugEnabled(enable);
    }

    /**
     * Must run before every other lifecycle method. The order matters: FunNetworks is set up and
     * the uid loaded, then the tracker is built and given to GridManager before the grid manager
     * exists, and the grid callbacks are set before ads receive the manager. Calling it again
     * replaces all static state with new objects.
     */
    public static void onCreate(final Activity activity, O7CrossPromoController crossPromoController) {
        if (activity == null) {
            Logger.warning(TAG, "onCreate without an activity; O7 SDK not started");
            return;
        }
        // Stored first so that the push listener and the privacy and country getters can use it.
        O7SDK.activity = activity;
        // FunNetworks is configured before the uid is loaded and before anything is sent.
        setUpFunNetworks(activity);
        FunNetworks.loadUid(activity);

        // From here on getBigQueryTracker no longer dereferences a null o7Events.
        o7Events = new O7Events(activity);
        // Handed to GridManager statically, before the instance below is constructed.
        GridManager.setBigQueryTracker(getBigQueryTracker());

        gridManager = new GridManager(activity, 0, System.currentTimeMillis());
        gridManager.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override
            public void onGridDownloaded(boolean firstInstall) {
                // On every download GridHelper sees the new grid first, then bus listeners are
                // told through -1100, and push is registered or checked last.
                GridHelper.getInstance().onGridDownloaded(activity);
                EventBus.getInstance().fireEvent(-1100);
                setUpPush(activity);
            }

            // Nothing is needed when loading starts.
            @Override
            public void loadingStarted() {
            }
        });
        gridManager.setOnGridReadyCallback(new GridManager.OnGridReadyCallback() {
            @Override
            public void onGridReady() {
                GridHelper.getInstance().onGridReady(activity);
            }
        });
        gridManager.setOnGridErrorCallback(new GridManager.OnGridErrorCallback() {
            @Override
            public void onGridError(String msg) {
                // Errors are logged and forwarded on the bus as event -1101 with the message as
                // data; nothing is retried here.
                Logger.warning(TAG, "Grid error: %s", msg);
                EventBus.getInstance().fireEvent(-1101, msg);
            }
        });

        // ads: this build's adapters, then the ad layer with the tracker and the grid, whose
        // providers it sets up when the grid is checked
        O7Ads.registerProviders(O7Ads.getAdapters(activity));
        // Ads get the same tracker and grid manager as the rest of the SDK, so their events go
        // through o7Events.
        O7Ads.init(activity, o7Events.getEventTracker(), gridManager);

        // cross-promotion news: they read the grid once it is ready, on the main thread
        crossPromo = new O7CrossPromo(activity, o7Events.getEventTracker(), crossPromoController);
        // The news object above must exist before this registration, because the callback calls
        // into crossPromo.
        GridHelper.getInstance().registerGridHelperCallback(GRID_READY_CALLBACK);

        // Bus events -902 reach PUSH_EVENT_LISTENER, which acts only while o7Events and activity
        // are set.
        EventBus.getInstance().addListener(-902, PUSH_EVENT_LISTENER);
        // Logs the events held in BQEventQueue through the tracker, which now exists.
        BQEventQueue.logEventsFromQueue(activity, getBigQueryTracker());
        // the grid is checked in onResume: GridSetup looks up the activity's views from its thread,
        // which needs the activity's window set up
        EventBus.getInstance().fireEvent(-5);
    }

    /** Package, version, user agent and market of the app, and the servers' address. */
    private static void setUpFunNetworks(Activity activity) {
        // Everything here is global FunNetworks state, so a later start overwrites it.
        FunNetworks.setPackageName(activity.getPackageName());
        FunNetworks.setVersion(Util.getVersionName(activity));
        // Example: version X on Android 13 with model M gives "O7SDK/X (Linux; Android 13; M)".
        FunNetworks.setUserAgent("O7SDK/" + AppConfig.getSabretoothVersion() + " (Linux; Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
        // the markets that the backend knows without a suffix, as ExceptionSenderService has them
        String vendor = AppConfig.BUILD_VENDOR;
        // AppConfig.BUILD_VENDOR must not be null. Any other vendor string becomes the path
        // suffix, e.g. vendor "abc" sets "abc", while "gplay" sets an empty one.
        boolean plainMarket = vendor.equals("google") || vendor.equals("gplay") || vendor.equals("obb");
        FunNetworks.setMarketSpecificPlatformUrlPath(plainMarket ? "" : vendor);

        // The empty default means that a missing key behaves like an empty value, and both keep
        // the fixed hosts.
        String server = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), SERVER_SETTING, "");
        if (!server.isEmpty()) {
            // the server is the only host; with the app's version code stored, the grid uses it
            // instead of the fixed first-run host lists
            FunNetworks.setBaseUrl(activity, server);
            FunNetworks.setHplList(activity, server);
            FunNetworks.setVC(activity, Util.getVersionCode(activity));
            // Example: server S and platform path P give the grid base
            // "S/rest/talkingFriends/v4/P".
            FunNetworks.setGridBaseUrlPath(server + "/rest/talkingFriends/v4/" + FunNetworks.getPlatformUrlPath());
        }
    }

    /**
     * Push needs the backend address from the grid ("pnp"): the first time the app registers; later
     * a changed token is registered again, unless the user opted out.
     */
    private static void setUpPush(Activity activity) {
        // Only the presence of the "fb_state" key in the grid preferences, not its value, picks
        // between the two calls.
        if (!Util.getGridSharedPreferences(activity).contains("fb_state")) {
            PushHandler.register(activity);
        } else {
            PushHandler.checkToken(activity);
        }
    }

    /**
     * Dereferences o7Events, so it may only be reached after onCreate or behind a null check.
     */
    private static BigQueryTracker getBigQueryTracker() {
        return o7Events.getEventTracker().getBQTracker();
    }

    /**
     * Checking o7Events covers gridManager and crossPromo as well, because onCreate sets all three
     * together.
     */
    public static void onResume(Activity activity) {
        if (o7Events == null) {
            return;
        }
        o7Events.getEventTracker().startSession();
        O7Ads.onResume(activity);
        // a grid older than its time is downloaded again
        gridManager.gridCheck();
        crossPromo.onResume();
        EventBus.getInstance().fireEvent(-1);
    }

    /**
     * The session is ended before events are published; reversing the two calls would publish
     * before the session closes.
     */
    public static void onPause(Activity activity) {
        if (o7Events == null) {
            return;
        }
        O7Ads.onPause(activity);
        o7Events.getEventTracker().endSession();
        o7Events.getEventTracker().publishEvents();
        crossPromo.onPause();
        EventBus.getInstance().fireEvent(-2);
    }

    /**
     * Without a successful onCreate, only bus event -6 is fired.
     */
    public static void onDestroy() {
        if (crossPromo != null) {
            crossPromo.onDestroy();
            // the next start (the game relaunched) builds its own news and tracker
            EventBus.getInstance().removeListener(crossPromo.newsPlugin);
            EventBus.getInstance().removeListener(o7Events.getEventTracker());
        }
        EventBus.getInstance().fireEvent(-6);
    }

    /** Shows the auto news once it is ready (O7CrossPromoController.onAutoNewsReady); false if it can't. */
    public static boolean showAutoNews() {
        // Before onCreate crossPromo is null, so this returns false without calling into news.
        return crossPromo != null && crossPromo.showAutoNews();
    }

    /** Shows the manual news once it is ready (O7CrossPromoController.onManualNewsReady); false if it can't. */
    public static boolean showManualNews() {
        return crossPromo != null && crossPromo.showManualNews();
    }

    /**
     * Only the result Intent goes onto the bus, as the data of event -9; the activity and both
     * codes are not passed on.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        EventBus.getInstance().fireEvent(-9, data);
    }

    // ---- events

    /** Event id first, then its group (the order the game uses). */
    public static void addAndSendEvent(String eventId, String groupId, String p1, String p2, Long p3, Long p4,
                                       String p5, String data, Long res, boolean isOnDemandEvent) {
        if (o7Events != null) {
            // The first two arguments are swapped because O7Events takes the group first. Example:
            // ("country-selected", "app-features", ...) reaches O7Events as ("app-features",
            // "country-selected", ...).
            o7Events.addAndSendEvent(groupId, eventId, p1, p2, p3, p4, p5, data, res, isOnDemandEvent);
        }
    }

    // ---- privacy, country, ids

    /** With privacyUpdate, the link of a privacy update not yet shown, if the grid has one. */
    public static String getPrivacyURL(boolean privacyUpdate) {
        if (activity == null) {
            return null;
        }
        // The stored update link is used only when the caller asks for it and the grid marks an
        // update; it can still be null if none is stored. Otherwise the regular policy link is
        // returned.
        if (privacyUpdate && GridManager.isPrivacyUpdate(activity)) {
            return Util.getGridSharedPreferences(activity).getString("privacyUpdateUrl", null);
        }
        return FunNetworks.getPrivacyPolicyUrl(activity);
    }

    public static boolean isCountryCodeOverrideEnabled() {
        return activity != null && CountryManager.isCountryCodeOverrideEnabled(activity);
    }

    /**
     * Does not check the activity, so it does not depend on onCreate having run.
     */
    public static String[] getValidCountryCodes() {
        return CountryManager.getValidCountryCodes();
    }

    /** The user's chosen country, else the country the grid saw, else the locale's. */
    public static String getCountryCode() {
        if (activity == null) {
            return null;
        }
        String cc = CountryManager.getCountryCode(activity);
        // A stored empty string counts as no choice, so an empty cc falls back to
        // Util.getCountryCode just like null does.
        return cc != null && !cc.isEmpty() ? cc : Util.getCountryCode(activity);
    }

    /**
     * Saves through the activity passed in, not the stored one; the event goes out only once
     * o7Events exists.
     */
    public static void saveCountryAndSendEvent(String countryCode, Activity activity) {
        if (activity == null || countryCode == null) {
            return;
        }
        CountryManager.saveCountryCode(activity, countryCode);
        // The country is sent as p1; all other fields are null and the event is not on-demand.
        addAndSendEvent("country-selected", "app-features", countryCode, null, null, null, null, null, null, false);
    }

    public static String getUDIDHash(Activity activity) {
        return activity == null ? null : GridManager.getUdidHash(activity);
    }

    // ---- age and gender gate

    /** 0: no gate, 1: first gate, 2: gate forced by the grid. */
    public static int mustShowAgeGate(Activity activity) {
        // A null activity returns 0, the same as no gate.
        return activity == null ? 0 : AgeGateInfo.mustShowAgeGate(activity);
    }

    /** Returns whether the gender gate is to be shown now. */
    public static boolean setUserBirthYear(Activity activity, int year) {
        if (gridManager == null) {
            return false;
        }
        // onCreate sets o7Events before gridManager, so once gridManager is non-null the tracker
        // lookup cannot hit a null.
        return gridManager.getAgeGateInfo().setUserBirthYear(activity, getBigQueryTracker(), year);
    }

    /**
     * Before onCreate this and mustShowGenderGate report false, and setUserGender ignores its
     * argument.
     */
    public static boolean isAgeGatePassed() {
        return gridManager != null && gridManager.getAgeGateInfo().getAgeGatePassed();
    }

    public static boolean mustShowGenderGate() {
        return gridManager != null && gridManager.getAgeGateInfo().mustShowGenderGate();
    }

    /**
     * The gender code is passed through unchanged; AgeGateInfo defines its values.
     */
    public static void setUserGender(int gender) {
        if (gridManager != null) {
            gridManager.getAgeGateInfo().setUserGender(gender);
        }
    }
}
