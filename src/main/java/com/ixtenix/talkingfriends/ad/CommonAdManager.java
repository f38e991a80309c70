/*
 * Base for AdManager whose constructor ignores its arguments and only sets the FunNetworks ads
 * build flavor to "core", so every AdManager construction does this first.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;

abstract class CommonAdManager {
    CommonAdManager(AdInterfaces.AdManagerCallback c, int idActiveAd, int idInactiveAd) {
        FunNetworks.setAdsBuildFlavor("core");
    }

    public static void setAgeGateUserGender(Activity activity, int ageGateUserGender) {
     }
}
