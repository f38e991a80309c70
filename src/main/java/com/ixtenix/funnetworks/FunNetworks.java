/*
 * Builds the endpoint URLs and query strings the app sends to its backend, for the grid, assets,
 * ping, rating, video gallery and interstitial calls, and registers an external player id by PUT.
 * Shared state lives in static fields. Setters fill version, package name, URL prefixes, account
 * id and flags, while updateStats caches screen size, display metrics, store checks and the
 * advertising id that every builder reads. Hosts come from SharedPreferences overrides, and
 * replaceApps2Maybe swaps a known provider host for the chosen one, or devMarkerReplaceUrl swaps
 * in the devel host when the devel mode is on. setPackageName, setVersion,
 * setMarketSpecificPlatformUrlPath and the prefix setters should run before any builder, because
 * unset fields end up as "null" text or a NullPointerException.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixtenix.funnetworks.ads.AdvertisingIdInfo;
import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class FunNetworks {
    public static final String TAG = FunNetworks.class.getName();

    public static final String DEVEL_HOST = "be.vendor.example";

    public static final String URI_SCHEME_HTTP = "https";
    public static final String URI_AUTHORITY = "apps.vendor.example";

    public static final String URI_PARAM_TIMESTAMP = "timestamp";
    public static final String URI_PARAM_DID = "did";
    public static final String URI_PARAM_SIG = "sig";

    public static final String REPORT_IA_MAGIC = "REPORT_IA_MAGIC_PLACEHOLDER";

    public static final String SHARED_PREFERENCES = "prefs";

    public static final String APPS_OUTFIT7 = "apps.vendor.example";

    public static final String APPS_OUTFIT7_PING_URL = "https://apps.vendor.example/rest/talkingFriends/v1/ping";

    /**
     * Read by getToys, which adds a "&toy<Name>=<long>" pair for each of these names that has a
     * stored preference.
     */
    public static final String[] SUPERSTARS = {"Tom", "Angela", "Ginger"};

    public static final String URI_VIDEO_GALLERY_MEDIA_YOUTUBE = "YouTube";

    private static final String PLATFORM = "Android";
    private static final String DEVEL_PLATFORM_SUFFIX = "-devel";

    private static final String GRID_URL_BASE = "https://apps.vendor.example/rest/talkingFriends/v4/";

    public static final String URI_VIDEO_GALLERY_REPORT_EVENT_URL = "rest/talkingFriends/v1/video/report-event/";
    public static final String VIDEO_GALLERY_REPORT_EVENT_URL = "https://apps.vendor.example/rest/talkingFriends/v1/video/report-event/";

    public static final String RATE_THIS_APP_URL = "https://apps.vendor.example/rest/talkingFriends/v1/rate-app/" + PLATFORM;

    public static final String ASSETS_URL_SERVICE_PREFIX_V1 = "https://apps.vendor.example/rest/talkingFriends/v1/assets-url/" + PLATFORM;

    // registering Google Cloud Messaging (GCM)
    public static final String gcmAccount = "GCM_SENDER_ID_PLACEHOLDER";

    /**
     * Format pattern with two %s slots, filled in order by String.format.
     */
    public static final String gcmUnsbscribeURL = "https://apps.vendor.example/rest/talkingFriends/v1/push-notification/delete/%s/%s/";

    public static final String NEW_VIDEO_GALLERY_URL = "https://apps.vendor.example/rest/video-gallery/v3/videos";

    /**
     * Preference key that setDevelServerEnabled writes together with the in-memory useDevServer
     * flag.
     */
    public static final String PREF_USE_DEV_BACKEND = "useDevServer";

    public static final String APPS2_OUTFIT7 = "apps2.vendor.example";

    // checks whether the user is subscribed to the newsletter
    public static final String APPS_OUTFIT7_IS_SUBSCRIBED_URL = "https://apps.vendor.example/rest/talkingFriends/v2/newsletter/is-subscribed/" + PLATFORM;

    /**
     * Appended raw after an "&" at the very end of parameterString when non-null, so it must
     * already be a well-formed, encoded query fragment.
     */
    private static String customGridParams;
    /**
     * Rebuilt by setMarketSpecificPlatformUrlPath as the grid base plus platformUrlPath, or
     * replaced outright by setGridBaseUrlPath. getGridUrl passes it to replaceApps2Maybe, which
     * calls contains on it, so it must be set first.
     */
    private static String gridBaseUrlPath;
    /**
     * Holds "Android", optionally followed by "-" and the market path, plus "-devel" under the
     * devel configuration, e.g. "Android-store-devel".
     */
    private static volatile String platformUrlPath;
    private static volatile String marketSpecificPlatformUrlPath;
    private static String userAgent;
    private static String version;
    private static String packageName;
    /**
     * Null until setAssetsURLServicePrefix runs, and getAssetsURLServiceUrl needs it.
     */
    private static String assetsURLServicePrefix;
    /**
     * Null until setPingURLPrefix runs, which would make getAppsPingUrl start with "null".
     */
    private static String pingURLPrefix;
    private static OpenItemThroughLinkInterface openItemThroughLinkInterface;
    private static OpenTalkingAppLinkInterface openTalkingAppLinkInterface;

    /**
     * Within this class only setDevelServerEnabled changes this. useDevelServer also reads a
     * marker file, so devel mode can be on while this is false.
     */
    private static boolean useDevServer = false;

    /**
     * Computed once when the class loads: the zone offset in milliseconds at that moment divided
     * by 1000 gives seconds, e.g. UTC+2 gives 7200000 / 1000 = "7200". Later zone or
     * daylight-saving changes are not picked up.
     */
    private static String timeZoneOffset = Integer.toString(TimeZone.getDefault().getOffset(new Date().getTime()) / 1000);

    /**
     * Filled lazily, only once, by updateStats. The builders dereference metrics.densityDpi, which
     * is why each one calls updateStats before reading it.
     */
    private static DisplayMetrics metrics;

    /**
     * Refreshed on every updateStats call from getGplay.
     */
    private static boolean gplay;

    /**
     * Refreshed on every updateStats call, and sent as the "market" parameter.
     */
    private static boolean market;

    /**
     * Normalised to portrait by updateStats, so width always holds the smaller side and height the
     * larger one.
     */
    private static int width;
    private static int height;

    /**
     * Registers the external user id with a signed PUT to the base URL's register path and waits
     * for the result. Returns true only for HTTP 200 or 204. Any exception leaves the code at -1
     * and so returns false.
     */
    public static boolean sendPlayerIdToBe(Context context, String externalUserId) {

        String httpServerAddress = getBaseUrl(context) + "/rest/register/external/v1/users";

        String uid = Util.getUID();
        String platform = getPlatformUrlPath();

        long timestamp = System.currentTimeMillis();
        // The timestamp fed to the signature is the same value sent as "t" below, so the two must
        // come from this one variable.
        String signature = Util.SHA1(Signature.getSignature(SignatureType.PLAYER_ID, timestamp, context));
        String appid = context.getPackageName();

        // A builder with no scheme or authority yields only "?k=v&..." with each value encoded.
        // That query is appended to the address on the line that concatenates it.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("aId", appid)
                .appendQueryParameter("u", uid)
                .appendQueryParameter("s", signature)
                .appendQueryParameter("t", "" + timestamp)
                .appendQueryParameter("tZO", timeZoneOffset)
                .appendQueryParameter("lC", Util.getO7LanguageCodeParam())
                .appendQueryParameter("aV", getVersion())
                .appendQueryParameter("lV", AppConfig.getSabretoothVersion())
                .appendQueryParameter("p", platform)
                .appendQueryParameter("dM", android.os.Build.MODEL)
                .appendQueryParameter("oV", URLEncoder.encode(android.os.Build.VERSION.RELEASE))
                .appendQueryParameter("eUId", externalUserId);
        // The account id is added only after setAccountId has stored a non-null value.
        if (accountId!=null) {
            builder.appendQueryParameter("acId", accountId);
        }

        httpServerAddress += builder.build().toString();

        MyHttpResponse response = null;
        int responseCode = -1;
        try {
            // The verbose log also touches the response, so any failure there lands in the catch
            // with responseCode possibly already set.
            response = RESTClient.getResponse(httpServerAddress, null, RESTClient.RequestType.PUT, getUserAgent(), new StringBuilder());
            responseCode = response.getResponseCode();

            Logger.verbose(TAG, "REST response code: %s, with reason: %s", responseCode, response.getResponseMessage());
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            // Closes the connection whenever a response object exists, including when logging
            // threw after the status was read.
            if (response != null)
                response.closeConnection();
        }

        // Codes 401 to 499 (400 excluded) log a hint to check the signature magic. The method
        // still returns false for them.
        if (responseCode > 400 && responseCode < 500) {
            Logger.warning(TAG, "Error code %s. Check signature magic (file 'assets/signature.json')", responseCode);
        }

        // Any other code, e.g. 201 or 500, counts as failure.
        return (responseCode == 200 || responseCode == 204);
    }

    /**
     * Uses zero timestamps, the stored base URL as host, no compression, no pid and reason NONE.
     */
    public static String getGridUrl(Activity activity) {
        return getGridUrl(0, 0, getBaseUrl(activity), activity, false, null);
    }

    public static String getGridUrl(long ts, long newsTs, String appsHostname, Activity activity) {
        return getGridUrl(ts, newsTs, appsHostname, activity, false);
    }

    public static String getGridUrl(long ts, long newsTs, String appsHostname, Activity activity, boolean compress) {
        return getGridUrl(ts, newsTs, appsHostname, activity, compress, null);
    }

    public static String getGridUrl(long ts, long newsTs, String appsHostname, Activity activity, boolean compress, String pid) {
        return getGridUrl(ts, newsTs, appsHostname, activity, compress, pid, GridRefreshReason.NONE);
    }

    /**
     * The full form that the shorter overloads delegate to. The result is the host-rewritten
     * gridBaseUrlPath followed by parameterString's "/?..." query, with the uid included.
     */
    public static String getGridUrl(long ts, long newsTs, String appsHostname, Activity activity, boolean compress, String pid, GridRefreshReason gridRefreshReason) {
        String url = replaceApps2Maybe(gridBaseUrlPath, appsHostname, activity) + parameterString(ts, newsTs, activity, compress, true, pid, gridRefreshReason);
        Logger.debug(TAG, "url: %s", url);
        return url;
    }

    public static String replaceApps2Maybe(String testUrl, Context context) {
        return replaceApps2Maybe(testUrl, getBaseUrl(context), context);
    }

    // Swaps the first matching known host provider in the URL for the given apps host.
    public static String replaceApps2Maybe(String testUrl, String appsHostname, Context context) {
        // In devel mode the provider list is ignored and only the default apps host is swapped for
        // the devel host.
        if (!useDevelServer()) {
            // The "hpl" preference is a comma-separated list. Entries are not trimmed, so "a, b"
            // leaves a leading space on the second entry, which then fails to match.
            String[] hostProviders = getHplList(context).split(",");
            for (String hostProvider : hostProviders) {

                // The match works both ways, so a bare host such as URI_AUTHORITY matches a
                // provider stored with its scheme through hostProvider.contains(testUrl).
                if (testUrl.contains(hostProvider) || hostProvider.contains(testUrl)) {

                    // A provider that already matches the target host is skipped and the loop goes
                    // on to the next one. If none differ, the URL comes back unchanged.
                    if (hostProvider.contains(appsHostname) || appsHostname.contains(hostProvider)) {
                        continue;
                    }

                    // Schemes are cut from both values so only the host text is replaced. A
                    // provider given as scheme plus host-a and a target given as scheme plus
                    // host-b become host-a and host-b, so the URL keeps its own scheme and path.
                    if (appsHostname.startsWith("http")) {
                        appsHostname = appsHostname.substring(appsHostname.indexOf("://") + 3);
                    }
                    if (hostProvider.startsWith("http")) {
                        hostProvider = hostProvider.substring(hostProvider.indexOf("://") + 3);
                    }
                    Logger.debug(TAG, "%s replaced: %s with: %s", testUrl, hostProvider, appsHostname);
                    testUrl = testUrl.replace(hostProvider, appsHostname);
                    // Only the first matching provider is used, though String.replace swaps every
                    // occurrence of it in the URL.
                    break;
                }
            }
            return testUrl;
        } else {
            return devMarkerReplaceUrl(testUrl);
        }
    }

    /**
     * Returns the "apps" preference when stored. Otherwise the default depends on the device
     * language, and a code starting with "zh" selects the regional host. The locale is read on
     * every call.
     */
    public static String getBaseUrl(Context c) {
        String defaultValue;
        if (Locale.getDefault().getLanguage().startsWith("zh")) {
            defaultValue = "https://apps2-hk.vendor.example";
        } else {
            defaultValue = "https://apps.vendor.example";
        }
        return c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("apps", defaultValue);
    }

    public static void setBaseUrl(Context c, String baseUrl) {
        c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("apps", baseUrl).apply();
    }

    /**
     * Falls back to getBaseUrl when no override is stored. The fallback is computed even when an
     * override exists.
     */
    public static String getAppBaseUrl(Context c) {
        return c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("appbaseUrlOverride", getBaseUrl(c));
    }

    public static void setAppBaseUrl(Context c, String appBaseUrl) {
        c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("appbaseUrlOverride", appBaseUrl).apply();
    }

    public static String getMessengerBaseUrl(Context c) {
        return c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("messengerbaseUrlOverride", getBaseUrl(c));
    }

    public static void setMessengerBaseUrl(Context c, String messengerBaseUrl) {
        c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("messengerbaseUrlOverride", messengerBaseUrl).apply();
    }

    /**
     * The default is the base URL plus the events path, so changing the base URL also moves the
     * default events endpoint.
     */
    public static String getEventsUrl(Context c) {
        return c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("eventsUrlOverride", getBaseUrl(c) + "/rest/data/1/events");
    }

    public static void setEventsUrl(Context c, String eventsUrl) {
        c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("eventsUrlOverride", eventsUrl).apply();
    }

    /**
     * The default list has one entry, which makes replaceApps2Maybe swap only the default apps
     * host.
     */
    public static String getHplList(Context c) {
        return c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("hpl", "https://apps.vendor.example");
    }

    public static void setHplList(Context c, String hplList) {
        c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("hpl", hplList).apply();
    }

    /**
     * Returns 0 when no version code has ever been stored.
     */
    public static int getVC(Context c) {
        return c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt("versioncode", 0);
    }

    public static void setVC(Context c, int vc) {
        c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("versioncode", vc).apply();
    }

    /**
     * Uses newsTs 0 and no compression, and includes the uid through parameterString's shorter
     * overload.
     */
    public static String getAssetsURLServiceUrl(long lastTimeStamp, String appsHostname, Activity activity) {
        return replaceApps2Maybe(assetsURLServicePrefix, appsHostname, activity) + parameterString(lastTimeStamp, 0, activity, false);
    }

    /**
     * Unlike the other builders, the ping URL does not go through replaceApps2Maybe, so only the
     * devel swap can change its host.
     */
    public static String getAppsPingUrl(Activity activity) {
        String url = pingURLPrefix;
        if (useDevelServer()) {
            url = devMarkerReplaceUrl(url);
        }
        return url + parameterString(0, 0, activity, false);
    }

    /**
     * The devel swap runs first. replaceApps2Maybe then takes its devel branch and swaps again,
     * which changes nothing further. packageName goes in unencoded, and URLEncoder.encode throws
     * if setVersion was never called.
     */
    public static String getRateUrl(String appsHostname, int rating, Context context) {
        String url = RATE_THIS_APP_URL;
        if (useDevelServer()) {
            url = devMarkerReplaceUrl(url);
        }
        return replaceApps2Maybe(url, appsHostname, context) + "/" + "?appId=" + FunNetworks.packageName + "&v=" + URLEncoder.encode(version) + "&lv=" + AppConfig.getSabretoothVersion() + "&uid=" + Util.getUID() + "&stars=" + rating + "&devel=" + false + (accountId != null ? "&acId=" + accountId : "");
    }

    /**
     * Reads the "pPU" preference and falls back to a fixed default link when it is absent.
     */
    public static String getPrivacyPolicyUrl(Context context) {
        return context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("pPU", "http://short.vendor.example/privacy-policy");
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String useragent) {
        userAgent = useragent;
    }

    public static void setUID(Context context, String uid) {
        Util.saveUID(context, uid);
    }

    /**
     * Passes a null context through to Util.getUDID.
     */
    public static String getUDID() {
        return Util.getUDID(null);
    }

    @Deprecated
    public static String getAndroidId(Context c) {
        return Util.getAndroidId(c);
    }

    public static void setVersion(String vers) {
        version = vers;
    }

    public static String getVersion() {
        return version;
    }

    public static void setPackageName(String name) {
        packageName = name;
    }

    public static String getGridBaseUrlPath() {
        return gridBaseUrlPath;
    }

    public static String getMarketSpecificPlatformUrlPath() {
        return marketSpecificPlatformUrlPath;
    }

    public static String getPlatformUrlPath() {
        return platformUrlPath;
    }

    /**
     * Strips one leading "-" only. For example "-store" gives market path "store" and platform
     * path "Android-store", while null or "" gives plain "Android". This also rebuilds
     * gridBaseUrlPath, overwriting any value set through setGridBaseUrlPath.
     */
    public static void setMarketSpecificPlatformUrlPath(String marketSpecificPath) {
        if (!TextUtils.isEmpty(marketSpecificPath)) {
            marketSpecificPlatformUrlPath = marketSpecificPath.startsWith("-") ? marketSpecificPath.substring(1) : marketSpecificPath;
        } else {
            marketSpecificPlatformUrlPath = "";
        }

        platformUrlPath = PLATFORM + (TextUtils.isEmpty(getMarketSpecificPlatformUrlPath()) ? "" : "-" + getMarketSpecificPlatformUrlPath()) + (DebugUtils.useDevelBeConfiguration() ? DEVEL_PLATFORM_SUFFIX : "");

        gridBaseUrlPath = GRID_URL_BASE + platformUrlPath;

        if (DebugUtils.useDevelBeConfiguration()) {
            Logger.debug(TAG, "Using development Grid / BE configuration");
        }

    }

    /**
     * The next setMarketSpecificPlatformUrlPath call overwrites whatever is set here.
     */
    public static void setGridBaseUrlPath(String baseUrl) {
        gridBaseUrlPath = baseUrl;
    }

    public static void setAdsBuildFlavor(String flavor) {
        adsBuildFlavor = flavor;
    }

    public static void setAssetsURLServicePrefix(String assetsURLServicePrefix) {
        FunNetworks.assetsURLServicePrefix = assetsURLServicePrefix;
    }

    public static void setPingURLPrefix(String pingURLPrefix) {
        FunNetworks.pingURLPrefix = pingURLPrefix;
    }

    /**
     * In devel mode this returns the bare devel host. Otherwise the bare authority matches the
     * default provider through the two-way contains, and its host is replaced by the stored base
     * host without scheme.
     */
    public static String getProperAuthorityURI(Context c) {
        if (useDevelServer()) {
            return FunNetworks.DEVEL_HOST;
        } else {
            return replaceApps2Maybe(FunNetworks.URI_AUTHORITY, getBaseUrl(c), c);
        }
    }

    private static AtomicBoolean subscriptionBundleEnabled = new AtomicBoolean(false);

    public static boolean isSubscriptionBundleEnabled() {
        return subscriptionBundleEnabled.get();
    }

    /**
     * compareAndSet(!v, v) sets v when the current value is the opposite and leaves it alone when
     * it already equals v. Either way the final value is v. A null argument fails on unboxing.
     */
    public static void setSubscriptionBundleEnabled(Boolean subscriptionBundleEnabled) {
        FunNetworks.subscriptionBundleEnabled.compareAndSet(!subscriptionBundleEnabled, subscriptionBundleEnabled);
    }

    public static void setSendCpuInfo (boolean sendCpuInfo) {}

    private static boolean iapu = false;
    private static boolean offers = false;

    /**
     * The value is sent as the "iapu" parameter by parameterString and getNewVideoGalleryUrl.
     */
    public static void setIapu(boolean iapu) {
        FunNetworks.iapu = iapu;
    }

    public static boolean getIapu() {
        return iapu;
    }

    public static void setOffers(boolean offers) {
        FunNetworks.offers = offers;
    }

    private static String accountId;

    public static void setAccountId(String acountId) {
        accountId = acountId;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static void setFrontCamera(boolean frontCamera) {}

    /**
     * Returns "o7msg=1" when Util.hasPhoneRadio is true and "o7msg=0" otherwise, without a leading
     * "&", so the caller adds the separator.
     */
    public static String getO7MsgParam(Context context) {
        return "o7msg=" + (Util.hasPhoneRadio(context) ? "1" : "0");
    }

    /**
     * A new AgeGateInfo is built on every call, so the answer reflects its current stored state.
     */
    public static boolean isAgeGateEnabled(Context context) {
        AgeGateInfo mAgeGateInfo = new AgeGateInfo(context);
        return mAgeGateInfo.canPassAge();
    }

    public static boolean loadUid(Activity activity) {
        return Util.loadUid(activity);
    }

    public static void setOpenItemThroughLinkInterface(OpenItemThroughLinkInterface linkInterface) {
        openItemThroughLinkInterface = linkInterface;
    }

    public static void setOpenTalkingAppLinkInterface(OpenTalkingAppLinkInterface linkInterface) {
        openTalkingAppLinkInterface = linkInterface;
    }

    /**
     * With no handler registered the link is logged and dropped. The handler is kept in a static
     * field until it is replaced.
     */
    public static void openItemThroughLink(String link) {
        if (openItemThroughLinkInterface == null) {
            Logger.error(TAG, "No interface set to open link in wardrobe!");
        } else {
            openItemThroughLinkInterface.openItemThroughLink(link);
        }
    }

    public static void openTalkingAppLink(String link) {
        if (openTalkingAppLinkInterface == null) {
            Logger.error(TAG, "No interface set to open talking app link!");
        } else {
            openTalkingAppLinkInterface.openTalkingAppLink(link);
        }
    }

    public static interface OpenItemThroughLinkInterface {
        public void openItemThroughLink(String itemId);
    }

    public static interface OpenTalkingAppLinkInterface {
        void openTalkingAppLink(String url);
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * The preference and the in-memory flag are both written. The toast is posted to the main
     * thread because a toast needs a looper thread. It appears whenever useDevelServer() is true,
     * so it still shows with false passed if the marker file exists.
     */
    public static void setDevelServerEnabled(final Context context, boolean enableDevelopmentBe) {
        context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(FunNetworks.PREF_USE_DEV_BACKEND, enableDevelopmentBe).apply();
        useDevServer = enableDevelopmentBe;

        if (useDevelServer()) {
            Logger.debug(TAG, "Connecting to development BE");
            Util.postOnMainThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, "Using devel BE", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The file check runs on every call, so creating or deleting the marker takes effect without a
     * restart. packageName must be set, or the path contains "null".
     */
    public static boolean useDevelServer() {
        // a marker file "Android/<package name>.devel" on external storage switches to the devel backend
        return FunNetworks.getDevBackendMarker().exists() || useDevServer;
    }

    /**
     * The path is resolved under the root of external storage, not the app's private directory.
     */
    public static File getDevBackendMarker() {
        return new File(Environment.getExternalStorageDirectory(), "Android/" + FunNetworks.getPackageName() + ".devel");
    }

    /**
     * Reads the stored "jsonResponse" object. Any exception, including a null result being
     * dereferenced, is swallowed and yields null.
     */
    public static String getCC(Context c) {
        String cc = null;
        try {
            JSONResponse jsonResponse = Util.JSONToObj(c, "jsonResponse", JSONResponse.class);
            cc = jsonResponse.clientCountryCode;
        } catch (Exception e) {

        }
        return cc;
    }

    /**
     * The public field name must match the clientCountryCode key in the stored JSON for
     * Util.JSONToObj to fill it.
     */
    public static class JSONResponse implements NonObfuscatable {
        public String clientCountryCode;
    }

    public static final String PREF_GOT_NOTIFICATION = "gotNotification";

    public static final int AGE_GATE_YEAR_OF_BIRTH_UNKNOWN = -1;

    /**
     * aid is set by updateStats and keeps its last value when no advertising info is available.
     * adsBuildFlavor defaults to "" and is sent as "bld".
     */
    private static String aid, adsBuildFlavor = "";
    public static String sv;
    private static boolean iBAD = false;

    /**
     * The metrics and screen size are fetched only on the first call, while gplay, market and aid
     * are recomputed on every call.
     */
    public static void updateStats(Context c) {
        if (metrics == null) {
            metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // Orientation is normalised. A landscape 1920x1080 reading gives width 1080 and height
            // 1920, the same as portrait.
            if (metrics.widthPixels < metrics.heightPixels) {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            } else {
                height = metrics.widthPixels;
                width = metrics.heightPixels;
            }
        }
        gplay = FunNetworks.getGplay(c);

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName()));
        PackageManager manager = c.getPackageManager();
        FunNetworks.market = !manager.queryIntentActivities(market, 0).isEmpty();

        AdvertisingIdInfo adInfo = AdvertisingIdUtils.getAdvertisingIdInfo();
        if (adInfo != null) {
            // A limited-tracking id gets a "-" prefix, so id X becomes "-X" before
            // UserIdConverter.udidToUid converts it.
            aid = (adInfo.isLimitAdTrackingEnabled() ? "-" : "") + adInfo.getId();
        }
    }

    /**
     * Calls updateStats first so metrics, gplay and aid are ready. appStore is null before
     * setMarketSpecificPlatformUrlPath has run and "" after an empty call, and "" still adds an
     * empty "appStore=". When aid is absent the encrypted android id parameter takes its place.
     */
    public static String getNewVideoGalleryUrl(Context c, String appsHostname, long videoGalleryTs) {
        updateStats(c);

        boolean devel = DebugUtils.useDevelBeConfiguration();
        String appStore = getMarketSpecificPlatformUrlPath();
        String url = NEW_VIDEO_GALLERY_URL;
        if (FunNetworks.useDevelServer()) {
            url = FunNetworks.devMarkerReplaceUrl(url);
        }
        String reportingId = Util.getReportingID(c);
        Logger.debug("==UID==", "Encrypting aid %s", aid);
        return replaceApps2Maybe(url, appsHostname, c) + "/" + "?appId=" + FunNetworks.packageName + "&appVersion=" + URLEncoder.encode(version) + "&lv=" + AppConfig.getSabretoothVersion() + "&uid=" + getUDID() +
                "&devel=" + devel + "&platform=android" +
                (appStore != null ? "&appStore=" + appStore : "") +
                "&model=" + URLEncoder.encode(Build.MODEL) + "&os=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE)
                + "&lc=" + Util.getO7LanguageCodeParam() + "&iapu=" + iapu + "&vgTs=" + videoGalleryTs + "&gplay=" + gplay
                + "&cc=" + Locale.getDefault().getCountry() + "&jb=" + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) + "&wifi=" + Util.isWifi(c)
                + "&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + "," + (Util.isNonARMArchitecture() ? "0" : "1") + ",1"
                + "&w=" + width + "&h=" + height + "&ssf=" + (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + FunNetworks.metrics.densityDpi
                + "&agp=" + AgeGateInfo.getStoredAgeGatePassed(c) + "&tzo=" + timeZoneOffset
                + (aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, c)) : getAndroidIdParam(c))
                + (reportingId == null ? "" : "&rId=" + URLEncoder.encode(reportingId)) + "&iBAD=" + iBAD + (accountId != null ? "&acId=" + accountId : "");
    }

    /**
     * Follows the same pattern as the video gallery URL, adding a fresh "ts", the SDK level, iape,
     * the o7msg flag and the caller's last update time. appStore is appended even when null, which
     * gives "null".
     */
    public static String getO7InterstitialUrl(String url, Activity activity, String hostname, long lastUpdateMillis) {
        updateStats(activity);

        boolean devel = DebugUtils.useDevelBeConfiguration();
        String appStore = FunNetworks.getMarketSpecificPlatformUrlPath();
        String tempUrl = url;

        if (FunNetworks.useDevelServer()) {
            tempUrl = FunNetworks.devMarkerReplaceUrl(tempUrl);
        }
        Logger.debug("==UID==", "Encrypting aid %s", aid);
        return replaceApps2Maybe(tempUrl, hostname, activity) + "/" + "?devel=" + devel + "&ts=" + System.currentTimeMillis() + "&v=" + URLEncoder.encode(FunNetworks.version) + "&lv=" + AppConfig.getSabretoothVersion()
                + "&uid=" + URLEncoder.encode(FunNetworks.getUDID()) + (aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity)) + "&appname=" + FunNetworks.packageName + "&jb="
                + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) + "&sdk=" + Build.VERSION.SDK + "&appStore=" + appStore
                + "&last_update=" + lastUpdateMillis + "&model=" + URLEncoder.encode(Build.MODEL) + "&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores()
                + "," + (Util.isNonARMArchitecture() ? "0" : "1") + ",1" + "&lc=" + Util.getO7LanguageCodeParam()
                + "&ssf=" + (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + FunNetworks.metrics.densityDpi
                + "&ssc=" + activity.getString(R.string.scaleFactor) + "&w=" + width + "&h=" + height
                + "&wifi=" + Util.isWifi(activity) + "&os=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE)
                + "&gplay=" + gplay + "&iape=" + isIape(activity) + "&" + getO7MsgParam(activity) + "&cc=" + Locale.getDefault().getCountry() + "&tzo=" + timeZoneOffset
                + "&agp=" + AgeGateInfo.getStoredAgeGatePassed(activity) + "&iBAD=" + iBAD + (accountId != null ? "&acId=" + accountId : "");
    }

    /**
     * Uses parameter name "aid" with the id passed through UserIdConverter.
     */
    public static String getAndroidIdParam(Context c) {
        return getAndroidIdParam(c, "aid", true);
    }

    /**
     * Returns "" unless the SDK level is below 26 and the read-phone-state permission is held.
     * Empty, "null" and one fixed id value are also skipped. The empty result lets callers
     * concatenate without checks.
     */
    public static String getAndroidIdParam(Context c, String param, boolean encrypt) {
        String androidIdParam = "";
        if (Build.VERSION.SDK_INT < 26 && Util.hasReadPhoneStatePermission(c)) {
            String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.trim().equals("") && !androidId.equals("9774d56d682e549c") && !androidId.equals("null")) {
                Logger.debug("==UID==", "Encrypting android_id %s", androidId);
                androidIdParam = "&" + param + "=" + URLEncoder.encode(encrypt ? UserIdConverter.udidToUid(androidId.trim(), c) : androidId.trim());
            }
        }
        return androidIdParam;
    }

    /**
     * Uses the same SDK and permission gate as the android id. The serial is appended unencoded as
     * "&sn=".
     */
    public static String getAndroidSerialParam(Context context)
    {
        String androidSerialParam = "";
        if ((Build.VERSION.SDK_INT < 26) && Util.hasReadPhoneStatePermission(context))
        {
            String serialId = Build.SERIAL;

            Logger.debug("==UID==", "Sending Build SERIAL: %s", serialId);

            androidSerialParam = "&sn=" + serialId;
        }

        return androidSerialParam;
    }

    public static String parameterString(long ts, long newsTs, Activity activity) {
        return parameterString(ts, newsTs, activity, false);
    }

    public static String parameterString(long ts, long newsTs, Activity activity, boolean compress) {
        return parameterString(ts, newsTs, activity, compress, true);
    }

    public static String parameterString(long ts, long newsTs, Activity activity, boolean compress, boolean addUdid) {
        return parameterString(ts, newsTs, activity, compress, addUdid, null, GridRefreshReason.NONE);
    }

    /**
     * Compares the SHA-1 of the first signature of the com.android.vending package with a fixed
     * digest. A missing package or any other exception is printed and yields false.
     */
    public static boolean getGplay(Context c) {
        boolean checkSignature = false;
        try {
            PackageInfo sig = c.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);

            if (Util.SHA1(sig.signatures[0].toByteArray()).equals("38918a453d07199354f8b19af05ec6562ced5788")) {
                checkSignature = true;
            }


        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return checkSignature;
    }

    /**
     * The result starts with "/?" so it can follow a base path directly. gridTs comes from the
     * "gridTs" preference, default 0. "rp=true" and "gRT" are added only for the matching refresh
     * reasons, pid only when non-empty, and "anid" carries the unencrypted android id.
     */
    public static String parameterString(long ts, long newsTs, Activity activity, boolean compress, boolean addUdid, String pid, GridRefreshReason gridRefreshReason) {
        updateStats(activity);

        long gridTsFromLocal = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("gridTs", 0);

        Logger.debug("==UID==", "Encrypting aid %s", aid);
        String url = "/" + "?appname=" + FunNetworks.packageName + "&model=" + URLEncoder.encode(android.os.Build.MODEL) + "&sdk="
                + android.os.Build.VERSION.SDK + "&iapu=" + iapu + "&os=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE)
                + "&cc=" + Locale.getDefault().getCountry() + "&lc=" + Util.getO7LanguageCodeParam() + "&v=" + URLEncoder.encode(FunNetworks.version) + (addUdid ? "&uid=" + URLEncoder.encode(FunNetworks.getUDID())
                : "") + (aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity)) + "&last_update=" + ts + "&newsTs=" + newsTs + "&gridTs=" + gridTsFromLocal + "&ts="
                + System.currentTimeMillis() + "&wifi=" + Util.isWifi(activity) + "&cpu=" + Util.getCPUSpeed() + ","
                + Util.getNumCores() + "," + (Util.isNonARMArchitecture() ? "0" : "1") + ",1" + "&lv="
                + AppConfig.getSabretoothVersion() + "&tzo=" + timeZoneOffset + (gridRefreshReason == GridRefreshReason.PUSH_RECEIVED ? "&rp=true" : "") + "&w=" + width + "&h=" + height + "&ssc=" + activity.getString(R.string.scaleFactor) + "&bld=" + adsBuildFlavor + "&gplay=" + gplay + "&market=" + market +
                "&ssf=" + (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + metrics.densityDpi +
                (compress ? "&compression=zip" : "") + "&agp=" + AgeGateInfo.getStoredAgeGatePassed(activity) + (!TextUtils.isEmpty(pid) ? "&pid=" + URLEncoder.encode(pid) : "") + getAndroidIdParam(activity, "anid", false) + getAndroidSerialParam(activity.getApplicationContext()) + "&plv=" + AppConfig.getSabretoothVersion()
                + (sv != null ? "&sV=" + sv : "") + "&iBAD=" + iBAD + (AgeGateInfo.getStoredAgeGateForceShow(activity) ? "&rAG=true" : "") + "&gE=" + activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) + (accountId != null ? "&acId=" + accountId : "")
                + (customGridParams != null ? "&" + customGridParams : "") + (gridRefreshReason != GridRefreshReason.NONE ? "&gRT=" + gridRefreshReason.value() : "");
        // Push extras "pnd" and "pna" are added only for a push-triggered refresh whose launching
        // intent carries extras.
        if ((gridRefreshReason == GridRefreshReason.PUSH_RECEIVED) && (activity.getIntent() != null) && (activity.getIntent().getExtras() != null)) {
            if (activity.getIntent().getExtras().containsKey("pnd"))
                url += "&pnd=" + URLEncoder.encode(activity.getIntent().getExtras().getString("pnd"));
            if (activity.getIntent().getExtras().containsKey("notification_action"))
                url += "&pna=" + URLEncoder.encode(activity.getIntent().getExtras().getString("notification_action"));
        }
        // The value is added unencoded, and only when it is non-null and non-empty.
        String ruid = Util.getRuid(activity);
        if (ruid != null && !ruid.equals(""))
            url += "&ruid=" + ruid;
        return url;

    }

    /**
     * Defaults to false when the "iape" preference was never written.
     */
    private static boolean isIape(Context c) {
        return c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("iape", false);
    }

    /**
     * For example, when only toyTom=5 is stored the result is "&toyTom=5". With no such keys it
     * returns "".
     */
    private static String getToys(Context c) {
        String url = "";
        SharedPreferences settings = c.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        for (int i = 0; i < SUPERSTARS.length; i++)
            if (settings.contains("toy" + SUPERSTARS[i]))
                url += "&toy" + SUPERSTARS[i] + "=" + settings.getLong("toy" + SUPERSTARS[i], 0);
        return url;
    }

    public static void setSv(String sVersion) {
        sv = sVersion;
    }

    public static void setiBAD(boolean ibad) {
        iBAD = ibad;
    }

    /**
     * Swaps every occurrence of the default apps host only. URLs on other hosts, such as the
     * regional or apps2 hosts, pass through unchanged.
     */
    public static String devMarkerReplaceUrl(String testUrl) {
        return testUrl.replace("apps.vendor.example", DEVEL_HOST);
    }

    /**
     * These getters delegate to GridManager and return whatever it currently holds.
     */
    public static String getAdConfig(Context c) {
        return (GridManager.getAdJsonString(c));
    }

    public static String getExtConfig(Context c) {
        return (GridManager.getExtJsonString(c));
    }

    public static String getCdnItemsConfig(Context c) {
        return (GridManager.getCdnItemsConfigurationJsonString(c));
    }

    public static String getUpdateBanner() {
        return GridManager.getUpdateBanner();
    }

    /**
     * Returns null when no redirect URL has been stored.
     */
    public static String getVideoGalleryRedirectUrl(Context context) {
        return context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("videoGalleryRedirectUrl", null);
    }

    private static boolean flurryEnabled = true;

    public static void flurryEnabled(boolean enabled) {
        flurryEnabled = enabled;
    }

    /**
     * The no-argument form logs the flag on each read, and the boolean form sets it. The flag
     * defaults to true.
     */
    public static boolean flurryEnabled() {
        Logger.debug("==870==", "flurryEnabled = %s", flurryEnabled);
        return flurryEnabled;
    }

    /**
     * Each part is cut to 8 characters after ".zip" is removed, e.g. "abcdef123456.zip" gives
     * "abcdef12". vg shows "none" when nothing was extracted.
     */
    public static String getContainerDebugInfo(Activity a) {
        String nc = Util.getLocalSha1(a);
        String vg = a.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("videoGalleryLastExtractedZip", "none").replace(".zip", "");
        if (nc.length() > 8) {
            nc = nc.substring(0, 8);
        }
        if (vg.length() > 8) {
            vg = vg.substring(0, 8);
        }
        return "nc = " + nc + ", vg = " + vg;
    }

    /**
     * Reads a separate preferences file, not "prefs", and returns -1 when no year has been stored.
     */
    public static int getAgeGateYearOfBirth(Activity a) {
        return a.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).getInt("ageGateYearOfBirth", AGE_GATE_YEAR_OF_BIRTH_UNKNOWN);
    }

    public static String getInterstitialTimeouts() {
        return GridManager.getInterstitialTimeouts();
    }

    public static String getRewardedClipsCaps() {
        return GridManager.getRewardedClipsCaps();
    }

    public static String getIapuPacks(Context context) {
        return GridManager.getIapuPacks(context);
    }

    public static boolean isUidAvailable() {
        return Util.isUidAvailable();
    }
}
