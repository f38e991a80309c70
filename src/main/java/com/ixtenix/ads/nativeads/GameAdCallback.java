/*
 * Abstract receiver that is handed a GameAdsInfo through forwardAdsInfo.
 */
package com.ixtenix.ads.nativeads;

public abstract class GameAdCallback {
  public abstract void forwardAdsInfo(GameAdsInfo adsInfo);
}
