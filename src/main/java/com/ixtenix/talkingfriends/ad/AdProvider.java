/*
 * Defines what an ad provider must offer its manager: names for logging and grid lookup, a weight
 * with delta and index for ranking, load-state markers with a last load time, a show quota,
 * show/hide/resume hooks and its pixel size. Because it extends Comparable, providers can be
 * sorted, with the order left to each implementation.
 */
package com.ixtenix.talkingfriends.ad;

public interface AdProvider extends Comparable<AdProvider> {

    public void setup();
    public String getName();
    public String getName(int httpCode);
    public String getGridName();

    public float getWeight();
    public void setWeight(float weight);
    public void setIndex(int index);
    public void setWeightDelta(float delta);

    public void markLoadFailed();
    public void markLoadedOK();
    public void adFailed();
    public void markStartLoading();
    public long getLastLoadTime();

    public void resetShowQuota();
    public void spendShowQuota();

    public void onHide(AdProvider nextActive);
    public boolean invalidateOnPause();
    public void onShow();
    public void onResume();

    public boolean requestFreshAd();

    int getWidth();
    int getHeight();

    public boolean isOffLine();

    public boolean isEnabled();
    public boolean isShowQuotaSpent();

    boolean useAdLabelMargin();

    int getFingerPrint();
}
