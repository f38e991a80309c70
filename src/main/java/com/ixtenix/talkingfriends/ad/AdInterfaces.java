/*
 * Declares the callback and listener contracts the ad layer uses to talk to its host.
 * AdManagerCallback is the broad set of preference, logging, pause, menu, interstitial and drawing
 * hooks a host supplies. The small single-method interfaces let ad code hook into back presses,
 * focus changes, activity starts and content-view lookup. AdManager re-declares each of these as
 * an empty nested sub-interface, and the registration methods here take those AdManager versions,
 * so a listener must implement the AdManager variant to be registered.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.util.Set;

public interface AdInterfaces {

    public interface UnityAdManagerCallback {
        void interstitialWasNotShown();
        void interstitialWasClosed();
    }

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    public interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    public interface AdLabelListener {
        public void adLabelHeightChanged(int heightPX);
    }

    public interface StartActivityIntercept {
        boolean startActivityForResult(Intent intent, int requestCode);
    }

    public interface FindContentIntercept {
        View findContentView(ViewGroup root);
    }

    /**
     * AdManager's constructor stores the instance it receives in a static field, so static helpers
     * such as AdManager.isAdTrackingDisabled see whichever callback was passed to the most
     * recently constructed AdManager.
     */
    public interface AdManagerCallback {

        /**
         * AdManager.isAdTrackingDisabled reads the boolean key "adTrackingDisabled" (default
         * false) from these preferences, so this must return non-null once an AdManager exists.
         */
        public SharedPreferences getPreferences();
        public String getPreferencesName();
        public int getExchangeRate(String currency);
        public Interstitial getInterstitial();
        public AdManager getAdManager();

        public void houseAdClicked();
        public void clipLoaded(String clipProviderName);
        public void gotMiscPoints(String source, int points);

        public void gotClipPoints(ClipProvider clipProvider, int points);
        public void gotPoints(OfferProvider offerProvider, int points);

        public void softPause();
        public void softResume();
        public boolean isAppSoftPaused();

        public boolean isInDebugMode();

        public boolean useOffers();

        /**
         * These come in add/remove pairs, plus one set variant for back presses; each takes
         * AdManager's nested listener type, not the AdInterfaces base type.
         */
        public void setOnBackPressedListener(AdManager.OnBackPressedListener l);
        public void addOnBackPressedListener(AdManager.OnBackPressedListener l);
        public void removeOnBackPressedListener(AdManager.OnBackPressedListener l);
        public void addOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener l);
        public void removeOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener l);

        public boolean wardrobeItemExists(String item);
        public Activity getActivity();
        public void forceGridCheck();
        public boolean isRecording();
        public boolean positionInKeywords(String position, Set<String> kws);
        public void incMenuDisabled();
        public void removeOtherViews();
        public void interstitialLoaded();
        public void interstitialShown();

        public void logEvent(String event, Object... o);
        public void logFirebaseEvent(String event, Bundle bundle);
        public void addStartActivityIntercept(AdManager.StartActivityIntercept intercept);
        public void removeStartActivityIntercept(AdManager.StartActivityIntercept intercept);
        public void addFindContentIntercept(AdManager.FindContentIntercept intercept);
        public void removeFindContentIntercept(AdManager.FindContentIntercept intercept);
        public String getUserAgent();
        public String getAppName();
        public void setupBackground(boolean value);
        public void decMenuDisabled();
        public boolean canShowInterstitial();
        public boolean ignoreInterstitialLoadInterval();
        public boolean shouldStartAdsImmediately();
        public String getSharedPreferencesName();
        public void startDrawing();
        public void stopDrawing();
        public W3iSessionManager getW3iSessionManager();
    }
}
