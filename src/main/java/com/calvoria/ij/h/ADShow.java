/*
 * Every request follows one path. seed gives a rising counter, the selector built from the
 * configuration uses it to pick a platform for the position, and a switch creates that platform's
 * ad class in the shared group. Interstitials and splashes wrap the caller's listener in one that,
 * on error, asks the selector for the next platform and creates the ad again there. The wrapper
 * remembers the platform tried first and stops when the order returns to it. Reward does the same
 * inside one object that keeps its state across loads. Until init runs, the selector is built from
 * an empty array.
 */
package com.calvoria.ij.h;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.ads.AdConfig;
import com.calvoria.ij.ads.PlatformSelector;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.RewardNativeWrap;
import com.calvoria.ij.interstitial.InterstitialAd2;
import com.calvoria.ij.interstitial.InterstitialAdManager;
import com.calvoria.ij.interstitial.NativeSplashAd;
import com.calvoria.ij.interstitial.RewardVideoAd;
import com.calvoria.ij.interstitial.SplashAdController;
import com.calvoria.ij.interstitial.TTInterstitialAd;
import com.calvoria.ij.interstitial.TtBannerAd;
import com.calvoria.ij.interstitial.TtRewardAd;
import com.calvoria.ij.interstitial.TtSplashAd;
import com.calvoria.ij.interstitial.UnifiedBannerAd;
import com.ij.f.d.ad.FadConfig;
import com.ij.f.d.ad.FadSdk;
import com.ij.f.d.http.AdManager2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Front of the ad SDK. init reads the ad configuration (assets/ad_config.json: the ad positions of
 * each platform with their weights); each request picks a platform by weight and creates that
 * platform's ad. When an interstitial, reward video or splash finds no ad, the next platform of
 * the position's order is tried until the order comes back to the first one.
 * Platforms: 1 GDT, 2 TT, 4 FAD (the own ad server: string resources "fad_server" and
 * "fad_config", the FadConfig JSON).
 */
public final class ADShow {
    /** Group of the configuration that the front's requests use. */
    static final String GROUP = "GroupIndex";
    private static final String CONFIG_ASSET = "ad_config.json";
    private static final ADShow INSTANCE = new ADShow();
    /**
     * Built from an empty array so that requests made before init still find a selector; init
     * replaces it.
     */
    static PlatformSelector selector = new PlatformSelector(new JSONArray());
    private static float nativeVersion;
    /** Native reward ads handed to the screen that plays them, by key. */
    private static final Map<String, Object> rewardNatives = new HashMap<>();
    /**
     * The counter behind seed; only seed touches it, under the instance lock.
     */
    private int requests;

    /** A banner as the front hands it out. */
    public interface ADBanner {
        void loadAd();

        void removeBanner();

        void setRefresh(int refresh);
    }

    /** A reward video as the front hands it out. */
    public interface ADReward {
        void loadAd();

        boolean showAd();
    }

    private ADShow() {
    }

