/*
 * Downloads remote JSON configuration and spreads it over shared preferences, data files and
 * static fields. setupGrid queues downloadGridDataAsynch on a one-thread pool. That method repeats
 * the static downloadGridData while it reports a server-assigned UID. downloadGridData posts a
 * request body, tries hosts from a persisted list in order, then copies each known response key
 * into one editor and applies it. Static getters read those values back, and some cache them in
 * static fields. A GridManager must be constructed and a BigQueryTracker set first, because the
 * download uses the host lists and tracker held in static fields.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.push.DisabledNotifications;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one activity, its callbacks and a GridSetup. The download logic, host lists,
 * cached JSON strings, tracker and download flag are static, so all instances share them, and each
 * new constructor call resets the host lists for everyone.
 */
public class GridManager {

    public static final String TAG = GridManager.class.getSimpleName();

    /**
     * Serves as the context for prefs and data files and for posting callbacks to the UI thread,
     * and is passed into the static download as its activity.
     */
    protected final Activity activity;

    protected final int gridButtonId;
    
    /**
     * Both receive provider JSON read from prefs. setupGrid gives the ad callback the last stored
     * priority before downloading, and the end of downloadGridData gives both of them fresh values
     * with isFromGrid true. A null callback makes that step a no-op.
     */
    protected VideoAdProvidersCallback videoAdProvidersCallback;
    protected AdProvidersCallback adProvidersCallback;

    /**
     * 18 × 3600 × 1000 = 64,800,000 ms; showFreeGridAtStartup returns true once at least this long
     * has passed since the stored gridShownTimestamp.
     */
    public static final long GRID_SHOW_INTERVAL_MILLIS = 18l * 3600l * 1000l;
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the debug value below is derived from it.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 24l * 3600l * 1000l;
    
    /**
     * A mutable static, so callers can change it at run time; 86,400,000 / 1440 = 60,000 ms.
     */
    public static long gridCheckIntervalMillisDebug = GRID_CHECK_INTERVAL_MILLIS / 1440; // 1 min
    
    /**
     * Top-level response keys written to prefs under the same name, without host rewriting. The
     * loop that uses them doesn't remove anything, so when a later response omits one of these
     * keys, the earlier value stays.
     */
    protected static String[] gridPutStringParams = new String[] {
            "promoVideoText",
            "sendFbFormat",
            "sendSmsFormat",
            "renrenPageId",
            "assetsURLPrefix",
            "iapFreeOffersCount",
            "reportingId"
    };
    
    /**
     * Top-level keys written like the list above, except that each value first goes through
     * FunNetworks.replaceApps2Maybe with the host that answered. Absent keys also keep their old
     * value.
     */
    protected static String[] gridPutStringParamsApps = new String[] {
        "pnp"
    };
    
    /**
     * Top-level keys mirrored exactly: written when present, and deleted from prefs when the
     * response lacks them or the value can't be read as a string.
     */
    protected static String[] gridPutStringContainsRemoveParams = new String[] {
        "subscriptionEmail",
        "subscribed",
        "musicVideoName",
        "musicVideoTitle",
        "subscribedPush",
        "videoGalleryMaxAge",
        "videoGalleryBadge",
        "videoGalleryBadgeTimestamp",
        "rewardedPushRequest",
        "generatedUdid",
        "generatedUid",
        "videoButtonBadge",
    };
    
    /**
     * Mirrored like the list above, but every value passes through FunNetworks.replaceApps2Maybe
     * with the answering host before it is stored. The last entry refers to a constant declared
     * further down; it is a compile-time string constant, so it is already set when this array is
     * built.
     */
    protected static String[] gridPutStringContainsRemoveParamsApps2 = new String[] {
        "aboutFBUrl",
        "aboutTWUrl",
        "promoVideoUrl",
        "promoVideoClickUrl",
        "promoVideoImpressionUrl",
        "fblIAP",
        "gridHtmlUrl",
        "musicVideoBuyUrl",
        "musicVideoFullVersionUrl",
        "musicVideoUrl",
        "musicVideoBuyLabel",
        "reportingUrl",
        "rateAppUrl",
        "videoGalleryHtmlUrl",
        "buttonShopUrl",
        "videoGalleryRedirectUrl",
        GridManager.PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE,
    };
    
    /**
     * Name of the shared-preferences file that holds almost all data this class writes and reads
     * back. The age-gate gender and the wheel rewards use other files.
     */
    @Deprecated
    public static final String PREFS = "prefs";
    /**
     * Separate prefs file for the uD age-range and gender strings. The request copies them into
     * the body only when the age gate is passed, and the response writes them back under the same
     * condition.
     */
    public static final String PREFS_FB = "FB_SHARED_PREFS_01";

    /**
     * Event group id for every event sent through logPromoNewsBqEvent.
     */
    public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";

    public static final String IS_PAYING_USER = "iPU";

    /**
     * Keys in the response's ext object. The boolean ones are copied with explicit has/put/remove
     * blocks, and the string ones through putStringContainsRemove without host rewriting, so each
     * one mirrors the latest response that had an ext object.
     */
    public static final String SWAMPATTACK_IAPENABLED = "iD";

    public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";

    public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";

    public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";

    public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";

    public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";
    public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";
    public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";
    public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
    public static final String SWAMPATTACK_ABTESTGROUP = "lRC";
    public static final String SWAMPATTACK_UPSELL = "iUE";
    public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
    public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
    public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL = "videoGalleryRedirectUrl";
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE = "vGRUCS";
    
    /**
     * Prefs key for the time, in milliseconds, when the video list file was last written; it is
     * set only when a response contains the video list.
     */
    public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";
    
    /**
     * Response key whose value is saved through Util.storeData as a data file of the same name,
     * not in prefs.
     */
    public static final String JSON_VIDEO_LIST = "videoLists"; 
    
    public static final String GROOVERACER_BUNDLE = "bundleOffers";
    public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";

    public static final String PUZZLES_PACKS = "puzzlesPacks";
    public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";
    public static final String CLIMBER_PRICES = "climberPrices";

    public static final String SHARING_PROMO_TEXT = "sharingPromoText";

    public static final String EXTERNAL_GAMES = "externalGames";
    public static final String TAG_GRID = "Grid";

    public static final String JSON_PROMO_VIDEOS = "promoVideos";

    public static final String NATIVE_AD_LABEL = "nAALE";
    public static final String JSON_DEVICE_INFO = "dI";
    public static final String JSON_DISPLAY_OBSTRUCTIONS_INFO = "dOI";
    public static final String JSON_DISABLE_NOTIFICATIONS = "dNs";

    public static final String JSON_EVENTS_URL_OVERRIDE_PREF = "eventsUrlOverride";
    public static final String JSON_APPBASE_URL_OVERRIDE_PREF = "appbaseUrlOverride";
    public static final String JSON_MESSENGERBASE_URL_OVERRIDE_PREF = "messengerbaseUrlOverride";

    public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
    public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
    public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
    public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
    public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
    public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
    public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
    public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
    public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";
    public static final String JSON_TOP_LIST = "topList";
    public static final String JSON_NEW_LIST = "newList";
    public static final String JSON_SONGS_STORES = "songsStores";
    public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";

    public static final String JSON_AGE_SCREEN = "ageScreen";
    public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";
    private static final String JSON_USE_APP_CIRCLE = "useAppCircle";

    private static final String IAPU_PACKS= "iapuPacks";

    /**
     * Name of a data file, not a prefs key. The file holds the add-on array, and a second file
     * with an appended H holds its hash for isGridIntegrityOK.
     */
    public static final String JSON_ADDON_LIST = "grid.addOnList";
    public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
    public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";

    /**
     * Prefs key for the showCategories flag from storeInventory; the dot is just part of the key
     * string.
     */
    public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
    public static final String JSON_ADDON_LIMIT = "addonLimit";
    public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
    public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
    public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";

    public static final String JSON_REPORTING_ID = "reportingId";
    public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";
    public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";

    public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";

    public static final String PREFS_PUZZLE = "prefs_puzzle";
    /**
     * Prefs file for the two wheel reward strings, written only when a response has both of them.
     */
    public static final String PREFS_WHEEL = "prefs_wheel";

    /**
     * Request-body key for the push-subscription object, which is added only when a push token is
     * present.
     */
    public static final String GRID_PUSH_NOTIFICATION_STATE = "gPS";

    /**
     * Created with this manager. gridCheck asks it to check the grid, setupGrid's done runnable
     * calls its downloadFinished once, and a finished download asks it to show the grid button.
     */
    public final GridSetup gridSetup;
    
    /**
     * Cleared at the start of every download and set once a response object has arrived, even if
     * storing that response fails later. setCustomPostJSON persists the custom body only while
     * this is true.
     */
    private static boolean gridSuccess;
    
    /**
     * Shared event tracker. It must be set through setBigQueryTracker before downloading, because
     * logPromoNewsBqEvent throws a NullPointerException without it and the download calls
     * onGridLoad on it.
     */
    private static BigQueryTracker bqTracker = null;

    /**
     * In-memory copy of the stored gts value. Null means none is known, so getGts keeps re-reading
     * prefs until a non-negative value appears.
     */
    private static Long gts = null;

    /**
     * Volatile because it is written on the download thread and read from other threads through
     * isDownloading(). It is set when a download with a UID starts and cleared after the response
     * has been stored.
     */
    private static volatile boolean isDownloading = false;

    /**
     * The same events path that downloadGridData appends to the base URL when the response names
     * no events URL.
     */
    public final static String eventsFallback = "/rest/data/1/events";

    /**
     * Last sDL object seen. Being static, it survives between downloads, and the URL blocks in
     * downloadGridData only re-read sDL when this is null.
     */
    private static JSONObject SDLjson;

    /**
     * Extra fields sent in every request body. downloadGridData parses a copy of it, so the keys
     * it adds never touch this object. setCustomPostJSON replaces it.
     */
    private static JSONObject customPostJSON = new JSONObject();

    public static final String FB_USER_DATA = "uD";

    public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";
    public static final String JSON_GA_sRGA = "sRGA";

    public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";

    /**
     * Data-file names for the full stored response. The file named by FILE_JSON_RESPONSE is the
     * one periodicAdListDownloadMaybe reads and checks the age of.
     */
    public static final String FILE_JSON_RESPONSE = "jsonResponse";
    public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";

    public static final String REWARD_TARGET_GAMES = "rewardTargetGames";

    public static final String PRIVACY_POLICY_URL = "pPU";

    public static final String COUNTRY_CODE_OVERRIDE = "sCCO";

    public static final String CANCEL_SUBSCRIPTION_KEY = "sTC";

    public static final String SEND_ERROR_REPORT_ENABLED = "eE";
    public static final String SEND_ANR_REPORT_ENABLED = "aNRE";
    public static final String SEND_NON_FATAL_REPORT_ENABLED = "nFTE";
    public static final String ERROR_REPORT = "cR";

    /**
     * hpl is the ordered host list tried by the next request; hplCN and hplROW are the built-in
     * defaults filled by the constructor. All three are static and only created in the
     * constructor, so a GridManager must exist before downloadGridData runs.
     */
    private static ArrayList<String> hpl;
    private static ArrayList<String> hplCN;
    private static ArrayList<String> hplROW;
    /**
     * Comma-joined form of hpl, as persisted through FunNetworks.setHplList; for example, hosts A
     * and B give "A,B". The next run splits it back on commas.
     */
    private static String hplList;
    /**
     * True when the default locale's language starts with "zh"; it selects hplCN instead of hplROW
     * as the default host list.
     */
    private static boolean china;
    /**
     * This build's version code. It is compared with the code stored after the last download to
     * tell first runs, updates and unchanged installs apart.
     */
    public static int vc;

    public static final String FB_USER_DATA_AGE_RANGE = "aR";
    public static final String FB_USER_DATA_GENDER = "g";
    public static final String FB_USER_DATA_AGE_GATE_GENDER = "aGG";
    public static final String FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH = "aGBY";
    public static final String FB_USER_DATA_SUBSCRIPTION_BUNDLE_ENABLED = "sB";
    public static final String COUNTRY_CODE_USER_OVERRIDE = "ccUserOverride";

    public static final String PREFS_JSON_GTS = "gts";
    public static final String USER_COUNTRY_CODE = "cC";
    /**
     * Remembers the last id that getPromoSharingText failed to find, so a retry under the
     * "default" name can look it up. Every call shares it.
     */
    public static String oldId = "default";
    public static final String JIGTY_URL = "jigtyUrl";

    /**
     * Prefs key mirrored from the response's uH value: stored when present, removed when absent.
     */
    public static final String UDID_HASH = "uH";
    
    /**
     * Stores the arguments, creates the GridSetup and the age-gate helper, rebuilds the static
     * default host lists, and reads the version code and locale. It must run before any download,
     * because downloadGridData uses these static fields.
     */
    public GridManager(Activity activity, int gridButtonId, long startupTime) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;
        mStartupTime = startupTime;
        gridSetup = new GridSetup(this);

        // enable webview debugging in debuggable builds
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                && ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        mAgeGateInfo = new AgeGateInfo(activity);

        // Recreated on each construction, so hpl starts empty here and is filled later by
        // downloadGridData's host selection.
        hpl = new ArrayList<String>();
        hplCN = new ArrayList<String>();
        hplROW = new ArrayList<String>();

