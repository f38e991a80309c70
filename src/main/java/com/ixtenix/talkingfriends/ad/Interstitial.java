/*
 * Public interstitial type that passes the callback to BaseInterstitial and inherits all behavior
 * unchanged.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

public class Interstitial extends BaseInterstitial {

    public Interstitial(AdManager.AdManagerCallback callback) {
        super(callback);
    }
}
