/*
 * Holds the advertising ID, the limit ad tracking flag and a usability flag; here the refresh only
 * logs, so the fields keep whatever callers set.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.funnetworks.util.Logger;

public class O7AdInfo {

  public static final String TAG = Logger.createTag(O7AdInfo.class);

  public String ID;
  public boolean isLAT;
  public boolean canUse = true;

  private Handler handler;

  /**
   * Static, so a callback set through any instance replaces it for all instances.
   */
  private static O7AdInfoUpdatedCallback mCallback;

  public O7AdInfo(Handler handler) {
    this.handler = handler;
  }

  @Override
  public String toString() {
    return "ID = " + ID + ", isLat = " + isLAT + ", " + "canUse = " + canUse;
  }

  /**
   * Set the callback to be invoked, when o7AdsInfo is updated
   */
  public void setStatusUpdatedCallback(O7AdInfoUpdatedCallback cb) {
    mCallback = cb;
  }

  /**
   * Refreshes O7AdsInfo data. Does nothing in core.
   */
  public synchronized void refreshO7AdsInfo(final Context context) {
    Logger.debug(TAG, "refreshO7AdsInfo(), doing nothing here in core");
  }

}