    public static ADShow getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the ad configuration and keeps the TT app id where the TT classes read it (default
     * preferences "APPID2").
     */
    public static void init(Context context) {
        // Stays an empty array when the asset is missing or is not valid JSON, so the selector and
        // the TT id search below still run.
        JSONArray config = new JSONArray();
        try {
            InputStream in = context.getAssets().open(CONFIG_ASSET);
            // available() is taken as the full length of the asset, and the loop reads until that
            // many bytes are in, because one read may return fewer.
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            in.close();
            config = new JSONArray(new String(data, "UTF-8"));
        } catch (Exception e) {
            NSLog.e("ad", "ad config", e);
        }
        selector = new PlatformSelector(config);
        String ttAppId = "";
        // Scans the Data.GroupIndex list of every config entry and stops at the first entry with
        // AdPlatform 2. That entry's AppID is stored, or "" when no such entry exists, replacing
        // any earlier value.
        for (int i = 0; i < config.length() && ttAppId.isEmpty(); i++) {
            JSONObject groups = config.optJSONObject(i) == null ? null : config.optJSONObject(i).optJSONObject("Data");
            JSONArray entries = groups == null ? null : groups.optJSONArray(GROUP);
            for (int j = 0; entries != null && j < entries.length() && ttAppId.isEmpty(); j++) {
                JSONObject entry = entries.optJSONObject(j);
                if (entry != null && entry.optInt("AdPlatform") == 2) {
                    ttAppId = entry.optString("AppID", "");
                }
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("APPID2", ttAppId).apply();
        // A missing "fad_server" resource keeps AdManager2's current host, and a missing
        // "fad_config" builds FadConfig from an empty JSON object. The package name is then set
        // from the context, overriding any value in that JSON.
        AdManager2.host = setting(context, "fad_server", AdManager2.host);
        FadConfig fad = FadConfig.FadConfigBuilder.fromJson(setting(context, "fad_config", "{}"));
        fad.packageName = context.getPackageName();
        FadSdk.init(context, fad);
    }

    /** A string resource of the app by name, or def. */
    private static String setting(Context context, String name, String def) {
        // getIdentifier returns 0 for a missing resource, and 0 selects def.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? def : context.getString(id);
    }

    public static void setNativeVersion(Context context, float version) {
        nativeVersion = version;
    }

    /**
     * Whether the ad classes send their statistics to the report server (bool resource
     * "ij_report").
     */
    public static boolean isRt(Context context) {
        if (context == null) {
            return false;
        }
        int id = context.getResources().getIdentifier("ij_report", "bool", context.getPackageName());
        // Also false when the resource is missing; a resource that exists gives its value.
        return id != 0 && context.getResources().getBoolean(id);
    }

    public AdConfig getSlot(Context context, int positionType, String group, int platform) {
        // The context is not used; the selector answers from the configuration alone.
        return selector.getPlatformEntry(positionType, group, platform);
    }

    public String getAppId(Context context, int positionType, String group, int platform) {
        AdConfig entry = getSlot(context, positionType, group, platform);
        // No entry for the position, group and platform gives "".
        return entry != null ? entry.appId : "";
    }

    public String getPOSID(Context context, int positionType, String group, int platform) {
        AdConfig entry = getSlot(context, positionType, group, platform);
        return entry != null ? entry.positionCode : "";
    }

    /**
     * Store, read and remove entries of the static map by key; an entry stays until rRNM removes
     * it.
     */
    public void wRNM(String key, RewardNativeWrap wrap) {
        rewardNatives.put(key, wrap);
    }

    public Object gRNM(String key) {
        return rewardNatives.get(key);
    }

    public void rRNM(String key) {
        rewardNatives.remove(key);
    }

    private synchronized int seed() {
        // Keeps the counter within 1 to Integer.MAX_VALUE without overflow: at MAX_VALUE,
        // MAX_VALUE % MAX_VALUE is 0, so the next seed is 1.
        requests = requests % Integer.MAX_VALUE + 1;
        return requests;
    }

    public ADBanner addBanner(Activity activity, ViewGroup container, boolean autoShow, ADListener listener) {
        // Platform 2 gets the TT banner; every other value gets the unified banner.
        int platform = selector.pickBannerPlatform(seed(), GROUP);
        try {
            switch (platform) {
                case 2:
                    return new TtBannerAd(activity, container, autoShow, GROUP, listener);
                default:
                    return new UnifiedBannerAd(activity, container, autoShow, GROUP, listener);
            }
        } catch (Exception e) {
            NSLog.e("ad", "addBanner " + platform, e);
            // A constructor that throws yields a NoAd whose methods do nothing, so callers never
            // get null; the listener is not told of this failure.
            return new NoAd();
        }
    }

    public void addInterstitial(Activity activity, boolean autoShow, ADListener listener) {
        interstitial(activity, autoShow, listener, selector.pickInterstitialPlatform(seed(), GROUP), 0);
    }

    private void interstitial(final Activity activity, final boolean autoShow, final ADListener listener,
                              final int platform, int first) {
        // A first of 0 marks the first attempt, so start becomes the platform picked here; retries
        // pass start on unchanged.
        final int start = first == 0 ? platform : first;
        ADListener rotating = new ADListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onError(ADError error) {
                // Example: the picked platform is 2 and the selector then names 4, then 1, then 2.
                // Failures create ads on 4 and then on 1, and the failure on 1 reaches the
                // caller's listener because the next platform equals start. A -1 from the selector
                // ends the chain at once.
                int next = selector.getNextInterstitialPlatform(GROUP, platform);
                if (next == -1 || next == start) {
                    listener.onError(error);
                } else {
                    interstitial(activity, autoShow, listener, next, start);
                }
            }

            @Override
            public void onClose() {
                listener.onClose();
            }
        };
        try {
            switch (platform) {
                case 2:
                    new TTInterstitialAd(activity, autoShow, GROUP, rotating);
                    break;
                case 4:
                    new InterstitialAd2(activity, autoShow, GROUP, rotating);
                    break;
                default:
                    new InterstitialAdManager(activity, autoShow, GROUP, rotating);
            }
        } catch (Exception e) {
            // An exception while creating the ad is only logged; the listener hears nothing, so
            // the chain also ends here.
            NSLog.e("ad", "addInterstitial " + platform, e);
        }
    }

    public ADReward addRewardVideo(Activity activity, boolean autoShow, ADRewardListener listener) {
        return new Reward(activity, autoShow, listener, selector.pickRewardPlatform(seed(), GROUP));
    }

    public void addSplash(Activity activity, ViewGroup container, View skipView, int fetchDelay, boolean isStretch,
                          ADSplashListener listener) {
        splash(activity, container, skipView, fetchDelay, isStretch, listener, selector.pickSplashPlatform(seed(), GROUP), 0);
    }

    private void splash(final Activity activity, final ViewGroup container, final View skipView, final int fetchDelay,
                        final boolean isStretch, final ADSplashListener listener, final int platform, int first) {
        // Same rule as for interstitials: 0 marks the first attempt, and later attempts keep the
        // first platform as start.
        final int start = first == 0 ? platform : first;
        ADSplashListener rotating = new ADSplashListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onError(ADError error) {
                // Each failed platform moves on to the next one the selector names; a -1 or a
                // return to start reports the last error to the caller.
                int next = selector.getNextSplashPlatform(GROUP, platform);
                if (next == -1 || next == start) {
                    listener.onError(error);
                } else {
                    splash(activity, container, skipView, fetchDelay, isStretch, listener, next, start);
                }
            }

            @Override
            public void onDismissed() {
                listener.onDismissed();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onClicked() {
                listener.onClicked();
            }
        };
        try {
            switch (platform) {
                case 2:
                    new SplashAdController(activity, container, skipView, fetchDelay, isStretch, GROUP, rotating);
                    break;
                case 4:
                    new TtSplashAd(activity, container, skipView, fetchDelay, isStretch, GROUP, rotating);
                    break;
                default:
                    new NativeSplashAd(activity, container, skipView, fetchDelay, isStretch, GROUP, rotating);
            }
        } catch (Exception e) {
            // As with interstitials, an exception while creating the ad is only logged and the
            // listener is not called.
            NSLog.e("ad", "addSplash " + platform, e);
        }
    }

    /**
     * The reward video handed to the caller: it holds the current platform's ad and moves to the
     * next platform when one finds no ad.
     */
    private static final class Reward implements ADReward, ADRewardListener {
        private final Activity activity;
        private final boolean autoShow;
        private final ADRewardListener listener;
        /**
         * Platform of the current ad; onError moves it forward, and it stays there for later
         * loads.
         */
        private int platform;
        /**
         * Platform where the current round of tries began; loadAd resets it, so each load can
         * cycle through the order once.
         */
        private int first;
        /**
         * Null when the current platform's class failed to construct; loadAd tries again, and
         * until then showAd returns false.
         */
        private AReward ad;

        Reward(Activity activity, boolean autoShow, ADRewardListener listener, int platform) {
            this.activity = activity;
            this.autoShow = autoShow;
            this.listener = listener;
            this.platform = platform;
            this.first = platform;
            ad = create();
        }

        private AReward create() {
            try {
                switch (platform) {
                    case 2:
                        // Passing this makes Reward the platform ad's listener, so the rotation in
                        // onError sees every failure first.
                        return new TtRewardAd(activity, autoShow, GROUP, this);
                    default:
                        return new RewardVideoAd(activity, autoShow, GROUP, this);
                }
            } catch (Exception e) {
                NSLog.e("ad", "addRewardVideo " + platform, e);
                return null;
            }
        }

        @Override
        public void loadAd() {
            // A new load starts a new round from whichever platform the last round reached, not
            // from the one picked at creation.
            first = platform;
            if (ad == null) {
                ad = create();
            }
            if (ad != null) {
                ad.loadAd();
            }
        }

        @Override
        public boolean showAd() {
            // False when no ad exists or when the platform ad shows nothing.
            return ad != null && ad.showAd();
        }

        @Override
        public void onSuccess() {
            listener.onSuccess();
        }

        @Override
        public void onError(ADError error) {
            int next = selector.getNextRewardPlatform(GROUP, platform);
            if (next == -1 || next == first) {
                listener.onError(error);
            } else {
                platform = next;
                // If creation fails on the next platform, ad stays null, nothing loads and the
                // listener is not told; a later loadAd retries from this platform.
                ad = create();
                if (ad != null) {
                    ad.loadAd();
                }
            }
        }

        @Override
        public void onClose() {
            listener.onClose();
        }

        @Override
        public void onReward() {
            listener.onReward();
        }
    }

    /** Stands for a banner whose platform class could not be created. */
    private static final class NoAd implements ADBanner {
        @Override
        public void loadAd() {
        }

        @Override
        public void removeBanner() {
        }

        @Override
        public void setRefresh(int refresh) {
        }
    }
}