        // The CN list has three hosts and the ROW list two, in the order given here. The order
        // matters because the request loop walks the list from index 0.
        hplCN.add(0, "https://apps2-hk.backend.example");
        hplCN.add(1, "https://apps2.backend.example");
        hplCN.add(2, "https://apps.backend.example");
        hplROW.add(0, "https://apps.backend.example");
        hplROW.add(1, "https://apps2.backend.example");

        vc = Util.getVersionCode(activity);
        china = (Locale.getDefault().getLanguage().startsWith("zh"));

    }

    /**
     * Both overloads pass null as the first checkGrid argument; the no-argument form uses reason
     * NONE.
     */
    public void gridCheck() {
        gridSetup.checkGrid(null, GridRefreshReason.NONE);
    }
    
    public void gridCheck(GridRefreshReason refreshReason) {
        gridSetup.checkGrid(null, refreshReason);
    }

    /**
     * One worker thread, so downloads started by this instance run one after another rather than
     * in parallel.
     */
    private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);

    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;

    /**
     * Age-gate helper built from the activity. After a download it re-checks the gate from grid
     * data and reports the user's gender.
     */
    private final AgeGateInfo mAgeGateInfo;

    /**
     * Loaded lazily from prefs on the first call and then served from memory. A download with an
     * "ad" object replaces the cached string, but a download without one only removes the prefs
     * entry, so the cache keeps the earlier value for the rest of the process.
     */
    private static String adJsonString = null;
    public static String getAdJsonString(Context ctx) {
        if (adJsonString == null) {
            adJsonString = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("adJsonString", null);
        }
        return adJsonString;
    }

    /**
     * Same lazy cache as getAdJsonString, for the ext object; a download replaces it when ext is
     * present.
     */
    private static String extJsonString = null;
    public static String getExtJsonString(Context ctx) {
        if (extJsonString == null) {
            extJsonString = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("extJsonString", null);
        }
        return extJsonString;
    }
    
    /**
     * Lazy cache of the iapuPacks array text; a download that contains iapuPacks updates both this
     * field and prefs.
     */
    private static String iapuPacksJsonString = null;
    public static String getIapuPacks(Context ctx) {
        if (iapuPacksJsonString == null) {
            iapuPacksJsonString = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("iapuPacks", null);
        }
        return iapuPacksJsonString;
    }

    /**
     * Lazy cache of the cIsCs array text, refreshed whenever a download contains cIsCs.
     */
    private static String cdnItemsConfigurationJsonString = null;
    public static String getCdnItemsConfigurationJsonString(Context ctx) {
        if (cdnItemsConfigurationJsonString == null) {
            cdnItemsConfigurationJsonString = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cdnItemsConfigurationJsonString", null);
        }
        return cdnItemsConfigurationJsonString;
    }

    /**
     * Held only in memory. Each successful download sets it to the updateBanner object's text, or
     * to null when the key is missing or is not an object.
     */
    private static String updateBanner = null;
    public static String getUpdateBanner() {
        return updateBanner;
    }
    
    public boolean isAgeGateEnabled() {
        return mAgeGateInfo.canPassAge();
    }
    
    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }
    
    /**
     * Both setters return this, so they can be chained after the constructor.
     */
    public GridManager setAdProvidersCallback(AdProvidersCallback callback) {
        adProvidersCallback = callback;
        return this;
    }
    
    public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback callback) {
        videoAdProvidersCallback = callback;
        return this;
    }
    
    /**
     * The argument is the stored adProviderPriority text, which is null when no download has
     * stored one.
     */
    public static interface AdProvidersCallback {
        void setupAdProviders(String priorityJSON, boolean isFromGrid);
    }
    
    public static interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String providerJSON, boolean isFromGrid);
    }
    
    /**
     * Reads the stored adProviderPriority array text and passes it on. isFromGrid tells the
     * receiver whether a download has just finished.
     */
    public static void setupAdProviders(AdProvidersCallback adProvidersCallback, Context ctx, boolean isFromGrid) {
        if (adProvidersCallback != null) {
            String adProviderPriority = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("adProviderPriority", null);
            adProvidersCallback.setupAdProviders(adProviderPriority, isFromGrid);
        }
    }
    
    /**
     * Video counterpart of setupAdProviders; it reads the stored videoAdProviders text.
     */
    public static void setupVideoAdProviders(VideoAdProvidersCallback videoAdProvidersCallback, Context ctx, boolean isFromGrid) {
        if (videoAdProvidersCallback != null) {
            String videoAdProviders = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("videoAdProviders", null);
            videoAdProvidersCallback.setupVideoAdProviders(videoAdProviders, isFromGrid);
        }
    }
    
    /**
     * Entry point for a download. It hands the receiver the last stored priority at once, then
     * queues the work on gridFetchPool and returns without waiting. Exceptions raised while
     * queuing are only logged.
     */
    public void setupGrid(final String pid, final GridRefreshReason refreshReason) {
        try {
            // First, setup providers that were saved as last
            setupAdProviders(adProvidersCallback, activity, false);
            gridFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Shared by every iteration of the download loop and by the finally below, so
                    // gridSetup.downloadFinished runs exactly once per setupGrid call, however the
                    // download ends.
                    Runnable runnableDone = new Runnable() {
                        private int run = 0;

                        @Override
                        public void run() {
                            // Guard, if this is called twice
                            if (run++ == 0) {
                                gridSetup.downloadFinished();                                
                            }
                        }
                    };
                    // The finally makes sure gridSetup hears that the download ended, even when no
                    // UID exists yet or an exception escapes.
                    try {
                        downloadGridDataAsynch(pid, runnableDone, refreshReason);            
                    } finally {
                        runnableDone.run();
                    }
                }
            });

        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Runs downloadGridData up to MAX_ITERATIONS times, repeating only while it returns true,
     * which happens when the response hands out a new UID. Afterwards it notifies the video
     * gallery callback and refreshes the age gate. Exceptions from the loop are swallowed so those
     * follow-up steps still run.
     */
    private void downloadGridDataAsynch(String pid, Runnable afterDownload, GridRefreshReason refreshReason) {
        int retry = 0;
        try {
            // With the limit of 5, iterations becomes 1, 2, 3, 4 and 5 after successive true
            // results, and the condition fails at 5. So at most five downloads happen, even if
            // every response hands out a UID.
            int MAX_ITERATIONS = 5;
            
            int iterations = 0;
            boolean recursionCall;
            do {
                recursionCall = downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, pid, retry, afterDownload, refreshReason);
            } while (recursionCall && ++iterations < MAX_ITERATIONS);
        } catch (Exception e) {
        }
        
        //do we have a video gallery to show?
        if(onVideoGalleryReadyCallback != null){
            // Runs on the UI thread whatever the download outcome, because it sits outside the
            // try.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVideoGalleryReadyCallback.onVideoGalleryReady();
                }
            });
        }        

        // Only these three age-gate states are re-verified from grid data; the stored state is
        // read afresh for each comparison.
        if (AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_PASSED ||
            AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_FAILED ||
            AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
            
            Logger.debug(TAG, "Updating Age gate from grid");
            
            // Gender is captured before verification so that a change caused by the grid can be
            // detected. A change starts a new grid check with reason GENDER_CHANGE, which goes
            // through GridSetup rather than through this loop.
            GenderGateState genderGateState = mAgeGateInfo.getAgeGateUserGender();
            mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
            if (genderGateState != mAgeGateInfo.getAgeGateUserGender()) {
                gridCheck(GridRefreshReason.GENDER_CHANGE);
            }
        }
        
    
    }
    
    /**
     * Returns -1 when the age gate was not passed or the stored year is negative; otherwise
     * returns the stored year of birth.
     */
    private static int getYearOfBirth(Activity activity) {
        int age = -1;
        if (!AgeGateInfo.getStoredAgeGatePassed(activity)) {
            Logger.debug("==077==", "Age gate not passed");

            age = -1;
        } else {
            age = FunNetworks.getAgeGateYearOfBirth(activity);
            Logger.debug("==077==", "yob = %s", age);
            if (age < 0) {
                Logger.debug("==077==", "Year of birth unknown");

                age = -1;
            }
        }
        
        return age;
    }
    
    /**
     * Reads the age-gate gender from its own prefs file. -1 means nothing is stored, and the
     * request leaves the field out in that case.
     */
    private static int getAgeGateGender(Activity activity) {
        String PREF_NAME = "com.ixtenix.agegate";
        return activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt("ageGateGender", -1);
    }

    /**
     * Performs one download and stores the result. Returns false at once when no UID is available
     * yet; otherwise returns true only when handleUDIDchange saw a generatedUid, telling the
     * caller to download again with the new UID. The callbacks and tracker arrive as arguments
     * because the method is static. On success it runs afterDownload itself, before the slower
     * callback, image and connectivity work.
     */
    public static boolean downloadGridData(AdProvidersCallback adProvidersCallback, VideoAdProvidersCallback videoAdProvidersCallback, GridSetup gridSetup,
            OnGridDownloadedCallback onGridDownloadedCallback, OnGridErrorCallback onGridErrorCallback, Activity activity,
            String pid, int retry, Runnable afterDownload, GridRefreshReason refreshReason) {

        boolean uidExists = FunNetworks.isUidAvailable();

        Logger.debug(TAG, "downloadGridData; uid exists: %s", uidExists);

        boolean recursionCall = false;
        if (uidExists) {
            // Set before any network work, so isDownloading() reports a download in progress.
            isDownloading = true;
            if (onGridDownloadedCallback != null) {
                onGridDownloadedCallback.loadingStarted();
            }
            List<String> imgsToDownload = new LinkedList<String>();
            SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject postJSON = new JSONObject();
            // apply custom post JSON parameters
            try {
                // Re-parses the text of customPostJSON so the keys added here go into a fresh
                // object. A failure leaves postJSON as the empty object created above.
                postJSON = new JSONObject(customPostJSON.toString());
                postJSON.put("iAs", Util.getIasJSONArray(activity));
                postJSON.put("aMR", Util.getReferrer(activity));
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject userData = new JSONObject();
            
            // Age and gender data are sent only after the age gate is passed. Each value is added
            // only when known: a year of -1, a gender of -1 or an empty stored string all leave
            // that key out.
            if (AgeGateInfo.getStoredAgeGatePassed(activity)) {
                SharedPreferences settingsFb = activity.getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE);

                try {
                    int yob = getYearOfBirth(activity);
                    if (yob >= 0) {
                        userData.put(FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH, yob);
                    }
                            
                    int gender = getAgeGateGender(activity);
                    
                    if (gender > -1) {
                        userData.put(FB_USER_DATA_AGE_GATE_GENDER, gender);
                    }

                    String value = null;
                    
                    value = settingsFb.getString(FB_USER_DATA_GENDER, "");
                    if (value != null && value.length() > 0) {
                        userData.put(FB_USER_DATA_GENDER, value);
                    }
                    
                    value = settingsFb.getString(FB_USER_DATA_AGE_RANGE, "");
                    if (value != null && value.length() > 0) {
                        userData.put(FB_USER_DATA_AGE_RANGE, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // This flag is put unconditionally, so the length check below passes whenever this
                // put succeeds.
                userData.put(FB_USER_DATA_SUBSCRIPTION_BUNDLE_ENABLED, FunNetworks.isSubscriptionBundleEnabled());

                // The country code goes into the request only when the override is enabled and a
                // non-empty code is known.
                if (CountryManager.isCountryCodeOverrideEnabled(activity)) {
                    if (!TextUtils.isEmpty(CountryManager.getCountryCode(activity))) {
                        userData.put(GridManager.USER_COUNTRY_CODE, CountryManager.getCountryCode(activity));
                    }
                }

                if (userData.length() > 0) {
                    postJSON.put(FB_USER_DATA, userData);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }


            // The token is sent as "FCM|" followed by the token. The whole object is left out when
            // no token is available, even though the opt-in flag was read.
            JSONObject pushNotificationSubscriptionStatus = new JSONObject();
            try {
                String token = PushHandler.getFirebasePushNotificationToken(activity);
                pushNotificationSubscriptionStatus.put("s", PushHandler.isUserOptedInPushNotifications(activity));
                pushNotificationSubscriptionStatus.put("t", "FCM|" + token);

                if (token != null) {
                    postJSON.put(GRID_PUSH_NOTIFICATION_STATE, pushNotificationSubscriptionStatus);
                }

            } catch (JSONException e) {
                Logger.error(TAG, "Error creating pushState JSON object", e);
            }
            
            
            // Serialised once, so every host attempt below sends the same body.
            String postBody = postJSON.toString();
            Logger.debug("==077==", "postBody = %s", postBody);
            
            // A TreeMap keeps header names sorted; only the JSON content type is set.
            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Content-Type", "application/json");

            // One editor collects nearly every change made by this download and is applied once,
            // at the end of storing.
            SharedPreferences.Editor e = settings.edit();
            long newsTs;
            // with the development backend configuration the news timestamp is zeroed
            if (!DebugUtils.useDevelBeConfiguration()) {
                newsTs = settings.getLong("newsTs", 0);
            } else {
                newsTs = 0;
            }

            // Reset before any host is tried, so setCustomPostJSON sees false during the whole
            // download and whenever no response arrives.
            gridSuccess = false;
            boolean isOnline = Util.isOnline(activity);
            JSONObject json = null;
            boolean gotException = false;
            Exception le = null;
            StringBuilder err = new StringBuilder();
            
            // UDIDs from before the download. They are captured now because a generatedUid in the
            // response changes them, and they go into the generated-id event as p1 and p2.
            Pair<String, String> oldIds = new Pair<String, String>(Util.getUDID(activity, false), Util.getUDID(activity, true));

            // Zero when no download has ever succeeded. Together with the stored version code it
            // marks a first run, and it is also passed into the grid URL.
            long lastGridDownload = settings.getLong("lastGridDownload", 0);
            // Starts as the stored base URL and is replaced by the host that answered. It is the
            // host handed to every replaceApps2Maybe call while storing.
            String useApps = FunNetworks.getBaseUrl(activity);
            hplList = FunNetworks.getHplList(activity);

            // Chooses hpl for this download: the development host alone, the locale default on a
            // first run, the stored list when the version code is unchanged, or the ROW list after
            // an update.
            if (FunNetworks.useDevelServer()) {
                hpl.clear();
                hpl.add("be.backend-dev.example");
                Logger.debug("Grid", "Dev backend enabled");
                String eventsUrl = "be.backend-dev.example/rest/data/1/events";
                // On the development server the events URL is fixed to the development events path
                // right away.
                FunNetworks.setEventsUrl(activity, eventsUrl);
            } else {
                int newVersionCode = FunNetworks.getVC(activity);
                // Both values are zero only before any successful download has stored them, so
                // this branch picks the CN or ROW list by locale.
                if (lastGridDownload == 0 && newVersionCode == 0) {
                    Logger.debug("Grid", "First run");
                    if (china) {
                        hpl.clear();
                        hpl = new ArrayList<String>(hplCN);
                    } else {
                        hpl.clear();
                        hpl = new ArrayList<String>(hplROW);
                    }
                } else if (vc == newVersionCode) {
                    // A stored list with a single entry naming the development host means the
                    // development server was used last time but is now off, so the locale default
                    // replaces that list.
                    hplList = FunNetworks.getHplList(activity);
                    if (!hplList.contains(",") && hplList.contains("be.backend-dev.example")) {
                        hpl.clear();
                        if (china) {
                            hpl = new ArrayList<String>(hplCN);
                            Logger.debug("Grid", "Dev BE turned off, using CN");
                        } else {
                            hpl = new ArrayList<String>(hplROW);
                            Logger.debug("Grid", "Dev BE turned off, using ROW");
                        }
                    } else {
                        // Otherwise the stored comma list is used as it is; for example, "A,B,C"
                        // gives hpl [A, B, C].
                        Logger.debug("Grid", "App not updated, old grid: %s", hplList);
                        hpl.clear();
                        String[] hosts = hplList.split(",");
                        Collections.addAll(hpl, hosts);
                    }
                } else {
                    // The version code differs from the stored one, so an updated app starts from
                    // the ROW list regardless of locale. The response's sDL list then rebuilds it.
                    hpl.clear();
                    hpl = new ArrayList<String>(hplROW);
                }
            }

            // every host in the list is tried twice, in order
            int attempt = 0;
            // Each failure increments attempt. With three hosts, attempts 0 to 5 map to host
            // indexes 0, 0, 1, 1, 2, 2, and the loop ends with json still null if all six fail.
            while (attempt < hpl.size() * 2) {
                Logger.debug("Grid", "hpl size: %s", hpl.size());
                // attempt / 2 is integer division; for example, attempt 5 gives host index 2.
                int hostIndex = (int) Math.floor(attempt / 2);
                String hostProvider = hpl.get(hostIndex);
                try {
                    String url = FunNetworks.getGridUrl(lastGridDownload, newsTs, hostProvider, activity, false, pid, refreshReason);
                    // Start, error and success events are logged only when Util.isOnline was true
                    // at the start of the download.
                    if (isOnline)
                        logPromoNewsBqEvent(activity, "data-download-start", null, hostProvider);
                    json = RESTClient.getJSONObject(url, postBody, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), err, false, headers, true);
                    // Reached only when the request returned without throwing. The answering host
                    // becomes the stored base URL, and the current version code is stored for the
                    // next download's host selection to compare against.
                    FunNetworks.setBaseUrl(activity, hostProvider);
                    useApps = hostProvider;
                    FunNetworks.setVC(activity, vc);
                    Logger.debug("Grid", "%s is selected", hostProvider);
                } catch (Exception ex1) {
                    // Each failed attempt is logged with the exception text plus a trimmed stack
                    // trace from getGridParseError. A JSONException is reported as a parse error,
                    // and anything else as a download error.
                    if (isOnline) {
                        String eid = ex1 instanceof JSONException ? "data-parse-error" : "data-download-error";
                        String msg = ex1.toString();
                        msg += getGridParseError(ex1);
                        logPromoNewsBqEvent(activity, eid, msg, hostProvider, true, true, true);
                    }
                    attempt++;
                    continue;
                }
                // Stops at the first host whose request completes.
                break;
            }

            try {
                // A null json means every attempt failed. Throwing here sends control to the catch
                // below, which reports to onGridErrorCallback, and nothing from the editor is
                // applied.
                if (json == null) {
                    throw new Exception("Grid could not be downloaded from GAE" + 
                            (gotException ? (": " + (le != null ? le.getMessage() : "")) : ""));
                }
                
                // gts is stored both in prefs and in the static cache, so later events use the new
                // value immediately.
                if (json.has(PREFS_JSON_GTS)) {
                    long gts = json.getLong(PREFS_JSON_GTS);
                    e.putLong(PREFS_JSON_GTS, gts);
                    setGts(gts);
                }
                
                if (isOnline) {
                    logPromoNewsBqEvent(activity, "data-download-ok", null, FunNetworks.getBaseUrl(activity), false, true, false);
                }
                
                // From here on the response counts as received even if storing it throws, which
                // matters for setCustomPostJSON.
                gridSuccess = true;
                
                // The four loops apply the key lists declared at the top of the class, following
                // the rules described there.
                for (String param : gridPutStringParams) {
                    putString(e, useApps, json, param, activity);
                }
                
                for (String param : gridPutStringParamsApps) {
                    putString(e, useApps, json, param, true, activity);
                }

                // put data with contains and remove if not contains
                for (String param : gridPutStringContainsRemoveParams) {
                    putStringContainsRemove(settings, e, useApps, json, param, activity);
                }
                
                for (String param : gridPutStringContainsRemoveParamsApps2) {
                    putStringContainsRemove(settings, e, useApps, json, param, true, activity);
                }
                
                // Read as updateUrl but stored under updateUrl plus the version code, for example
                // updateUrl42 for version 42. So getUpdateUrl only sees a URL that was delivered
                // to the same build.
                putStringContainsRemove(settings, e, useApps, json, "updateUrl", "updateUrl" + Util.getVersionCode(activity), true, activity);
                
                // sDL carries the host list and service URLs. The host-list part is skipped on the
                // development server so its single host stays in place; the events, app base and
                // messenger base URLs are set either way.
                if (json.has("sDL")) {
                    if (!FunNetworks.useDevelServer()) {
                        try {
                            Logger.debug("Grid", "Generating new hpl list");
                            SDLjson = json.getJSONObject("sDL");
                            JSONArray USjson = new JSONArray();
                            try {
                                // bUs may be an array or a single string. getJSONArray fails on a
                                // string, and the catch then wraps the string into a one-element
                                // array.
                                USjson = SDLjson.getJSONArray("bUs");
                            } catch (JSONException js) {
                                USjson.put(SDLjson.getString("bUs"));
                            }

                            // An empty bUs leaves hpl as it was selected before the request.
                            // Otherwise the new list is the bUs entries in order, followed by any
                            // default host not already present; for example, bUs [X, Y] with ROW
                            // [R0, R1] gives [X, Y, R0, R1].
                            if (USjson.length() != 0) {
                                hpl.clear();
                                hplList = "";

                                for (int i = 0; i < USjson.length(); i++) {
                                    hpl.add(i, String.valueOf(USjson.get(i)));
                                }
                                if (china) {
                                    for (int i = 0; i < hplCN.size(); i++) {
                                        if (!hpl.contains(hplCN.get(i))) {
                                            hpl.add(hplCN.get(i));
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < hplROW.size(); i++) {
                                        if (!hpl.contains(hplROW.get(i))) {
                                            hpl.add(hplROW.get(i));
                                        }
                                    }
                                }

                            }
                        } catch (JSONException js) {
                            // Any JSON error while reading sDL falls back to the ROW list,
                            // regardless of locale.
                            log("hpl list error");
                            hpl.clear();
                            hpl = new ArrayList<String>(hplROW);
                            js.printStackTrace();
                        }
                    }

                    try {
                        // When the block above ran, SDLjson already holds this response's sDL.
                        // When that block was skipped and an earlier download had set SDLjson, the
                        // earlier object is used, because only null triggers a fresh read.
                        if (SDLjson == null) {
                            SDLjson = json.getJSONObject("sDL");
                        }
                        String eventsUrl;
                        // An eUs array yields its first element, and an eUs string yields the
                        // string itself. When eUs is absent, the events URL is built from the
                        // development host, or from the stored base URL plus the standard events
                        // path.
                        if (SDLjson.has("eUs")) {
                            try {
                                JSONArray eUJson = SDLjson.getJSONArray("eUs");

                                eventsUrl = String.valueOf(eUJson.get(0));
                            } catch (JSONException js) {
                                eventsUrl = SDLjson.getString("eUs");
                            }
                        } else {
                            if (FunNetworks.useDevelServer()) {
                                eventsUrl = "be.backend-dev.example/rest/data/1/events";
                            } else {
                                eventsUrl = FunNetworks.getBaseUrl(activity) + ("/rest/data/1/events");
                            }
                        }
                        FunNetworks.setEventsUrl(activity, eventsUrl);
                    } catch (JSONException js) {
                        // A JSON failure still sets an events URL, built from the stored base URL
                        // and the standard path.
                        log("events url override error");
                        String eventsUrl = FunNetworks.getBaseUrl(activity) + ("/rest/data/1/events");
                        FunNetworks.setEventsUrl(activity, eventsUrl);
                        js.printStackTrace();
                    }
                    try {
                        if (SDLjson == null) {
                            SDLjson = json.getJSONObject("sDL");
                        }
                        String abuStr;
                        // aBUs follows the same array-or-string rule as eUs. Without it, the app
                        // base URL becomes the stored base URL, which was set to the answering
                        // host above.
                        if (SDLjson.has("aBUs")) {
                            try {
                                JSONArray abuJson = SDLjson.getJSONArray("aBUs");

                                abuStr = String.valueOf(abuJson.get(0));
                            } catch (JSONException js) {
                                abuStr = SDLjson.getString("aBUs");
                            }
                        } else {
                            abuStr = FunNetworks.getBaseUrl(activity);
                        }
                        FunNetworks.setAppBaseUrl(activity, abuStr);
                    } catch (JSONException js) {
                        log("appbase url override error");
                        String abuStr = FunNetworks.getBaseUrl(activity);
                        FunNetworks.setAppBaseUrl(activity, abuStr);
                        js.printStackTrace();
                    }
                    try {
                        if (SDLjson == null) {
                            SDLjson = json.getJSONObject("sDL");
                        }

                        String mbuStr;
                        // The messenger base URL uses the same rule: the first array element, a
                        // plain string, or the stored base URL when the key is absent or on an
                        // error.
                        if (SDLjson.has("mBUs")) {
                            try {
                                JSONArray mbuJson = SDLjson.getJSONArray("mBUs");

                                mbuStr = String.valueOf(mbuJson.get(0));
                            } catch (JSONException js) {
                                mbuStr = SDLjson.getString("mBUs");
                            }
                        } else {
                            mbuStr = FunNetworks.getBaseUrl(activity);
                        }
                        FunNetworks.setMessengerBaseUrl(activity, mbuStr);
                    } catch (JSONException js) {
                        log("messengerbus url override error");
                        String mbuStr = FunNetworks.getBaseUrl(activity);
                        FunNetworks.setMessengerBaseUrl(activity, mbuStr);
                        js.printStackTrace();
                    }

                } else {
                    // Without sDL the list returns to the locale default, dropping any extra hosts
                    // a stored list contained.
                    if (china) {
                        hpl = new ArrayList<String>(hplCN);
                    } else {
                        hpl = new ArrayList<String>(hplROW);
                    }
                }

                // Joins hpl with commas, so [X, Y, R0] becomes "X,Y,R0", and persists it together
                // with the version code. The next download splits it back in its unchanged-version
                // branch.
                hplList = "";
                for (int i = 0; i < hpl.size(); i++) {
                    if (i == 0) {
                        hplList = hplList + hpl.get(i);
                    } else {
                        hplList = hplList + "," + hpl.get(i);
                    }
                }

                Logger.debug("Grid", "New hpl list: %s", hplList);
                FunNetworks.setHplList(activity, hplList);
                FunNetworks.setVC(activity, vc);

                // save dI
                String displayObstructionsInfoConfigJson = null;

                // dI is optional. When it exists, dNs is mirrored into prefs; when dI itself is
                // missing, the stored dNs is left untouched.
                if (json.has(JSON_DEVICE_INFO)) {
                    JSONObject deviceInfoJson = json.getJSONObject(JSON_DEVICE_INFO);
                    if (deviceInfoJson.has(JSON_DISPLAY_OBSTRUCTIONS_INFO)) {
                        displayObstructionsInfoConfigJson = deviceInfoJson.getString(JSON_DISPLAY_OBSTRUCTIONS_INFO);
                    }

                    if (deviceInfoJson.has(JSON_DISABLE_NOTIFICATIONS)) {
                        String disabledNotificationsLevel = deviceInfoJson.getString(JSON_DISABLE_NOTIFICATIONS);
                        e.putString(JSON_DISABLE_NOTIFICATIONS, disabledNotificationsLevel);
                    } else {
                        e.remove(JSON_DISABLE_NOTIFICATIONS);
                    }
                }

                {
                    // The obstruction config is mirrored into prefs. The helper is notified on
                    // every successful download, with null when dI or dOI was missing.
                    if (displayObstructionsInfoConfigJson != null) {
                        e.putString("displayObstructionsInfoConfigJson", displayObstructionsInfoConfigJson);
                    } else {
                        if (settings.contains("displayObstructionsInfoConfigJson")) {
                            e.remove("displayObstructionsInfoConfigJson");
                        }
                    }

                    DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(activity, displayObstructionsInfoConfigJson);
                }

                // User Acquisition Configuration
                if (json.has("uAC")) {
                    // The uAC object is passed to UserAcquisitionConfiguration along with the
                    // application context.
                    UserAcquisitionConfiguration.onReceiveNewGrid(json.getJSONObject("uAC"), activity.getApplicationContext());
                }

                if (json.has("uH")) {
                    e.putString(GridManager.UDID_HASH, json.getString(GridManager.UDID_HASH));
                } else {
                    e.remove(GridManager.UDID_HASH);
                }

                //consent management
                if(json.has("pC")) {
                    // Inside pC, sCCO is stored when given and defaults to true when missing; a
                    // missing pC also stores true. iGC is forwarded to ConsentGrid before
                    // ConsentTool is notified. The privacy policy URL is written when present and
                    // is not removed here.
                    JSONObject pCjson = json.getJSONObject("pC");

                    if(pCjson.has(GridManager.COUNTRY_CODE_OVERRIDE)) {
                        e.putBoolean(GridManager.COUNTRY_CODE_OVERRIDE, pCjson.getBoolean(GridManager.COUNTRY_CODE_OVERRIDE));
                    } else {
                        e.putBoolean(GridManager.COUNTRY_CODE_OVERRIDE, true);
                    }

                    if (pCjson.has("iGC")) {
                        ConsentGrid.onReceiveNewGrid(pCjson.getJSONObject("iGC"), activity.getApplicationContext());
                        ConsentTool.getInstance(activity.getApplicationContext()).onReceiveNewGrid();
                    }

                    if(pCjson.has(GridManager.PRIVACY_POLICY_URL)) {
                        e.putString(GridManager.PRIVACY_POLICY_URL,pCjson.getString(GridManager.PRIVACY_POLICY_URL));
                    }
                }
                else {
                    e.putBoolean(GridManager.COUNTRY_CODE_OVERRIDE, true);
                }

                // The country code from uD is written when present and kept otherwise.
                if (json.has(FB_USER_DATA)) {
                    JSONObject uDjson = json.getJSONObject(FB_USER_DATA);

                    if(uDjson.has(GridManager.USER_COUNTRY_CODE)) {
                        e.putString(GridManager.USER_COUNTRY_CODE, uDjson.getString(GridManager.USER_COUNTRY_CODE));
                    }

                }
                

                
                // nextGridTs is kept only when it is a number more than one hour (3,600,000 ms)
                // ahead of now. A value only 30 minutes ahead, a non-numeric string or a missing
                // key all remove any stored value.
                if (json.has("nextGridTs")) {
                    try {
                        long nextGridTsLong = Long.parseLong(json.getString("nextGridTs"));
                        if (nextGridTsLong > System.currentTimeMillis() + 3600000L) {
                            e.putString("nextGridTs", "" + nextGridTsLong);
                        } else {
                            if (settings.contains("nextGridTs")) {
                                e.remove("nextGridTs");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        
                        if (settings.contains("nextGridTs")) {
                            e.remove("nextGridTs");
                        }
                    }
                } else {
                    if (settings.contains("nextGridTs")) {
                        e.remove("nextGridTs");
                    }
                }
                
                // Kept only in memory; a value that isn't an object, or a missing key, resets it
                // to null.
                if (json.has("updateBanner")) {
                    try {
                        updateBanner = json.getJSONObject("updateBanner").toString();
                    } catch (Exception ex) {
                        updateBanner = null;
                    }
                } else {
                    updateBanner = null;
                }
                
                // An interstitialTimeout object takes priority. When it is missing or not an
                // object, the ad block below may fill the field from
                // adDelayFirstInterstitialCallSec, so this step has to come before that block.
                if (json.has("interstitialTimeout")) {
                    try {
                        interstitialTimeout = json.getJSONObject("interstitialTimeout").toString();
                    } catch (Exception ex) {
                        interstitialTimeout = null;
                    }
                } else {
                    interstitialTimeout = null;
                }
                
                // The three update fields are stored only as a complete set; if any one of them is
                // missing, all stored ones are removed.
                if (json.has("updateTitle") && json.has("updateAction") && json.has("updateIcon")) {
                    e.putString("updateTitle", json.getString("updateTitle"));
                    e.putString("updateAction", json.getString("updateAction"));
                    e.putString("updateIcon", json.getString("updateIcon"));
                } else {
                    if (settings.contains("updateTitle")) {
                        e.remove("updateTitle");
                    }
                    if (settings.contains("updateAction")) {
                        e.remove("updateAction");
                    }
                    if (settings.contains("updateIcon")) {
                        e.remove("updateIcon");
                    }
                }
                
                // Saves the previous experiment id before the ga block below may overwrite or
                // remove experimentId.
                e.putString("oldExperimentId", settings.getString("experimentId", ""));
                if (json.has("ga")) {
                    JSONObject gaJson = json.getJSONObject("ga");
                    putStringContainsRemove(settings, e, useApps, gaJson, "sampled", activity);
                    putStringContainsRemove(settings, e, useApps, gaJson, "trackAll", activity);
                    putStringContainsRemove(settings, e, useApps, gaJson, "experimentId", activity);
                    putStringContainsRemove(settings, e, useApps, gaJson, "splitIndex", activity);
                    putStringContainsRemove(settings, e, useApps, gaJson, GridManager.JSON_GA_sRGA, activity);
                } else {
                    if (settings.contains("sampled")) {
                        e.remove("sampled");
                    }
                    if (settings.contains("trackAll")) {
                        e.remove("trackAll");
                    }
                    if (settings.contains("experimentId")) {
                        e.remove("experimentId");
                    }
                    if (settings.contains("splitIndex")) {
                        e.remove("splitIndex");
                    }
                    if (settings.contains(GridManager.JSON_GA_sRGA)) {
                        e.remove(GridManager.JSON_GA_sRGA);
                    }
                }

                // The whole ad object is kept as text, both in prefs and in the static cache.
                // o7Interstitials is normalised to an array whether it arrived as an array or as
                // an object.
                if (json.has("ad")) {
                    JSONObject adjson = json.getJSONObject("ad");

                    adJsonString = adjson.toString();
                    if (adJsonString != null) {
                        e.putString("adJsonString", adJsonString);
                    }
                    
                    if (adjson.has("o7Interstitials")) {
                        e.putString("o7Interstitials", RESTClient.JSONArrayOrJSONObjectToJSONArray(adjson, "o7Interstitials").toString());
                    } else {
                        if (settings.contains("o7Interstitials")) {
                            e.remove("o7Interstitials");
                        }
                    }
                    
                    // Used only when no interstitialTimeout object was found above. An integer
                    // number of seconds becomes its decimal text; for example, 30 gives "30".
                    if (interstitialTimeout == null && adjson.has("adDelayFirstInterstitialCallSec")) {
                        try {
                            interstitialTimeout = "" + adjson.getInt("adDelayFirstInterstitialCallSec");
                        } catch (Exception ex) {
                            interstitialTimeout = null;
                        }
                    }

                    // Kept only in memory and reset to null when missing or not an object. When
                    // the ad object is absent, this field keeps its previous value.
                    if (adjson.has("rewardedClipsCaps")) {
                        try {
                            rewardedClipsCaps = adjson.getJSONObject("rewardedClipsCaps").toString();
                        } catch (Exception ex) {
                            rewardedClipsCaps = null;
                        }
                    } else {
                        rewardedClipsCaps = null;
                    }
                } else {
                    if (settings.contains("o7Interstitials")) {
                        e.remove("o7Interstitials");
                    }
                    if (settings.contains("adJsonString")) {
                        e.remove("adJsonString");
                    }
                }
                
                // News keys are mirrored, all with host rewriting except appId. The news timestamp
                // is required: getLong throws when it is missing, which aborts the rest of storing
                // and leaves every editor change unapplied.
                if (json.has("news")) {
                    JSONObject newsJson = json.getJSONObject("news");
                    Logger.warning(TAG, "Got news JSON: %s", newsJson);
                    
                    putStringContainsRemove(settings, e, useApps, newsJson, "fullScreenNewsHtmlUrl", true, activity);
                    putStringContainsRemove(settings, e, useApps, newsJson, "newsId", true, activity);
                    putStringContainsRemove(settings, e, useApps, newsJson, "closeUrl", true, activity);
                    putStringContainsRemove(settings, e, useApps, newsJson, "appId", activity);
                    putStringContainsRemove(settings, e, useApps, newsJson, "url", true, activity);
                    putStringContainsRemove(settings, e, useApps, newsJson, "videoUrl", true, activity);
                    putStringContainsRemove(settings, e, useApps, newsJson, "impUrl", true, activity);
                    
                    // requiredConnectivity defaults to "none" when it is missing.
                    try {
                        e.putString("requiredConnectivity", newsJson.getString("requiredConnectivity"));
                    } catch (Exception ex) {
                        e.putString("requiredConnectivity", "none");
                    }
                    
                    e.putLong("timestamp", newsJson.getLong("timestamp"));
                    // Every downloaded news item starts as not shown, and the download time is
                    // recorded with it.
                    e.putBoolean("shown", false);
                    e.putLong("newsDownloaded", System.currentTimeMillis());
                } else {
                    Logger.warning(TAG, "Did not get news JSON!");
                }
                
                // gridPage is removed on every successful download.
                if (settings.contains("gridPage")) {
                    e.remove("gridPage");
                }
                // Keeps only the id of each eAs entry; entries that aren't objects or lack an id
                // are skipped. For example, [{id:a}, {x:1}, {id:b}] is stored as ["a","b"].
                if (json.has("eAs")) {
                    JSONArray eAs = new JSONArray();
                    JSONArray eAsjson = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "eAs");

                    for (int i = 0; i < eAsjson.length(); i++) {
                        try {
                            JSONObject eAsobj = eAsjson.getJSONObject(i);
                            String id = eAsobj.getString("id");
                            eAs.put(id);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    e.putString("eAs", eAs.toString());
                } else {
                    if (settings.contains("eAs")) {
                        e.remove("eAs");
                    }
                }
                
                // nUB fields are stored under the privacyUpdate names that isPrivacyUpdate and the
                // update getters read. Without nUB, all three are removed.
                if (json.has("nUB")) {
                    JSONObject nUB = json.getJSONObject("nUB");
                    putStringContainsRemove(settings, e, useApps, nUB, "id", "privacyUpdateVersion", true, activity);
                    putStringContainsRemove(settings, e, useApps, nUB, "t", "privacyUpdateTitle", true, activity);
                    putStringContainsRemove(settings, e, useApps, nUB, "u", "privacyUpdateUrl", true, activity);
                } else {
                    if (settings.contains("privacyUpdateVersion")) {
                        e.remove("privacyUpdateVersion");
                    }
                    if (settings.contains("privacyUpdateTitle")) {
                        e.remove("privacyUpdateTitle");
                    }
                    if (settings.contains("privacyUpdateUrl")) {
                        e.remove("privacyUpdateUrl");
                    }
                }

                // New pad post-grid
                if (json.has("grid")) {
                    // Inside grid, fullScreenNewsHtmlUrl is stored as gridHtmlUrl. The timestamp
                    // is required, so a grid object without one aborts storing, just like a news
                    // object without one.
                    JSONObject gridJson = json.getJSONObject("grid");
                    Logger.warning(TAG, "Got new grid JSON: %s", gridJson);
                    putStringContainsRemove(settings, e, useApps, gridJson, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true, activity);

                    if (gridJson.has("buttons")) {
                        JSONArray buttons = RESTClient.JSONArrayOrJSONObjectToJSONArray(gridJson, "buttons");
                        e.putString("buttons", buttons.toString());

                        for (int i = 0; i < buttons.length(); i++) {
                            // Each button entry is treated as an image URL. A "60.png" part is
                            // replaced by the size from the grid_button_size resource, the host is
                            // rewritten, and the result is queued for download after storing.
                            imgsToDownload.add(FunNetworks.replaceApps2Maybe(buttons.getString(i).replace("60.png", activity.getString(R.string.grid_button_size) + ".png"), useApps, activity));
                        }
                    } else {
                        if (settings.contains("buttons")) {
                            e.remove("buttons");
                        }
                    }
                    
                    e.putLong("gridTs", gridJson.getLong("timestamp"));
                    // closeAfterClick defaults to true when it is missing.
                    e.putBoolean("gridCloseAfterClick", gridJson.optBoolean("closeAfterClick", true));
                    
                    // bP is read by getABTestingConfiguration, which falls back to "NORMAL" once
                    // bP is removed.
                    if (gridJson.has("bP")) {
                        e.putString("bP", gridJson.getString("bP"));
                    } else {
                        if (settings.contains("bP")) {
                            e.remove("bP");
                        }
                    }
                    
                } else {
                    Logger.warning(TAG, "Did not get new grid JSON!");
                    if (settings.contains("buttons")) {
                        e.remove("buttons");
                    }
                }
                
                // Provider lists are normalised to arrays and stored. Unlike most keys, they are
                // not removed when missing, so the last received list stays in use.
                if (json.has("adProviderPriority")) {
                    JSONArray anAdProviderPrioritywFilteredProviders = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "adProviderPriority");

                    String adProviderPriority = anAdProviderPrioritywFilteredProviders.toString();
                    e.putString("adProviderPriority", adProviderPriority);
                }
                
                if (json.has("videoAdProviders")) {
                    JSONArray aVideoAdProvidersFilteredProviders = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "videoAdProviders");
                    String videoAdProviders = aVideoAdProvidersFilteredProviders.toString();
                    e.putString("videoAdProviders", videoAdProviders);
                }
                
                if (json.has(JSON_USE_APP_CIRCLE)) {
                    e.putBoolean(JSON_USE_APP_CIRCLE, json.getBoolean(JSON_USE_APP_CIRCLE));
                } else {
                    if (settings.contains(JSON_USE_APP_CIRCLE)) {
                        e.remove(JSON_USE_APP_CIRCLE);
                    }
                }
                
                // The stored hash is Util.SHA1 of the array text followed by the UDID, and
                // isGridIntegrityOK recomputes it, so the array and its hash must be written
                // together. When the key is absent only the array is removed, and the cached field
                // keeps its value.
                if (json.has("iapuPacks")) {
                    String str = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "iapuPacks").toString();
                    String hash = Util.SHA1(str + Util.getUDID(activity, false));
                    
                    iapuPacksJsonString = str;
                    e.putString(GridManager.IAPU_PACKS, str);
                    e.putString("iapuPacksH", hash);
                } else {
                    if (settings.contains(GridManager.IAPU_PACKS)) {
                        e.remove(GridManager.IAPU_PACKS);
                    }
                }
                
                //save songs
                if (json.has(JSON_SONGS_STORES)) {
                    // Song stores are written when present and left as they are otherwise;
                    // failures are only printed.
                    try {
                        JSONArray songStores = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, JSON_SONGS_STORES);
                        e.putString(JSON_SONGS_STORES, songStores.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //save addOns
                if (json.has("storeInventory")) {
                    // dlBaseUrl and addOnNumberLimit are required. A missing one throws into this
                    // block's own catch, which skips the remaining inventory keys while the rest
                    // of the response is still stored.
                    try {
                        JSONObject storeInventory = json.getJSONObject("storeInventory");

                        String dlBaseUrl = storeInventory.getString("dlBaseUrl");
                        e.putString(GridManager.JSON_ADDON_DLBASEURL, dlBaseUrl);

                        e.putInt(GridManager.JSON_ADDON_LIMIT, storeInventory.getInt("addOnNumberLimit"));

                        if (storeInventory.has("withdrawnAddOnIds")) {
                            JSONArray withdrawnAddOns = RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "withdrawnAddOnIds");
                            e.putString(GridManager.JSON_ADDON_WITHDRAWN_LIST, withdrawnAddOns.toString());
                        }

                        if (storeInventory.has("additionalBackgrounds")) {
                            JSONArray additionalBackgrounds = RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "additionalBackgrounds");
                            e.putString(GridManager.JSON_ADDON_ADDITIONAL_BACKGROUNDS, additionalBackgrounds.toString());
                        }

                        if (storeInventory.has(GridManager.JSON_BALANCE_AND_STOCK)) {
                            JSONObject balanceAndStock = storeInventory.getJSONObject(GridManager.JSON_BALANCE_AND_STOCK);
                            e.putString(GridManager.JSON_BALANCE_AND_STOCK, balanceAndStock.toString());
                        }

                        if (storeInventory.has("categories")) {
                            JSONArray categories = RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "categories");
                            e.putString(GridManager.JSON_ADDON_CATEGORY_LIST, categories.toString());
                        }

                        // Add-ons go to data files rather than the editor, with the same
                        // text-plus-UDID hash as iapuPacks.
                        if (storeInventory.has("addOns")) {
                            String str = RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "addOns").toString();
                            String hash = Util.SHA1(str + Util.getUDID(activity, false));
                            
                            Util.storeData(activity, GridManager.JSON_ADDON_LIST, str);
                            Util.storeData(activity, GridManager.JSON_ADDON_LIST + "H", hash);
                        }

                        if (storeInventory.has("showCategories")) {
                            e.putBoolean(GridManager.JSON_ADDON_SHOW_CATEGORIES, storeInventory.getBoolean("showCategories"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                // Updates both the static cache and prefs; when the key is absent, only the prefs
                // entry is removed.
                if (json.has("cIsCs")) {
                    JSONArray cdnItemsConfiguration = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "cIsCs");
                    cdnItemsConfigurationJsonString = cdnItemsConfiguration.toString();
                    e.putString("cdnItemsConfigurationJsonString", cdnItemsConfiguration.toString());
                } else {
                    if (settings.contains("cdnItemsConfigurationJsonString")) {
                        e.remove("cdnItemsConfigurationJsonString");
                    }
                }
                
                // ext is kept whole as text, and its individual keys are mirrored below. Without
                // ext only the stored whole text is removed, and the individual keys keep their
                // values.
                if (json.has("ext")) {
                    JSONObject ext = json.getJSONObject("ext");
                    extJsonString = ext.toString();
                    if (extJsonString != null) {
                        e.putString("extJsonString", extJsonString);
                    }
                    
                    putStringContainsRemove(settings, e, useApps, ext, "infoBuyUrl", true, activity);
                    putStringContainsRemove(settings, e, useApps, ext, "eFN", true, activity);
                    putStringContainsRemove(settings, e, useApps, ext, "sFN", true, activity);
                    putStringContainsRemove(settings, e, useApps, ext, "iFN", true, activity);
                    putStringContainsRemove(settings, e, useApps, ext, "dFN", true, activity);
                    putStringContainsRemove(settings, e, useApps, ext, "aFN", true, activity);
                    putStringContainsRemove(settings, e, useApps, ext, "cFN", true, activity);
                    putStringContainsRemove(settings, e, useApps, ext, "yFN", true, activity);
                    
                    if (ext.has(GridManager.JSON_PROMO_VIDEOS)) {
                        e.putString(GridManager.JSON_PROMO_VIDEOS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.JSON_PROMO_VIDEOS).toString());
                    } else {
                        if (settings.contains(GridManager.JSON_PROMO_VIDEOS)) {
                            e.remove(GridManager.JSON_PROMO_VIDEOS);
                        }
                    }

                    if (ext.has(GridManager.EXTERNAL_GAMES)) {
                        e.putString(GridManager.EXTERNAL_GAMES, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.EXTERNAL_GAMES).toString());
                    } else {
                        if (settings.contains(GridManager.EXTERNAL_GAMES)) {
                            e.remove(GridManager.EXTERNAL_GAMES);
                        }
                    }

                    if (ext.has(GridManager.PUZZLES_PACKS)) {
                        e.putString(GridManager.PUZZLES_PACKS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.PUZZLES_PACKS).toString());
                    } else {
                        if (settings.contains(GridManager.PUZZLES_PACKS)) {
                            e.remove(GridManager.PUZZLES_PACKS);
                        }
                    }

                    if (ext.has(GridManager.PUZZLES_BUNDLE_PACKS)) {
                        e.putString(GridManager.PUZZLES_BUNDLE_PACKS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.PUZZLES_BUNDLE_PACKS).toString());
                    } else {
                        if (settings.contains(GridManager.PUZZLES_BUNDLE_PACKS)) {
                            e.remove(GridManager.PUZZLES_BUNDLE_PACKS);
                        }
                    }
                    
                    if (ext.has(GridManager.CLIMBER_PRICES)) {
                        e.putString(GridManager.CLIMBER_PRICES, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.CLIMBER_PRICES).toString());
                    } else {
                        if (settings.contains(GridManager.CLIMBER_PRICES)) {
                            e.remove(GridManager.CLIMBER_PRICES);
                        }
                    }
                    
                    if (ext.has(GridManager.GROOVERACER_PACKS_ON_SALE)) {
                        e.putString(GridManager.GROOVERACER_PACKS_ON_SALE, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.GROOVERACER_PACKS_ON_SALE).toString());
                    } else {
                        if (settings.contains(GridManager.GROOVERACER_PACKS_ON_SALE)) {
                            e.remove(GridManager.GROOVERACER_PACKS_ON_SALE);
                        }
                    }
                    
                    if (ext.has(GridManager.GROOVERACER_BUNDLE)) {
                        e.putString(GridManager.GROOVERACER_BUNDLE, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.GROOVERACER_BUNDLE).toString());
                    } else {
                        if (settings.contains(GridManager.GROOVERACER_BUNDLE)) {
                            e.remove(GridManager.GROOVERACER_BUNDLE);
                        }
                    }

                    if(ext.has(GridManager.SWAMPATTACK_SPECIAL_OFFERS)) {
                        e.putString(GridManager.SWAMPATTACK_SPECIAL_OFFERS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.SWAMPATTACK_SPECIAL_OFFERS).toString());
                    } else {
                        if(settings.contains(GridManager.SWAMPATTACK_SPECIAL_OFFERS)) {
                            e.remove(GridManager.SWAMPATTACK_SPECIAL_OFFERS);
                        }
                    }

                    // These string values are stored without host rewriting, unlike the keys just
                    // above.
                    putStringContainsRemove(settings, e, useApps, ext, GridManager.SWAMPATTACK_MAX_REWARDED_ADS, false, activity);
                    putStringContainsRemove(settings, e, useApps, ext, GridManager.SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC, false, activity);
                    putStringContainsRemove(settings, e, useApps, ext, GridManager.SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY, false, activity);
                    putStringContainsRemove(settings, e, useApps, ext, GridManager.SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER, false, activity);
                    putStringContainsRemove(settings, e, useApps, ext, GridManager.SWAMPATTACK_DOWNLOAD_CONTENT_INDEX, false, activity);
                    putStringContainsRemove(settings, e, useApps, ext, GridManager.SWAMPATTACK_ABTESTGROUP, false, activity);

                    // Boolean flags. getBoolean also accepts the strings "true" and "false"; any
                    // other value throws and aborts storing.
                    if(ext.has(GridManager.SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
                        e.putBoolean(GridManager.SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE,ext.getBoolean(GridManager.SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE));
                    } else {
                        if(settings.contains(GridManager.SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
                            e.remove(GridManager.SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE);
                        }
                    }

                    if(ext.has(GridManager.SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
                        e.putBoolean(GridManager.SWAMPATTACK_CDN_DOWNLOAD_ALL,ext.getBoolean(GridManager.SWAMPATTACK_CDN_DOWNLOAD_ALL));
                    } else {
                        if(settings.contains(GridManager.SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
                            e.remove(GridManager.SWAMPATTACK_CDN_DOWNLOAD_ALL);
                        }
                    }

                    if(ext.has(GridManager.SWAMPATTACK_UPSELL)) {
                        e.putBoolean(GridManager.SWAMPATTACK_UPSELL,ext.getBoolean(GridManager.SWAMPATTACK_UPSELL));
                    } else {
                        if(settings.contains(GridManager.SWAMPATTACK_UPSELL)) {
                            e.remove(GridManager.SWAMPATTACK_UPSELL);
                        }
                    }

                    if(ext.has(GridManager.SWAMPATTACK_IAPENABLED)) {
                        e.putBoolean(GridManager.SWAMPATTACK_IAPENABLED,ext.getBoolean(GridManager.SWAMPATTACK_IAPENABLED));
                    } else {
                        if(settings.contains(GridManager.SWAMPATTACK_IAPENABLED)) {
                            e.remove(GridManager.SWAMPATTACK_IAPENABLED);
                        }
                    }

                    if(ext.has(GridManager.JIGTY_URL)) {
                        // Stored as array text even when the value arrived as a single object.
                        e.putString(GridManager.JIGTY_URL, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GridManager.JIGTY_URL).toString());
                    } else {
                        if (settings.contains(GridManager.JIGTY_URL)) {
                            e.remove(GridManager.JIGTY_URL);
                        }
                    }
                    
                    putStringContainsRemove(settings, e, useApps, ext, PUZZLES_DOWNLOAD_BASE_URL, true, activity);

                    // fHC and lRR fields are stored under prefixed names, for example fHC.t as
                    // fHC-t. A missing parent object removes all five prefixed keys.
                    if (ext.has("fHC")) {
                        try {
                            JSONObject fHC = ext.getJSONObject("fHC");
                            putStringContainsRemove(settings, e, useApps, fHC, "t", "fHC-t", true, activity);
                            putStringContainsRemove(settings, e, useApps, fHC, "nCT", "fHC-nCT", true, activity);
                            putStringContainsRemove(settings, e, useApps, fHC, "mS", "fHC-mS", true, activity);
                            putStringContainsRemove(settings, e, useApps, fHC, "d", "fHC-d", true, activity);
                            putStringContainsRemove(settings, e, useApps, fHC, "tS", "fHC-tS", true, activity);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        if (settings.contains("fHC-t")) {
                            e.remove("fHC-t");
                        }
                        if (settings.contains("fHC-nCT")) {
                            e.remove("fHC-nCT");
                        }
                        if (settings.contains("fHC-mS")) {
                            e.remove("fHC-mS");
                        }
                        if (settings.contains("fHC-d")) {
                            e.remove("fHC-d");
                        }
                        if (settings.contains("fHC-tS")) {
                            e.remove("fHC-tS");
                        }
                    }
                    
                    if (ext.has("lRR")) {
                        try {
                            JSONObject lRR = ext.getJSONObject("lRR");
                            putStringContainsRemove(settings, e, useApps, lRR, "i", "lRR-i", true, activity);
                            putStringContainsRemove(settings, e, useApps, lRR, "u", "lRR-u", true, activity);
                            putStringContainsRemove(settings, e, useApps, lRR, "c", "lRR-c", true, activity);
                            putStringContainsRemove(settings, e, useApps, lRR, "r", "lRR-r", true, activity);
                            putStringContainsRemove(settings, e, useApps, lRR, "d", "lRR-d", true, activity);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        if (settings.contains("lRR-i")) {
                            e.remove("lRR-i");
                        }
                        if (settings.contains("lRR-u")) {
                            e.remove("lRR-u");
                        }
                        if (settings.contains("lRR-c")) {
                            e.remove("lRR-c");
                        }
                        if (settings.contains("lRR-r")) {
                            e.remove("lRR-r");
                        }
                        if (settings.contains("lRR-d")) {
                            e.remove("lRR-d");
                        }
                    }

                    // rB9L and nPF are stored as raw strings, and their readers compare them with
                    // the literal "true".
                    if (ext.has("rB9L")) {
                        e.putString("rB9L", ext.getString("rB9L"));
                    } else {
                        if (settings.contains("rB9L")) {
                            e.remove("rB9L");
                        }
                    }
                    
                    if (ext.has("nPF")) {
                    	e.putString("nPF", ext.getString("nPF"));
                    } else {
                    	if (settings.contains("nPF")) {
                            e.remove("nPF");
                        }
                    }

                    // Written when present but not removed when absent.
                    if(ext.has(CANCEL_SUBSCRIPTION_KEY)) {
                        e.putString(CANCEL_SUBSCRIPTION_KEY,ext.getString(CANCEL_SUBSCRIPTION_KEY));
                    }
                    // When ext exists but lacks this flag, the key is removed, so
                    // shouldShowAdLabel falls back to true.
                    if (ext.has(NATIVE_AD_LABEL)) {
                        e.putBoolean(NATIVE_AD_LABEL, ext.getBoolean(NATIVE_AD_LABEL));
                    } else {
                        e.remove(NATIVE_AD_LABEL);
                    }
                } else {
                    if (settings.contains("extJsonString")) {
                        e.remove("extJsonString");
                    }
                }
                
                if (json.has(GridManager.REWARD_TARGET_GAMES)) {
                    e.putString(GridManager.REWARD_TARGET_GAMES, RESTClient.JSONArrayOrJSONObjectToJSONArray(json, GridManager.REWARD_TARGET_GAMES).toString());
                } else {
                    if (settings.contains(GridManager.REWARD_TARGET_GAMES)) {
                        e.remove(GridManager.REWARD_TARGET_GAMES);
                    }
                }
                
                if (json.has(GridManager.SHARING_PROMO_TEXT)) {
                    String text = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, GridManager.SHARING_PROMO_TEXT).toString();
                    e.putString(GridManager.SHARING_PROMO_TEXT, text);
                }
                // A value getBoolean can't read leaves the previous stored flag in place; a
                // missing key removes it.
                if (json.has(IS_PAYING_USER)) {
                    try {
                        boolean isPayingUserFlag = json.getBoolean(IS_PAYING_USER);
                        e.putBoolean(IS_PAYING_USER, isPayingUserFlag);
                    } catch (Exception ex) {
                        Logger.warning(TAG, "Unable to save isPayingUserFlag; %s", json.get(IS_PAYING_USER));
                    }
                } else {
                    e.remove(IS_PAYING_USER);
                }
                
                // Stamped on every successful storing pass. lastGridDownload feeds the next grid
                // URL and the first-run check, unless handleUDIDchange restores the older value.
                e.putInt("gridDataVersion", Util.getVersionCode(activity));
                e.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));
                e.putLong("lastGridDownload", System.currentTimeMillis());
                boolean hasVideoList = json.has(JSON_VIDEO_LIST);
                // The video list goes to its own data file and its timestamp into the editor. A
                // failed file write is ignored and leaves the timestamp unchanged.
                if(hasVideoList){
                	try {
						Util.storeData(activity, JSON_VIDEO_LIST, json.getString(JSON_VIDEO_LIST));
	                    e.putLong(GridManager.PREFS_VIDEO_LIST_TIMESTAMP, System.currentTimeMillis());
					} catch (IOException e1) {
						// precaution
					}                	
                }
                // These prefs are read before e.apply(), so the logged timestamp is still the one
                // from the previous download.
                if(Logger.isDebugEnabled()) {
                	Logger.debug("vgl: has video gallery list = %s", hasVideoList);
                	SharedPreferences tempPrefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
                	Logger.debug("vgl: vgs = %s", tempPrefs.getLong(GridManager.PREFS_VIDEO_LIST_TIMESTAMP, 0));
                }
                
                // The sharing lists and the tissue background link are mirrored as raw strings.
                if(json.has(JSON_IMAGE_SHARING_LIST)) {
                    e.putString(JSON_IMAGE_SHARING_LIST, json.getString(JSON_IMAGE_SHARING_LIST));
                } else {
                    if(settings.contains(JSON_IMAGE_SHARING_LIST)) {
                        e.remove(JSON_IMAGE_SHARING_LIST);
                    }
                }
                
                if(json.has(JSON_VIDEO_SHARING_LIST)) {
                    e.putString(JSON_VIDEO_SHARING_LIST, json.getString(JSON_VIDEO_SHARING_LIST));
                } else {
                    if(settings.contains(JSON_VIDEO_SHARING_LIST)) {
                        e.remove(JSON_VIDEO_SHARING_LIST);
                    }
                }

                if (json.has(JSON_VIDEO_SENDING_LIST)) {
                    e.putString(JSON_VIDEO_SENDING_LIST, json.getString(JSON_VIDEO_SENDING_LIST));
                } else {
                    if (settings.contains(JSON_VIDEO_SENDING_LIST)) {
                        e.remove(JSON_VIDEO_SENDING_LIST);
                    }
                }
                
                if(json.has(JSON_LINK_SHARING_LIST)) {
                    e.putString(JSON_LINK_SHARING_LIST, json.getString(JSON_LINK_SHARING_LIST));
                } else {
                    if(settings.contains(JSON_LINK_SHARING_LIST)) {
                        e.remove(JSON_LINK_SHARING_LIST);
                    }
                }
                
                if(json.has(JSON_INVITE_SHARING_LIST)) {
                    e.putString(JSON_INVITE_SHARING_LIST, json.getString(JSON_INVITE_SHARING_LIST));
                } else {
                    if(settings.contains(JSON_INVITE_SHARING_LIST)) {
                        e.remove(JSON_INVITE_SHARING_LIST);
                    }
                }
                
                if(json.has(JSON_TOILET_PAPER_TEXTURE_LINK)) {
                    e.putString(JSON_TOILET_PAPER_TEXTURE_LINK, json.getString(JSON_TOILET_PAPER_TEXTURE_LINK));
                } else {
                    if(settings.contains(JSON_TOILET_PAPER_TEXTURE_LINK)) {
                        e.remove(JSON_TOILET_PAPER_TEXTURE_LINK);
                    }
                }

                // The shop and website URLs, and the three age-screen flags below, are written
                // when present and kept when missing.
                if(json.has(JSON_INFO_SHOP_URL)) {
                    e.putString(JSON_INFO_SHOP_URL, json.getString(JSON_INFO_SHOP_URL));
                }

                if(json.has(JSON_INFO_WEBSITE_URL)) {
                    e.putString(JSON_INFO_WEBSITE_URL, json.getString(JSON_INFO_WEBSITE_URL));
                }

                if(json.has(GridManager.JSON_AGE_SCREEN)) {
                    e.putBoolean(GridManager.JSON_AGE_SCREEN, json.getBoolean(GridManager.JSON_AGE_SCREEN));
                }

                if(json.has(GridManager.JSON_AGE_SCREEN_RECORDING)) {
                    e.putBoolean(GridManager.JSON_AGE_SCREEN_RECORDING, json.getBoolean(GridManager.JSON_AGE_SCREEN_RECORDING));
                }

                if(json.has(GridManager.JSON_AGE_OPT_IN)) {
                    e.putBoolean(GridManager.JSON_AGE_OPT_IN, json.getBoolean(GridManager.JSON_AGE_OPT_IN));
                }

                if(json.has(GridManager.JSON_ACTIVE_EVENT_GROUPS)) {
                    e.putString(GridManager.JSON_ACTIVE_EVENT_GROUPS, RESTClient.JSONArrayOrJSONObjectToJSONArray(json,GridManager.JSON_ACTIVE_EVENT_GROUPS).toString());
                }
                // The three report switches inside cR are mirrored as strings; without cR, all
                // three are removed.
                if (json.has(GridManager.ERROR_REPORT)) {
                    JSONObject cRJson = json.getJSONObject(GridManager.ERROR_REPORT);
                    putStringContainsRemove(settings, e, useApps, cRJson, GridManager.SEND_ERROR_REPORT_ENABLED, activity);
                    putStringContainsRemove(settings, e, useApps, cRJson, GridManager.SEND_ANR_REPORT_ENABLED, activity);
                    putStringContainsRemove(settings, e, useApps, cRJson, GridManager.SEND_NON_FATAL_REPORT_ENABLED, activity);
                } else {
                    if (settings.contains(GridManager.SEND_ERROR_REPORT_ENABLED)) {
                        e.remove(GridManager.SEND_ERROR_REPORT_ENABLED);
                    }
                    if (settings.contains(GridManager.SEND_ANR_REPORT_ENABLED)) {
                        e.remove(GridManager.SEND_ANR_REPORT_ENABLED);
                    }
                    if (settings.contains(GridManager.SEND_NON_FATAL_REPORT_ENABLED)) {
                        e.remove(GridManager.SEND_NON_FATAL_REPORT_ENABLED);
                    }
                }
                
                try {
                    // The uD age range and gender are written to their own prefs file only after
                    // the age gate is passed, through a separate editor applied here. A failure
                    // only logs a warning.
                    if (AgeGateInfo.getStoredAgeGatePassed(activity)) {
                        SharedPreferences settingsFb = activity.getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE);
                        SharedPreferences.Editor eFb = settingsFb.edit();
                        
                        if(json.has(FB_USER_DATA)) {
                            JSONObject uDJson = json.getJSONObject(FB_USER_DATA);
                            putStringContainsRemove(settingsFb, eFb, useApps, uDJson, FB_USER_DATA_AGE_RANGE, activity);
                            putStringContainsRemove(settingsFb, eFb, useApps, uDJson, FB_USER_DATA_GENDER, activity);
                        } else {
                            if (settingsFb.contains(FB_USER_DATA_AGE_RANGE)) {
                                eFb.remove(FB_USER_DATA_AGE_RANGE);
                            }
                            if (settingsFb.contains(FB_USER_DATA_GENDER)) {
                                eFb.remove(FB_USER_DATA_GENDER);
                            }
                        }
                        
                        eFb.apply();
                    }

                } catch (Exception ex) {
                    Logger.warning(TAG, ex.getMessage(), ex);
                }
                
                // The response moves out of prefs into two data files, both holding the full text;
                // periodicAdListDownloadMaybe reads the first one.
                if (settings.contains("jsonResponse")) {
                    e.remove("jsonResponse");
                }
                Util.storeData(activity, "jsonResponse", json.toString());
                Util.storeData(activity, FILE_JSON_RESPONSE_UNITY, json.toString());

                // Commits all editor changes at once. Any exception thrown before this line skips
                // it, so prefs keep the previous download's values, while data files, static
                // fields and FunNetworks settings written earlier keep their new ones.
                e.apply();
                
                // Runs after apply, so its restore of lastGridDownload and newsTs replaces the
                // values just written.
                if (handleUDIDchange(activity, json, lastGridDownload, newsTs, oldIds)) {
                    recursionCall = true;
                }
                
                // Wheel rewards are written only as a pair and are not removed here.
                if (json.has("wheelRewardNormal") && json.has("wheelRewardPush")) {
                	SharedPreferences.Editor eWheel = activity.getSharedPreferences(PREFS_WHEEL, Context.MODE_PRIVATE).edit();
                	eWheel.putString("wheelRewardNormal", json.getString("wheelRewardNormal"));
                	eWheel.putString("wheelRewardPush", json.getString("wheelRewardPush"));
                	eWheel.apply();
                }

                
                // Cleared before afterDownload runs, so the download no longer counts as running
                // when downloadFinished is called.
                isDownloading = false;
                afterDownload.run();
                
                // When a new UID was issued, the tracker load event, the downloaded callback, the
                // image downloads and the connectivity tests are all left to the next loop
                // iteration.
                if (recursionCall == false) {
                    bqTracker.onGridLoad();
 
                    if (onGridDownloadedCallback != null) {
                        // firstInstall is read before switching threads, so the UI runnable
                        // captures a plain boolean.
                        final boolean firstInstall = json.optBoolean("firstInstall");

                        if(activity instanceof Activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                                    String videoGalleryBadgeTimestampStored = settings.getString(GridManager.PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP, "");
                                    String videoGalleryBadgeShownTimestampStored = settings.getString(GridManager.PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP, "");
                                    // Clears the video gallery badge once the badge timestamp it
                                    // belongs to has been shown, for example when both are stored
                                    // as "100". An empty shown timestamp never clears it.
                                    if ((!videoGalleryBadgeShownTimestampStored.equals("")) && (videoGalleryBadgeShownTimestampStored.equals(videoGalleryBadgeTimestampStored))) {
                                        settings.edit().putString(GridManager.PREFS_VIDEO_GALLERY_BADGE, "").apply();
                                    }
                                    onGridDownloadedCallback.onGridDownloaded(firstInstall);
                                }
                            });
                        }
                    }                    
                    
                    // Images that can already be loaded are skipped, and a failed download is
                    // tried one more time. An exception from a malformed URL ends the loop in the
                    // outer catch, which also skips connectivity testing.
                    for (String s : imgsToDownload) {
                        if (Util.loadImage(activity, new URL(s)) == null) {
                            if (Util.downloadToFile(activity, new URL(s)) == null) {
                                Util.downloadToFile(activity, new URL(s));
                            }
                        }
                    }

                    // Connectivity testing
                    doConnectivityTesting(activity, json);
                }

            } catch (Exception ex) {
                // Any failure while storing, including getting no response at all, is logged and
                // passed as a message to onGridErrorCallback on the UI thread.
                Logger.warning(TAG, ex.getMessage(), ex);
                if (onGridErrorCallback != null && activity instanceof Activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGridErrorCallback.onGridError(ex.getMessage());    
                        }
                    });
                }
                
            } finally {
                // Runs even when storing failed, as long as a response arrived with firstInstall
                // true; the event is sent at once.
                if (json != null && json.optBoolean("firstInstall")) {
                    // send event first run
                    BigQueryEvent.Builder e1 = new BigQueryEvent.Builder("session", "first-run");
                    bqTracker.addEvent(e1.build(activity), true);
                    bqTracker.sendEventsToBackend(true);
                    Logger.debug("First install!");
                }

                // Skipped when a new UID triggers another download, so the grid button and
                // providers are set up once, by the final iteration. They are set up with
                // isFromGrid true even after a failure.
                if(recursionCall == false) {
                    if(gridSetup!=null) {
                        gridSetup.showGridButton();
                    }
                    setupAdProviders(adProvidersCallback, activity, true);
                    setupVideoAdProviders(videoAdProvidersCallback, activity, true);
                }
            }
            
        } else {
            // No UID yet: nothing is requested and the caller's loop stops, while setupGrid's
            // finally still signals the end of the download.
            Logger.debug(TAG, "Not fetching grid yet; uid null");
            return false;
        }
        
        return recursionCall;
    }
    
	/**
	 * Reacts to a generatedUid in the response. It restores the lastGridDownload and newsTs used
	 * for this request, so the repeated request is built from the same timestamps. It then stores
	 * the new UID and sends a generated-id event with the old UDIDs. Returns true to make the
	 * caller download again, and false when the key is absent or cannot be read.
	 */
	private static boolean handleUDIDchange(Activity activity,
			JSONObject json, 
			long lastGridDownload, 
			long newsTs,
			Pair<String, String> oldIds) {
		try {
			if (json.has("generatedUid")) {
				logPromoNewsBqEvent(activity, "uid-change", null, null);
			    SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    settings.edit()
                        .putLong("lastGridDownload", lastGridDownload)
                        .putLong("newsTs", newsTs)
                        .apply();
                String generatedUid = json.getString("generatedUid");
                Logger.debug(TAG, "Setting UID from grid: %s", generatedUid);
                FunNetworks.setUID(activity, generatedUid);
                BigQueryEvent.Builder e2 = new BigQueryEvent.Builder("generated-id", "device-id");
                // The event carries the old device ids as p1 and p2 and is sent at once.
                e2.setElapsedTime(getGts(activity));
                e2.setP1(oldIds.first);
                e2.setP2(oldIds.second);
                bqTracker.addEvent(e2.build(activity), true);
                bqTracker.sendEventsToBackend(true, true);

                return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

    /**
     * The short overloads default prefParam to the JSON key and replaceApps2 to false.
     */
    private static boolean putString(SharedPreferences.Editor e, String host, JSONObject json, String param, Context ctx) {
        return putString(e, host, json, param, param, false, ctx);
    }

    private static boolean putString(SharedPreferences.Editor e, String host, JSONObject json, String param, boolean replaceApps2,
            Context ctx) {
        return putString(e, host, json, param, param, replaceApps2, ctx);
    }

    /**
     * Writes json[param] as a string under prefParam, optionally rewriting it with the host.
     * Returns true only when the key existed and could be read as a string; false tells the caller
     * that nothing was written.
     */
    private static boolean putString(SharedPreferences.Editor e, String host, JSONObject json, String param, String prefParam,
            boolean replaceApps2, Context ctx) {
        boolean ret = false;
        boolean containsParams = false;
        containsParams = json.has(param);
        try {
            if (containsParams) {
                String v = json.getString(param);
                log("putString(): %s = %s", param, v);
                if (replaceApps2) {
                    e.putString(prefParam, FunNetworks.replaceApps2Maybe(v, host, ctx));
                } else {
                    e.putString(prefParam, v);
                }
                ret = true;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    private static void putStringContainsRemove(SharedPreferences settings, SharedPreferences.Editor e, String host, JSONObject json,
            String param, Context ctx) {
        putStringContainsRemove(settings, e, host, json, param, param, false, ctx);
    }

    private static void putStringContainsRemove(SharedPreferences settings, SharedPreferences.Editor e, String host, JSONObject json,
            String param, boolean replaceApps2, Context ctx) {
        putStringContainsRemove(settings, e, host, json, param, param, replaceApps2, ctx);
    }

    /**
     * Mirrors one key: when putString writes nothing, an existing prefs entry is removed, so a key
     * dropped from the response disappears from prefs too. The contains check reads the stored
     * prefs, not the editor's pending changes.
     */
    private static void putStringContainsRemove(SharedPreferences settings, SharedPreferences.Editor e, String host, JSONObject json,
            String param, String prefParam, boolean replaceApps2, Context ctx) {
        if (!putString(e, host, json, param, prefParam, replaceApps2, ctx)) {
            if (settings.contains(prefParam)) {
                e.remove(prefParam);
            }
        }
    }

    /**
     * Has two modes. With storeCurrentTimestamp false it only checks the interval: last shown 10 h
     * ago gives 36,000,000 < 64,800,000 and returns false, 20 h ago returns true, and never shown
     * (0) returns true. With storeCurrentTimestamp true it records now as the shown time and
     * returns false.
     */
    public static boolean showFreeGridAtStartup(Context ctx, boolean storeCurrentTimestamp) {
        boolean showFreeGridAtStartup;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // if no store current timestamp is required
        if (!storeCurrentTimestamp) {
            long now = System.currentTimeMillis();
            long gridShownTimestamp = settings.getLong("gridShownTimestamp", 0);

            if (now - gridShownTimestamp >= GRID_SHOW_INTERVAL_MILLIS) {
                showFreeGridAtStartup = true;
            } else {
                showFreeGridAtStartup = false;
            }

        } else {
            // store current timestamp
            showFreeGridAtStartup = false;
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("gridShownTimestamp", System.currentTimeMillis());
            editor.apply();
        }
        
        return showFreeGridAtStartup;
    }

    /**
     * Recomputes each stored hash from its data plus the current UDID. Missing data counts as
     * intact, while data present with a missing or different hash makes the result false. A
     * changed UDID therefore fails the check until the next download rewrites both.
     */
    public boolean isGridIntegrityOK() {
        boolean b = true;
        SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        String iapuPacks = settings.getString(GridManager.IAPU_PACKS, null);
        String iapuPacksH = settings.getString("iapuPacksH", null);

        if (iapuPacks != null) {
            String iapuPacksHnew = Util.SHA1(iapuPacks + Util.getUDID(activity, false));
            // ok
            if (iapuPacksH != null && iapuPacksHnew.equals(iapuPacksH)) {
            } else {
                // integrity violated
                b = false;
            }
        }

        // check add-ons here
        String addOns = null;
        String addOnsH = null;
        try {
            addOns = Util.retrieveData(activity, JSON_ADDON_LIST);
            addOnsH = Util.retrieveData(activity, JSON_ADDON_LIST + "H");
        } catch (IOException e) {
            Logger.error(TAG, "", e);
        }

        if (addOns != null) {
            String addOnsHnew = Util.SHA1(addOns + Util.getUDID(activity, false));
            // ok
            if (addOnsH != null && addOnsHnew.equals(addOnsH)) {
            } else {
                // integrity violated
                b = false;
            }
        }

        return b;
    }

    public OnGridReadyCallback getOnGridReadyCallback() {
        return onGridReadyCallback;
    }

    public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
        this.onGridReadyCallback = onGridReadyCallback;
    }

    public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback) {
        this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
    }
    
    public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
        this.onGridDownloadedCallback = onGridDownloadedCallback;
    }
    
    public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
        this.onGridErrorCallback = onGridErrorCallback;
    }

    public GridSetup getGridSetup() {
        return gridSetup;
    }
    
    public static boolean isDownloading() {
        return isDownloading;
    }

    public String getUpdateUrl(boolean clearFlag) {
        return getUpdateUrl(activity, clearFlag);
    }

    /**
     * A pending privacy update takes precedence over the app update URL. With clearFlag, the
     * privacy version is marked as shown, which makes isPrivacyUpdate false for that version;
     * otherwise clearFlag deletes the per-version update URL.
     */
    public static String getUpdateUrl(Context ctx, boolean clearFlag) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String url;
        
        if (isPrivacyUpdate(ctx)) {
            if (clearFlag) {
                settings.edit().putBoolean("privacyShown" + settings.getString("privacyUpdateVersion", ""), true).apply();
            }

            url = settings.getString("privacyUpdateUrl", null);
        } else {
            // The same per-version key that downloadGridData writes, for example updateUrl42.
            String name = "updateUrl" + Util.getVersionCode(ctx);
            url = settings.getString(name, null);

            if (clearFlag) {
                SharedPreferences.Editor editor = settings.edit();
                if (settings.contains(name)) {
                    editor.remove(name);
                }
                editor.apply();
            }
        }
        
        return url;
    }
    
    /**
     * True only when rB9L is stored as exactly "true"; a missing value means false.
     */
    public static boolean isNineLivesCampaign(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("rB9L", "false").equals("true");
    }

	/**
	 * Enabled by default when nPF was never stored; any stored value other than "true" disables
	 * it.
	 */
	public static boolean isNewPixelFormatEnabled(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("nPF", "true").equals("true");

	}

    /**
     * Defaults to true when the flag is missing.
     */
    public static boolean shouldShowAdLabel(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(NATIVE_AD_LABEL, true);
    }

    /**
     * Falls back to the name of DisabledNotifications.NONE when dNs was never stored or has been
     * removed.
     */
    public static String getDisabledNotificationsLevel(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(JSON_DISABLE_NOTIFICATIONS, DisabledNotifications.NONE.name());
    }

    public static String getUdidHash(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(UDID_HASH, null);
    }

    public static String getABTestingConfiguration(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString("bP", "NORMAL");
    }

    /**
     * The three update getters switch to the privacy update while one is pending: the title comes
     * from privacyUpdateTitle, the action is null and the icon is the literal "icon".
     */
    public static String getUpdateTitle(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return !isPrivacyUpdate(ctx) ? settings.getString("updateTitle", null) : settings.getString("privacyUpdateTitle", null);
    }
    
    public static String getUpdateAction(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return !isPrivacyUpdate(ctx) ? settings.getString("updateAction", null) : null;
    }
    
    public static String getUpdateIcon(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return !isPrivacyUpdate(ctx) ? settings.getString("updateIcon", null) : "icon";
    }
    
    /**
     * True while all three privacy keys exist and the flag named privacyShown plus that version is
     * not set; for example, version "3" checks privacyShown3.
     */
    public static boolean isPrivacyUpdate(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return settings.contains("privacyUpdateVersion") && settings.contains("privacyUpdateTitle") && settings.contains("privacyUpdateUrl") &&
                !settings.getBoolean("privacyShown" + settings.getString("privacyUpdateVersion", ""), false); 
    }

    /**
     * gridHtmlUrl is written both from the top-level key list and from the grid object's
     * fullScreenNewsHtmlUrl.
     */
    public static String getGridHtmlUrl(Context activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString("gridHtmlUrl", null);
    }
    
    public static String getShopHtmlUrl(Context activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString("buttonShopUrl", null);
    }
    
    /**
     * Looks up the entry with the given name in the stored sharing array, then the item with the
     * given id in its list, and formats that text with args. An unknown id retries with id
     * "default" and remembers the id in oldId. If that also fails and the name isn't "default", it
     * retries name "default" with oldId. An unknown name retries name "default". Everything else,
     * including errors, returns a single space.
     */
    public static String getPromoSharingText(Activity activity, String name, String id, Object... args) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String ret = " ";
        try{
            JSONArray aSharingTexts = new JSONArray(settings.getString(GridManager.SHARING_PROMO_TEXT, null));
            JSONObject oSharingText = RESTClient.findJSONObjectWithId(aSharingTexts, "name", name);
            if(oSharingText != null) {
                JSONObject o = RESTClient.findJSONObjectWithId(RESTClient.JSONArrayOrJSONObjectToJSONArray(oSharingText, "list"), "id", id);
                if( o!= null) {
                    String text = o.getString("text");
                    if((!text.contains("%s")) || args == null || args.length == 0) {
                        return text;
                    }
                    else {
                        if(args != null && args.length > 0) {
                            // Counts placeholders by splitting with limit -1 so trailing pieces
                            // count. For example, "Play %s with %s" splits into three parts,
                            // meaning two placeholders, and the text is formatted only when args
                            // has exactly that many.
                            String[] strArray = text.split("%s",-1);
                            if(strArray.length-1 == args.length) {
                                return String.format(text, args);
                            }
                        }
                        return ret;
                    }
                }
                else {
                    // The recursion ends because the retry uses "default" as the id, which reaches
                    // the else branch on the next call.
                    if(id.equals("default") == false) {
                        oldId = id;
                        return getPromoSharingText(activity, name, "default", args);
                    }
                    else {
                        // Retries with the default name and the remembered id. That call's id
                        // isn't "default", so it can in turn fall back to id "default" under the
                        // default name.
                        if (!oldId.equals("default") && !name.equals("default")) {
                            return getPromoSharingText(activity, "default", oldId, args);
                        }
                    }
                }
            }
            else {
                if(name.equals("default") == false) {
                    return getPromoSharingText(activity, "default", id, args);
                }
            }
            return ret;
        }
        catch(Exception e){
            return ret;
        }
    }

    /**
     * Overload that never forces the fetch.
     */
    public static void periodicAdListDownloadMaybe(Runnable r, Activity ctx, String pid) {
        periodicAdListDownloadMaybe(r, ctx, false, pid);
    }

    /**
     * A static one-thread pool, so periodic fetches from all instances run one at a time.
     */
    private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);
    /**
     * Fetches the ad provider list between full downloads. It reads the refresh period from the
     * stored response and returns if the period is negative or the stored response is younger than
     * the period. Otherwise, on the pool, it checks the age of the last periodic response,
     * requests the provider URL and stores the answer as periodicAdResponse. It calls r only after
     * a non-null answer, and every exception ends it silently.
     */
    public static void periodicAdListDownloadMaybe(final Runnable r, final Activity ctx, boolean forceFetchNow, String pid) {
        try {
            final JSONResponse jsonResponse = Util.JSONToObj(ctx, FILE_JSON_RESPONSE, JSONResponse.class);

            Logger.debug("==1010==", "adProvidersRefreshInMinutes = %s", jsonResponse.ad.adProvidersRefreshInMinutes);

            // forceFetchNow sets the period to 0, so the freshness tests below can only return
            // when a file time lies in the future. Builds with getO7BuildType() of at most 0 use
            // 0.2 minutes, which is 12,000 ms.
            if (forceFetchNow) {
                jsonResponse.ad.adProvidersRefreshInMinutes = 0;
            } else {
                if (AppConfig.getO7BuildType() <= 0) {
                    jsonResponse.ad.adProvidersRefreshInMinutes = 0.2f;
                }
            }
            
            // A negative period turns periodic fetching off.
            if (jsonResponse.ad.adProvidersRefreshInMinutes < 0) {
                return;
            }
            
            final long now = System.currentTimeMillis();
            long gridLastModified = Util.lastModifiedData(ctx, "jsonResponse");
            
            // The period in milliseconds is minutes × 60 × 1000, so 60 minutes gives 3,600,000 ms;
            // a stored response younger than that means no fetch.
            if (now - gridLastModified < jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000) {
                Logger.debug("==1010==", "grid still fresh");
                return;
            }
            
            periodicAdListFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("==1010==", "fetching ad list");
                    
                    // we fetch ad list periodically

                    // is it still fresh
                    long periodicAdResponseLastModified = Util.lastModifiedData(ctx, "periodicAdResponse");

                    // The same period applies to the last periodic response. It is checked on the
                    // worker thread against the now taken before queuing.
                    if (now - periodicAdResponseLastModified < jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000) {
                        Logger.debug("==1010==", "periodic still fresh");
                        return;
                    }

                    // Fetch it!
                    SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    long lastGridDownload = settings.getLong("lastGridDownload", 0);
                    long newsTs = settings.getLong("newsTs", 0);

                    String url = FunNetworks.getGridUrl(lastGridDownload, newsTs, FunNetworks.getBaseUrl(ctx), ctx, false, pid);
                    Logger.debug("==1010==", "+ url = %s", url);
                    // The provider list is fetched from the grid URL with its path segment swapped
                    // for the ad-providers one, as a GET with no body.
                    url = url.replace("/rest/talkingFriends/", "/rest/ads/providers/");
                    Logger.debug("==1010==", "- url = %s", url);

                    JSONObject content;
                    try {
                        content = RESTClient.getJSONObject(url,
                                        null,
                                        RESTClient.RequestType.GET,
                                        FunNetworks.getUserAgent(), new StringBuilder(), false);

                        // r runs on the pool thread, not on the UI thread.
                        if (content != null) {
                            Logger.debug("==1010==", "content = %s", content);
                            Util.storeData(ctx, "periodicAdResponse", content.toString());
                            r.run();
                        }

                    } catch (Exception ex) {
                        Logger.debug("==1010==", "", ex);
                    }


                }
            });
        } catch (Exception ign) {}
    }

    public static interface OnGridReadyCallback {
        void onGridReady();
    }

    public static interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }
    
    /**
     * loadingStarted runs on the download thread as the download starts. onGridDownloaded runs on
     * the UI thread after storing succeeds and receives the response's firstInstall flag.
     */
    public static interface OnGridDownloadedCallback {
        void onGridDownloaded(boolean firstInstall);
        void loadingStarted();
    }
    
    /**
     * Called on the UI thread with the exception message when a download fails or storing its
     * response throws.
     */
    public static interface OnGridErrorCallback {
        void onGridError(String msg);
    }

    private static long mStartupTime = 0; 

    /**
     * Mapped from the stored response file by Util.JSONToObj. Only ad.adProvidersRefreshInMinutes
     * is read here, and periodicAdListDownloadMaybe overwrites it in memory for forced fetches and
     * test builds.
     */
    public static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public String adListDownloadUrl;
            public float adProvidersRefreshInMinutes = 60;
        }

        public Ad ad = new Ad();
    }

    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<>();
        public List<String> fullPageAdProviders = new ArrayList<>();
    }

    public static BigQueryTracker getBigQueryTracker() {
        return bqTracker;
    }
    
    public static void setBigQueryTracker(BigQueryTracker bqt) {
        bqTracker = bqt;
    }
    
    /**
     * Returns the cached value, or otherwise reads prefs again. A stored or default -1 maps to
     * null, so null is returned until a response has supplied gts.
     */
    public static Long getGts(Context activity) {
        if (gts != null) {
            return gts;
        }
        
        setGts(activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREFS_JSON_GTS, -1));
        return gts;
    }
    
    /**
     * Negative values mean unknown and are stored as null; for example, -1 gives null and 12 gives
     * 12.
     */
    private static void setGts(Long gts) {
        GridManager.gts = gts < 0 ? null : gts;
    }
    
    private static void logPromoNewsBqEvent(Context activity, String eid, String p2, String p5) {
        logPromoNewsBqEvent(activity, eid, p2, p5, false, false, false);
    }
    
    /**
     * Builds an event in the promo-news group with eid, the elapsed time from getGts, p2 and p5,
     * then asks the tracker to send. The three flags are passed through to addEvent and
     * sendEventsToBackend.
     */
    private static void logPromoNewsBqEvent(Context activity, String eid, String p2, String p5, 
            boolean overrideVerboseLogging, 
            boolean overrideEventQueueSize, 
            boolean overrideInterval) {
        // This is the first tracker use on an online download, so a missing setBigQueryTracker
        // call surfaces here with a clear message.
        if (bqTracker == null) {
            throw new NullPointerException("bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
        }
        BigQueryEvent.Builder e = new BigQueryEvent.Builder(BQ_EVENT_GID_PROMO_NEWS, eid);
        e.setElapsedTime(getGts(activity));
        e.setP2(p2);
        e.setP5(p5);
        bqTracker.addEvent(e.build(activity), overrideVerboseLogging);
        bqTracker.sendEventsToBackend(overrideEventQueueSize, overrideInterval);
    }

    private static void log(String desc, Object... args) {
        Logger.debug(TAG, desc, (Object[]) args);
    }

    /**
     * Runs only when online and when the response has cT.us with at least one URL. A new thread
     * requests each URL with GET, timing each request, and sends one connectivity event whose
     * custom data lists u, r and rT for every URL.
     */
    private static void doConnectivityTesting(final Context context, JSONObject json) {
        if (Util.isOnline(context)) {
            try {
                if (json.has("cT")) {
                    JSONObject cT = json.getJSONObject("cT");
                    if (cT.has("us")) {
                        JSONArray urls = cT.getJSONArray("us");
                        if (urls.length() != 0) {
                            new Thread() {
                                public void run() {
                                    JSONArray results = new JSONArray();
                                    for (int i = 0; i < urls.length(); i++) {
                                        String url = null;
                                        try {
                                            url = urls.getString(i);
                                        } catch (Exception ign) {
                                        }

                                        long start = System.currentTimeMillis();
                                        String r;
                                        try {
                                            StringBuilder sb = new StringBuilder();
                                            String response = RESTClient.getString(url, null, RESTClient.RequestType.GET,
                                                            FunNetworks.getUserAgent(), sb, false, null, true);
                                            // r is "OK" for a non-null body; otherwise it is the
                                            // error text the client put into sb, or the exception
                                            // message.
                                            if (response != null) {
                                                r = "OK";
                                            } else {
                                                r = sb.toString();
                                            }
                                        } catch (Exception e) {
                                            r = e.getMessage();
                                        }
                                        // The response time, in milliseconds, covers the whole
                                        // request, including failed ones.
                                        long rT = System.currentTimeMillis() - start;

                                        JSONObject result = new JSONObject();
                                        try {
                                            result.put("u", url);
                                            result.put("r", r);
                                            result.put("rT", rT);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        results.put(result);
                                    }

                                    BigQueryEvent.Builder e = new BigQueryEvent.Builder("connectivity",
                                                    "connectivity");
                                    e.setCustomData(results.toString());

                                    bqTracker.addEvent(e.build(context));
                                    bqTracker.sendEventsToBackend(true);
                                }
                            }.start();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null argument resets the extra fields to an empty object. The text is persisted through
     * Util.saveCustomPostJSON only when the last download received a response; otherwise an empty
     * string is saved.
     */
    public static void setCustomPostJSON(Context ctx, JSONObject aCustomPostJSON) {
        if (aCustomPostJSON != null) {
            customPostJSON = aCustomPostJSON;
        } else {
            customPostJSON = new JSONObject();
        }

        if (gridSuccess) {
            Util.saveCustomPostJSON(ctx, customPostJSON.toString());
        } else {
            Util.saveCustomPostJSON(ctx, "");
        }
    }

    /**
     * Builds a short stack summary for error events. It includes every frame whose text starts
     * with com.ixtenix, the frame just before the first such frame, and the frame after the last
     * one. For example, frames [a, b, com.ixtenix.X, com.ixtenix.Y, c] give b, X, Y and c. When no
     * frame matches, only the second frame, if any, is added.
     */
    private static String getGridParseError(Exception e) {
        String msg = "";
        StackTraceElement[] arr = e.getStackTrace();
        try {
            int index = 0;
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].toString().startsWith("com.ixtenix")) {
                    // to always show at least one non-com.ixtenix line
                    if (index == 0 && index < i) {
                        msg += "\n " + arr[i - 1].toString();
                    }

                    index = i;
                    msg += "\n " + arr[i].toString();
                }
            }

            if (index + 1 < arr.length) {
                msg += "\n " + arr[index + 1].toString();
            }
        } catch (Exception ex) {
            msg = " Error stripping stack trace: " + ex.toString();
        }

        return msg;
    }

    /**
     * Kept only in memory and set by each successful download, from interstitialTimeout or from
     * adDelayFirstInterstitialCallSec.
     */
    private static String interstitialTimeout = null;
    public static String getInterstitialTimeouts() {
        return interstitialTimeout;
    }


    /**
     * Kept only in memory; the ad block of a download sets it from rewardedClipsCaps.
     */
    private static String rewardedClipsCaps = null;
    public static String getRewardedClipsCaps() {
        return rewardedClipsCaps;
    }
}
