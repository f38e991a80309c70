/*
 * Loads a rewarded ad for one placement key. It prefers the SDK's reward video and falls back to a
 * self-rendered native media ad when the reward position id is empty or the reward load fails
 * three times. Each `loadAd` resets state and builds a fresh SDK object, leaving at most one of
 * `rewardVideoAd` and `nativeAd` set. `retryTask` reloads whichever one is set after `retryDelay`.
 * `showAd` either plays the reward video or registers the chosen native item and listener with
 * `ADShow` under `actionKey`, then starts a portrait or landscape player activity carrying that
 * key. Native status and video-loaded events are broadcast with `actionKey` as the action.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.ads.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.RewardNativeWrap;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdVideoActivity;
import com.calvoria.ij.h.view.AdVideoLandscapeActivity;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.List;

public final class RewardVideoNativeAd extends ARewardNative {
    private RewardVideoAD rewardVideoAd;
    private NativeMediaAD nativeAd;
    private NativeMediaADData nativeData;
    private String rewardPosId = "";
    private String nativePosId = "";
    /**
     * Set by either listener's load callback and cleared at the start of `loadAd`. It gates
     * `showAd` and `getExpireTimestamp`, and decides whether a reward error is a load failure
     * (retry) or a later failure (forwarded).
     */
    private boolean adLoaded;
    /**
     * Both counts start at 1 for the initial request, and `retryTask` increments them before each
     * retry. Errors retry while the count is below 3, so each source gets at most three requests.
     */
    private int videoLoadCount = 1;
    private int nativeLoadCount = 1;
    /**
     * The no-argument `Handler` binds to the looper of the thread that creates this object, so
     * retries run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Wall-clock milliseconds when native ads arrived. It is the base of their 30-minute expiry.
     */
    private long loadTime;
    /**
     * 20000 ms between a failed request and its retry.
     */
    private long retryDelay = 20*1000;
    /**
     * -1 means no slot direction is known, and `showAd` then follows the activity's current
     * orientation. `fetchNativePosId` replaces it with `AdConfig.direction`, where 1 selects
     * portrait and any other value selects landscape.
     */
    private int slotOrientation = -1;
    /**
     * Set to "k_" plus the load time on each native load. It is both the registration key passed
     * to `ADShow` and the broadcast action.
     */
    private String actionKey;


    private RewardVideoNativeAd() {
    }

    /**
     * Retries the reward video whenever `rewardVideoAd` is set. Because the fallback nulls it,
     * retries after switching go to the native ad.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {

            if (activity != null) {
                if (rewardVideoAd != null) {
                    videoLoadCount++;

                    NSLog.i("ad", "rewardLoadCount:" + videoLoadCount);
                    if (isReport){
                        ReportUtil.reportRequest(activity, 1, 8, fetchRewardPosId(activity));
                    }
                    rewardVideoAd.loadAD();
                } else if (nativeAd != null) {
                    nativeLoadCount++;
                    NSLog.i("ad", "nativeLoadCount:" + nativeLoadCount);
                    if (isReport){
                        ReportUtil.reportRequest(activity, 1, 4, fetchNativePosId(activity));
                    }
                    nativeAd.loadAD(3);
                } else {
                    NSLog.i("ad", "no invalid posid");
                }
            } else {
                NSLog.i("ad", "no invalid activiy");
            }
        }
    };

    /**
     * Same lazy caching as `fetchNativePosId`: the first non-empty id is kept, and an empty one is
     * logged and looked up again next time.
     */
    private String fetchRewardPosId(Context context) {
        if (TextUtils.isEmpty(rewardPosId)) {
            rewardPosId = ADShow.getInstance().getPOSID(context, 8, target, 1);
            if (TextUtils.isEmpty(rewardPosId)) {
                NSLog.e("ad", "激励视频广告ID空", new Exception("1->8-> null"));
            }
        }
        return rewardPosId;
    }

    /**
     * Unlike `RewardVideoAd`, no SDK object is built or loaded here; the caller must call
     * `loadAd`. `isReport` is read only after `checkActivity` has not thrown.
     */
    public RewardVideoNativeAd(Activity activity, String sotKey, ADRewardListener l) {
        this.activity = activity;
        listener = l;
        target = sotKey;
        checkActivity();
        isReport = ADShow.isRt(activity);
    }

    private void checkActivity() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adrewardnative.precondition", e);
            throw sneakyThrow(e);
        }
    }

    /**
     * The slot direction is read only when a non-empty id is first resolved. `slotOrientation`
     * therefore stays -1 when there is no id or no slot config.
     */
    private String fetchNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 4, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "原生视频广告（自渲染）ID空 1->4-> null");
            } else {
                AdConfig adConfig = ADShow.getInstance()
                        .getSlot(context,4,
                                target,1);
                if (adConfig != null) {
                    slotOrientation = adConfig.direction;
                }
            }
        }
        return nativePosId;
    }

    @Override
    public final Date getExpireTimestamp() {
        // Reward ads convert the SDK's `elapsedRealtime` expiry to wall time. Native ads expire
        // 1800000 ms after `loadTime`, so a load at wall time T expires at T+1800000.
        if (adLoaded) {
            if (rewardVideoAd != null) {
                return new Date(System.currentTimeMillis() + rewardVideoAd.getExpireTimestamp() - SystemClock.elapsedRealtime());
            }
            // 自渲染广告按加载后30分钟失效
            return new Date(loadTime + 30 * 60 * 1000);
        }
        return null;
    }


    @Override
    public final void loadAd() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }
        // Clearing the flags, counters and any pending retry keeps a retry or result from the
        // previous load from acting on the new SDK object.
        adLoaded = false;
        videoLoadCount = 1;
        nativeLoadCount = 1;
        handler.removeCallbacks(retryTask);
        String rewardPosId = fetchRewardPosId(activity);
        // An empty reward id goes straight to native. The native id may itself be empty and is
        // passed to the SDK as is.
        if (TextUtils.isEmpty(rewardPosId)) {
            rewardVideoAd = null;
            String nativePosId = fetchNativePosId(activity);
            nativeAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity,4,target,1), nativePosId, new NativeAdListener());
            nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
            if (isReport){
                ReportUtil.reportRequest(activity, 1, 4, fetchNativePosId(activity));
            }
            nativeAd.loadAD(3);
        } else {
            nativeAd = null;
            RewardVideoADListener listener = new RewardVideoListener();
            rewardVideoAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity,8,target,1),
                    rewardPosId, listener);
            if (isReport){
                ReportUtil.reportRequest(activity, 1, 8, fetchRewardPosId(activity));
            }
            rewardVideoAd.loadAD();
        }

    }


    @Override
    public final boolean showAd() {
        boolean ret = false;
        if (!TsUtil.isValidActivity(activity)) {
            NSLog.e("ad", "adrewardnative.show", new Exception("Activity is not running"));
        } else if (!adLoaded) {
        } else if (rewardVideoAd != null) {
            if (!rewardVideoAd.hasShown()) {
                // Same one-second margin as in `RewardVideoAd`: an ad with less than a second left
                // is not shown.
                if (SystemClock.elapsedRealtime() < rewardVideoAd.getExpireTimestamp() - 1000) {
                    rewardVideoAd.showAD();
                    if (isReport) {
                        ReportUtil.reportExposured(activity, 1, 8, fetchRewardPosId(activity));
                    }
                    ret = true;
                }
            }
        } else if (nativeData != null) {
            try{
                // The wrap is registered under `actionKey` before the activity starts, so the
                // player can look it up by the "key" extra. Any exception in this block is printed
                // and `showAd` returns false.
                RewardNativeWrap wrap = new RewardNativeWrap();
                wrap.adData = nativeData;
                wrap.listener = listener;
                ADShow.getInstance().wRNM(actionKey, wrap);

                Intent intent;
                // With no slot direction, portrait configuration picks `AdVideoActivity` and
                // anything else picks the landscape activity. A known direction of 1 forces
                // portrait, and any other value forces landscape.
                if (slotOrientation == -1) {
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        intent = new Intent(activity, AdVideoActivity.class);
                    } else {
                        intent = new Intent(activity,AdVideoLandscapeActivity.class);
                    }
                }else if (slotOrientation == 1){
                    intent = new Intent(activity, AdVideoActivity.class);
                } else {
                    intent = new Intent(activity,AdVideoLandscapeActivity.class);
                }
                intent.putExtra("key", actionKey);
                activity.startActivity(intent);
                if (isReport) {
                    ReportUtil.reportExposured(activity, 1, 4, fetchNativePosId(activity));
                }
                ret = true;
            }catch (Exception e) {
                e.printStackTrace();
            }


        }
        return ret;
    }

    // 不声明受检异常，直接原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class RewardVideoListener implements RewardVideoADListener {

        @Override
        public final void onADLoad() {
            // Clearing `nativeData` keeps `showAd` on the reward branch. The pending retry is
            // cancelled because the load succeeded.
            adLoaded = true;
            nativeData = null;
            handler.removeCallbacks(retryTask);
            if (isReport){
                ReportUtil.reportRequestSucc(activity, 1, 8, fetchRewardPosId(activity));
            }
            if (listener != null){
                listener.onSuccess();
            }
        }

        @Override
        public final void onVideoCached() {
        }

        @Override
        public final void onADShow() {
            NSLog.d("ad", "激励广告显示");
        }

        @Override
        public final void onADExpose() {
            NSLog.d("ad", "激励广告曝光");
        }

        @Override
        public final void onReward() {
            NSLog.i("ad", "激励广告激励发放");
            if (rewardVideoAd != null && listener != null) {
                listener.onReward();
            }
        }

        @Override
        public final void onADClick() {
            if (isReport){
                ReportUtil.reportClick(activity, 1, 8, fetchRewardPosId(activity));
            }
        }

        @Override
        public final void onVideoComplete() {
            NSLog.d("ad", "激励广告播放完成");
        }

        @Override
        public final void onADClose() {
            if (rewardVideoAd != null && listener != null) {
                listener.onClose();
            }
        }

        @Override
        public final void onError(AdError error) {
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 8, fetchRewardPosId(activity), error.getErrorMsg());
            }
            // After a successful load, an error goes straight to the listener. Before it, the
            // error counts as a failed request.
            if (adLoaded) {
                NSLog.e("ad", "adrewardnative.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                if (listener != null) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            } else {
                // Trace: the first failure has count 1 and schedules a retry that makes it 2. That
                // fails and schedules a retry that makes it 3. The third failure fails 3 < 3 and
                // falls back.
                if (videoLoadCount < 3) {
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(retryTask, retryDelay);
                } else {
                    NSLog.e("ad", "adrewardnative.onADError", new Exception(error.getErrorCode() + "," + error.getErrorMsg() + " ->"));
                    handler.removeCallbacks(retryTask);
                    // With no native id, the listener receives the last reward error. Otherwise
                    // loading switches to native with its own counter restarted at 1.
                    String sPosId = fetchNativePosId(activity);
                    if (TextUtils.isEmpty(sPosId)) {
                        if (listener != null) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    } else {
                        // Nulling the reward object routes `retryTask` and `showAd` to the native
                        // path.
                        rewardVideoAd = null;
                        nativeLoadCount = 1;
                        nativeAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity,4,target,1), sPosId, new NativeAdListener());
                        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
                        if (isReport){
                            ReportUtil.reportRequest(activity, 1, 4, fetchNativePosId(activity));
                        }
                        nativeAd.loadAD(3);
                    }
                }
            }
        }
    }

    final class NativeAdListener implements NativeMediaAD.NativeMediaADListener {
        @Override
        public final void onADLoaded(List<NativeMediaADData> list) {
            // Picks the first item with pattern type 2, or else the first item. Only a type-2 item
            // gets its video preloaded.
            nativeData = null;
            adLoaded = true;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1,4,fetchNativePosId(activity));
            }
            handler.removeCallbacks(retryTask);
            // A fresh key per load keeps registrations and broadcasts from an earlier load from
            // matching this one.
            actionKey = "k_" + System.currentTimeMillis();
            loadTime = System.currentTimeMillis();

            for (int i =0; i < list.size(); i++) {
                NativeMediaADData adData = list.get(i);
                if (adData.getAdPatternType() == 2) {
                    nativeData = list.get(i);
                    break;
                }
            }
            if (nativeData == null) {
                nativeData = list.get(0);
            }
            if (nativeData.getAdPatternType() == 2) {
                nativeData.preLoadVideo();
            }
            if (listener != null && nativeAd != null) {
                listener.onSuccess();
            }
        }

        @Override
        public final void onADStatusChanged(NativeMediaADData adData) {
            // Logs every status change except app ads in status 4. App ads also broadcast their
            // status under "appstatus" to receivers of `actionKey`.
            if (!adData.isAPP() || adData.getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(adData));
            }
            if (adData.isAPP()) {
                Intent intent = new Intent();
                intent.putExtra("appstatus", adData.getAPPStatus());
                intent.setAction(actionKey);
                if (activity != null) {
                    activity.sendBroadcast(intent);
                }
            }
        }

        @Override
        public final void onADError(NativeMediaADData adData, AdError error) {
            // Cancels any pending retry before deciding, so at most one retry is ever queued.
            handler.removeCallbacks(retryTask);
            if (isReport){
                ReportUtil.reportRequestError(activity, 1, 4, fetchNativePosId(activity), error == null ? "曝光错误" : error.getErrorMsg());
            }
            // Same three-request limit as the reward path; only after the third failure is the
            // listener told.
            if (nativeLoadCount < 3) {
                handler.postDelayed(retryTask, retryDelay);
            } else {
                if (listener != null && nativeAd != null) {
                    listener.onError(error == null ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
                NSLog.e("ad", "adrewardnative.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            }
        }

        @Override
        public final void onADVideoLoaded(NativeMediaADData adData) {
            NSLog.i("ad", "视频素材加载完成");
            // Broadcasts on `actionKey` with no extras, which sets it apart from the status
            // broadcast that carries "appstatus".
            Intent intent = new Intent();
            intent.setAction(actionKey);
            if (activity != null) {
                activity.sendBroadcast(intent);
            }
        }

        @Override
        public final void onNoAD(AdError error) {
            if (isReport){
                ReportUtil.reportRequestError(activity, 1, 4, fetchNativePosId(activity), error.getErrorMsg());
            }
            // Uses the same retry rule as `onADError` for an empty fill.
            if (nativeLoadCount < 3) {
                handler.removeCallbacks(retryTask);
                handler.postDelayed(retryTask, retryDelay);
            } else {
                NSLog.e("ad", "adrewardnative.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                if (listener != null) {
                    listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            }
        }

        @Override
        public final void onADExposure(NativeMediaADData adData) {
            NSLog.i("ad", "广告曝光");

        }

        @Override
        public final void onADClicked(NativeMediaADData adData) {
            NSLog.i("ad", "广告点击");
            if (isReport){
                ReportUtil.reportClick(activity, 1, 4, fetchNativePosId(activity));
            }
        }
    }
}
