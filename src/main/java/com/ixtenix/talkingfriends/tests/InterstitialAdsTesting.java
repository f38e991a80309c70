/*
 * Accepts an activity and an interstitial and offers start, loaded and closed callbacks, all of
 * which do nothing.
 */
package com.ixtenix.talkingfriends.tests;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.Interstitial;

public class InterstitialAdsTesting {
	
	public InterstitialAdsTesting(Activity activity, Interstitial interstitial) {}
	
	public void start() {}
	
	public void onInterstitialLoaded() {}
	
	public void onInterstitialClosed() {}
}
