/*
 * Exposes the ad manager API the app calls for setup, lifecycle, visibility, age gate and tracking
 * settings. Most methods have empty bodies, and the queries return fixed answers: no over-13
 * positions, no full-page ads, an ad height of -1 and an age gate that reads as never used. The
 * real state is static: the constructor stores the host callback after CommonAdManager sets the
 * ads build flavor, and a tracking flag is combined with a stored preference in
 * isAdTrackingDisabled. Nested interfaces extend the AdInterfaces contracts so callers can name
 * them through AdManager.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;

import com.ixtenix.funnetworks.tracker.EventTracker;

import java.util.List;

@SuppressWarnings("UnusedParameters")
public class AdManager extends CommonAdManager {

    public static final boolean IS_FAKE = true;

    public static List<String> s2sProviders;

    public static String[] availableProviders = new String[]{"None available"};

    public boolean adsAtBottom;

    /**
     * Static, so every constructor call overwrites it and all instances share it;
     * getAdManagerCallback and isAdTrackingDisabled read it.
     */
    private static AdManagerCallback adManagerCallback;

    /**
     * Age gate states 0 to 3; the getters below always report AGE_GATE_NEVER_USED and the setters
     * have empty bodies, so no other state is ever returned.
     */
    public static final int AGE_GATE_NEVER_USED = 0;
    public static final int AGE_GATE_PASSED = 1;
    public static final int AGE_GATE_FAILED = 2;
    public static final int AGE_GATE_CANCELLED = 3;

    public AdManager(AdManagerCallback c, int idActiveAd, int idInactiveAd) {
        super(c, idActiveAd, idInactiveAd);
        adManagerCallback = c;
    }

    public synchronized void setupAdProviders(String input, boolean Dev) {
    }

    void addAdView(View adView) {
     }

    public void setUnityAdManagerCallback(final AdManagerCallback unityAdManagerCallback) {
    }

    public void setEventTracker(EventTracker et) {
     }

    public void setGAWifiStateDimension(int cd) {
    }

    public void setAdTypeDimension(int cd) {
    }

    public void setImpressionMetric(int cm) {
    }

    public void setClickMetric(int cm) {
    }

    private void start() {
    }

    public void hideAds() {
    }

    public void showAds() {
    }

    public void newSession() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void term() {
    }

    public synchronized void setupAdProviders() {
    }

    static public boolean canUseOver13AdPositions() {
        return false;
    }

    public static AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    public void registerAdLabelListener(AdInterfaces.AdLabelListener adLabelListener) {
    }

    public int getAdHeightPX() {
        return -1;
    }

    public boolean useCMAds() {
        return false;
    }

    public boolean canShowFullPageAd() {
        return false;
    }

    public static void fitHeight(boolean b) {
    }

    public void setMarketSpecificGridString(String marketSpecificGridString) {
    }

    public void setBannerDisabled(boolean bannerDisabled) {
    }

    /**
     * Process-wide flag set through setAdTrackingDisabled and kept apart from the stored
     * preference; isAdTrackingDisabled merges the two.
     */
    private static boolean adTrackingDisabled;

    public static void setAdTrackingDisabled(boolean adTrackingDisabled) {
        AdManager.adTrackingDisabled = adTrackingDisabled;
    }

    public static boolean getAdTrackingDisabled() {
        return adTrackingDisabled;
    }

    /**
     * Tracking counts as disabled if either source says so: preference false and flag true gives
     * true, and only both false gives false. Requires an AdManager to have been constructed first,
     * since the preference is read through the static callback.
     */
    public static boolean isAdTrackingDisabled() {
        boolean adTrackingDisabledNonUnityApp = adManagerCallback.getPreferences().getBoolean("adTrackingDisabled", false);
        boolean adTrackingDisabledUnityApp = getAdTrackingDisabled();
        return adTrackingDisabledNonUnityApp || adTrackingDisabledUnityApp;
    }

    public static void setAgeGateState(Activity activity, int ageGateUserState) {

        }

    public static void setAgeGateState(Activity activity, int ageGateUserState, int yearOfBirth) {
    }

    public void setAgeGateState(int ageGateState) {
    }

    public static int getAgeGateState(Activity activity) {
        return AGE_GATE_NEVER_USED;
    }

    public static int getAgeGateState() {
        return AGE_GATE_NEVER_USED;
    }

    public void onLayout(int l, int t) {
    }

    public void forceLoadNewAd () {
    }

    public interface AdManagerCallback extends AdInterfaces.AdManagerCallback {
    }

    /******************************************************************************************************************
     * Parameters for all AdManager classes
     */

    public interface Parameters extends AdParams {
    }

    public interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener {
    }

    public interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener {
    }

    public interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept {
    }

    public interface FindContentIntercept extends AdInterfaces.FindContentIntercept {
    }
}
