/*
 * Extends the shared age-gate info with an app-level ad tracking switch and the advertising info,
 * and decides for one ad provider whether tracked ads may be used. It returns the first reason
 * that blocks them, or PASSED.
 */
package com.ixtenix.ads.utils;

import android.content.Context;

import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AgeGateInfo extends com.ixtenix.funnetworks.agegate.AgeGateInfo implements
    NonObfuscatable {

  private static final String TAG = Logger.createTag(AgeGateInfo.class);
  /**
   * App-level tracking switch, on by default; consulted only outside GDPR countries.
   */
  private boolean mEnableAdTracking = true;
  private O7AdInfo mO7AdInfo;

  public AgeGateInfo(O7AdInfo info, Context context) {
    super(context);
    mO7AdInfo = info;
  }

  public boolean getAdTrackingEnabledStatus() {
    return mEnableAdTracking;
  }

  public void setAdTrackingEnabledStatus(boolean adTrackingEnabled) {
    mEnableAdTracking = adTrackingEnabled;
  }

  public O7AdInfo getO7AdInfo() {
    return mO7AdInfo;
  }

  /**
   * Returns #AdapterSkipReason instance based on age and app-settings/os-settings
   */
  public AdapterSkipReason canTrackAndShowAgeGatePassedAds(final String adProvider) {

    // Checks run in a fixed order: age gate, limit ad tracking on the device, failure in other
    // apps, then GDPR consent in GDPR countries or the app tracking switch elsewhere.
    if (getAgeGateState() != AgeGateState.AGE_GATE_PASSED) {
      Logger.debug(TAG, "User did not pass age by being over 13. Returning false for age gate");
      return AdapterSkipReason.AGE_GATE_FAILED;
    } else if (mO7AdInfo != null && !mO7AdInfo.isLAT) {
      if (didFailAgeGateInOtherApps()) {
        Logger.debug(TAG, "User failed age gate in some other app. Returning false for age gate");
        return AdapterSkipReason.AGE_GATE_FAILED_IN_OTHER_APPS;
      } else {
        if (isGdprCountry()) {
          Logger.debug(TAG, "Checking for GDPR consent");
          if (!haveConsentForProvider(adProvider)) {
            Logger.debug(TAG, "User not consented");
            return AdapterSkipReason.CONSENT_FAILED;
          }
        } else {
          Logger.debug(TAG, "Checking for IBA opt out");
          if (!getAdTrackingEnabledStatus()) {
            Logger.debug(TAG, "AdTracking is disabled in app settings. Returning false for age gate");
            return AdapterSkipReason.IBA_OPT_OUT_SETTINGS;
          }
        }
        return AdapterSkipReason.PASSED;
      }
    } else {
      Logger.debug(TAG, "AdTracking is disabled in Google settings. Returning false for age gate");
      return AdapterSkipReason.IBA_OPT_OUT_PHONE;
    }

  }

}
