package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.content.Intent;

import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseInterstitial {

    // Static and never assigned here; it stays null until set elsewhere.
    public static List<String> s2sProviders;

    public BaseInterstitial(AdManager.AdManagerCallback callback) {
    }

    // Always false; no interstitial is ever shown.
    public boolean showAd() {
        return false;
    }

    public void fetchAd() {
    }

    /**
     * @param scene used ONLY for analytics
     */
    public void fetchAdWithScene(String scene) {
    }

    public void fetchAd(boolean ignoreOnePerSessionRule) {
    }

    /**
     * @param scene used ONLY for analytics
     */
    public void fetchAd(boolean ignoreOnePerSessionRule, String scene) {
    }

    /**
     * Should be called from the activity onActivity result method.
     *
     * @param intent The intent received with the callback
     * @return true if interstitials callback was received, false otherwise
     */
    public boolean hasReturned(Intent intent) {
        return false;
    }

    // Always false, so callers never take the O7 interstitial path.
    public static boolean shouldUseO7Interstitials(Activity main) {
        return false;
    }

    public void hideAd() {
    }

    public void onPause(Activity main) {
    }

    public void onResume(Activity main) {
    }

    public void onStart(Activity main) {
    }

    public void onStop(Activity main) {
    }

    public void onDestroy(Activity main) {
    }

    /**
     * Gets all available providers
     *
     * @return list of name of providers
     */
    public static String[] getAvailableProviders() {
        return new String[]{"None available"};
    }

    public static void disable() {
    }

    public boolean haveAd() {
        return false;
    }

    public void stopFetching() {
    }

    public boolean shouldIgnoreOnePerSessionRule() {
        return false;
    }

    // -1 means no ad has been shown.
    public long getLastAdShown() {
        return -1;
    }

    // -1 means unknown.
    public long getAdFullScreenTimespan() {
        return -1;
    }

    // Always false; no provider can be chosen manually.
    public boolean setManuallySelectedProvider(String s) {
        return false;
    }

    public interface Ads {

        void onPause();
        void onResume();
        String getGridName();
        String getName();

        /**
         * Called when provider is initialized
         */
        void init();

        /**
         * Return new instance of current Ads class.
         *
         * @return Instance of current Ads class.
         */
        public Ads newInstance();

        /**
         * Check if ad has already been fetched but not displayed.
         *
         * @return yes if has ad
         */
        public boolean haveAd();

        /**
         * Display an ad if one is available. If not, go on and do nothing.
         */
        public boolean showAd();

        void hideAd();

        /**
         * count is passed on to the loader; its meaning is up to the implementation.
         */
        void loadAd(int count);

        public void setGridParams(String gridParams);

        public void setGridName(String value);

        public String getStatsName();

        public void setScene(String scene);

        public void logClosedEvent();

        public void logClickedEvent();

        public void logShownEvent(String scene);

        public void finish();

        public boolean canFetchNewAd();

        public void disable();

        public boolean disabled();

        public void expire();

        public void invalidate();

        public void fetchAd();
    }
}
