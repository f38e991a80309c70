/*
 * Wraps a rewarded video ad from TTAdSdk behind the AReward contract. The constructor checks
 * preconditions, creates a TTAdNative and, when autoShow is set, calls requestAd at once.
 * requestAd clears the state flags, reports the request and passes an AdSlot to loadRewardVideoAd.
 * RewardVideoListener then stores the ad, stamps loadTimestamp, attaches the interaction and
 * download listeners, sets isLoaded and may show the ad at once. loadAd and showAd reuse a stored
 * ad only while it is under 30 minutes old and not yet shown, because onAdShow clears isLoaded.
 * Every ReportUtil call is gated by isReport.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;

import java.util.Date;

/**
 * 穿山甲激励广告
 */

public final class TtRewardAd extends AReward {
    private TTAdNative adNative;     // 穿山甲对象
    private TTRewardVideoAd rewardVideoAd;      // 激励广告对象
    /**
     * Empty until getPosId resolves it; once it is non-empty it is kept and never looked up again.
     */
    private String posId = "";              // 广告Id
    /**
     * Set in onRewardVideoAdLoad; getExpireTimestamp adds 30 minutes to it.
     */
    private long loadTimestamp;             // 广告加载成功的时间戳
    /**
     * Cleared by requestAd and onAdShow and set only at the end of onRewardVideoAdLoad, so an ad
     * that has been shown is not shown again by loadAd or showAd.
     */
    private boolean isLoaded;       // 是否已加载成功
    /**
     * Set by onRewardVideoCached and cleared by requestAd.
     */
    private boolean isCached;       // 是否已缓存到本地
    /**
     * Passed to setAdCount in buildAdSlot; nothing in this class changes it from 1.
     */
    private int adCount = 1;        // 广告数量
    /**
     * Toggled by AppDownloadListener; onAdVideoBarClick reads it to decide whether to show the
     * wait toast.
     */
    private boolean isDownloading = false;      // 是否正在下载

    private TtRewardAd() {
    }

    /**
     * 构造函数
     * @param activity Activity
     * @param autoShow 是否自动展示
     * @param parent 父对象
     * @param listener 激励广告的回调接口
     */
    public TtRewardAd(Activity activity,
                      boolean autoShow,
                      String parent,
                      ADRewardListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.autoShow = autoShow;
        this.target = parent;

        // Runs before adNative exists. On a dead Activity it notifies the listener and then throws
        // unchecked, so the constructor fails before any SDK object is made.
        checkPreconditions();

        adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
        // isReport decides every ReportUtil call in this class.
        this.isReport = ADShow.isRt(activity);
        if (this.autoShow) {
            requestAd();
        }
    }

    /**
     * 获取广告Id
     * @param context 上下文
     * @return String
     */
    private String getPosId(Context context) {
        // On the first non-empty result from ADShow the id is cached in posId. An empty result is
        // logged and looked up again on the next call.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance()
                    .getPOSID(context, 8, target, 2);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad",
                        "激励视频广告ID空",
                        new Exception("2->8-> null"));
            }
        }
        return posId;
    }

    /**
     * 发起广告请求
     */
    private void requestAd() {
        // Both flags are reset before the new request, so loadAd and showAd will not show the old
        // ad while this one loads.
        isLoaded = false;
        isCached = false;

        reportRequest();
        // 加载广告
        adNative.loadRewardVideoAd(buildAdSlot(), new RewardVideoListener());
    }

    /**
     * 上报請求的错误信息
     *
     * @param message 错误信息
     */
    private void reportLoadError(String message) {
        if (isReport) {
            ReportUtil.reportRequestError(activity,
                    2,
                    8,
                    getPosId(activity),
                    message);
        }
    }

    /**
     * 上报請求广告
     */
    private void reportRequest() {
        // 上报事件
        if (isReport) {
            ReportUtil.reportRequest(activity,
                    2,
                    8,
                    getPosId(activity));
        }
    }

    /**
     * 上报曝光数据
     */
    private void reportExposure() {
        if (isReport) {
            ReportUtil.reportExposured(activity,
                    2,
                    8,
                    getPosId(activity));
        }
    }

    /**
     * 构造广告数据
     *
     * @return 广告请求参数
     */
    private AdSlot buildAdSlot() {
        // 创建参数AdSlot,设置各种参数
        int longSide = 1920;
        int shortSide = 1080;
        // The reward name and amount are fixed. The code id and the image size are added below
        // only when an Activity is present. The 1080x1920 defaults reach setImageAcceptedSize only
        // when the orientation is neither landscape nor portrait.
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setAdCount(adCount)              // 请求数量
                .setRewardName("金币") // 奖励的名称
                .setRewardAmount(3) // 奖励的数量
                .setUserID(""); //设置用户id

        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int orientation = activity.getResources().getConfiguration().orientation;

            /** 横屏 */
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // For example, a landscape display of 2340x1080 gives shortSide 1080 and longSide
                // 2340, which is the same pair that the portrait branch gives for that screen.
                shortSide = metrics.heightPixels;
                longSide = metrics.widthPixels;
                builder.setOrientation(2);
            }
            /** 竖屏 */
            else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                shortSide = metrics.widthPixels;
                longSide = metrics.heightPixels;
                builder.setOrientation(1);
            }

            // getPosId may still return empty here; the slot is built anyway.
            builder.setCodeId(getPosId(activity))
                    .setImageAcceptedSize(shortSide, longSide);
        }
        return builder.build();
    }


    /**
     * 检查激励广告的条件
     */
    private void checkPreconditions() {
        // Any Throwable, including the checked Exceptions below, goes out unchecked through
        // sneakyThrow, so the constructor does not have to declare it.
        try {
            if (!TsUtil.isValidActivity(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                NSLog.e("ad", "adrewardTT.precondition", e);
                throw e;
            }
            // The app id is read from the default SharedPreferences under APPID2 and is only
            // checked for emptiness here.
            String ttAppId = PreferenceManager
                    .getDefaultSharedPreferences(activity)
                    .getString("APPID2", "");
            if (TsUtil.isEmpty(ttAppId)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "网盟AppId空"));
                    throw new Exception("网盟AppId空");
                }
            }
            // 激励广告ID
            String id = getPosId(activity);
            // An empty ad id is passed to the listener but not thrown, so construction continues
            // and a request may still be made.
            if (id == null || id.length() == 0) {
                // 激励广告ID空
                NSLog.i("ad", "激励广告ID空");

                if (listener != null) {
                    listener.onError(new ADError(-1, "激励广告ID空"));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    @Override
    public final Date getExpireTimestamp() {
        // Returns null when nothing is loaded or the ad has already been shown. Otherwise it
        // returns the load time plus 1,800,000 ms; for example, a load at 1,000,000 ms expires at
        // 2,800,000 ms.
        if (rewardVideoAd == null || !isLoaded) {
            return null;
        }
        // 过期时间为加载成功后30分钟
        return new Date(loadTimestamp + (30 * 60 * 1000));
    }


    @Override
    public final void loadAd() {
        // Without adNative or a live Activity, the method reports the error and returns without
        // making a request.
        if (adNative == null || !TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            reportLoadError("Activity is not running");
            return;
        }

        // 判断是否已加载成功
        if (isLoaded && rewardVideoAd != null) {
            // 判断是否过期
            long currentTime = System.currentTimeMillis();
            // A one-second margin applies, so an ad loaded at t counts as expired from t +
            // 1,799,000 ms. Within that time the ad is shown only when autoShow is set; otherwise
            // nothing happens and no callback fires.
            if (currentTime < getExpireTimestamp().getTime() - 1000) {
                if (autoShow) {
                    rewardVideoAd.showRewardVideoAd(activity);

                    // 上报曝光数据
                    reportExposure();
                }
            }
            else {
                // The ad has expired, so a fresh request is made; the stored ad is replaced only
                // when onRewardVideoAdLoad fires.
                requestAd();
            }
        }
        else {
            requestAd();
        }
    }

    @Override
    public final void loadAd(boolean autoShow) {
        // This overwrites the inherited flag, so the choice also holds for the auto-show in later
        // load callbacks.
        super.autoShow = autoShow;
        loadAd();
    }

    @Override
    public final boolean showAd() {
        // Returns false without showing when the Activity is gone, nothing is loaded, the ad was
        // already shown or it is within one second of expiry. It never starts a request.
        if (!TsUtil.isValidActivity(activity)) {
            NSLog.e("ad", "adrewardTT.show", new Exception("Activity is not running"));
            return false;
        }
        // 判断是否已加载成功
        if (rewardVideoAd != null && isLoaded) {
            // 判断是否过期
            long currentTime = System.currentTimeMillis();
            if (currentTime < getExpireTimestamp().getTime() - 1000) {
                rewardVideoAd.showRewardVideoAd(activity);
                // 上报曝光数据
                reportExposure();
                return true;
            }
        }
        return false;
    }

    /**
     * 不声明地抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the original Throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * 穿山甲激励广告抽象接口
     */
    final class RewardVideoListener implements TTAdNative.RewardVideoAdListener {

        /**
         * 广告请求失败的回调，包括填充失败、网络请求错误等
         *
         * @param code    ：错误码
         * @param message : 错误信息
         */
        @Override
        public final void onError(int code, String message) {
            // The failure is logged, passed to the listener while an Activity is set, and
            // reported. isLoaded stays false because requestAd cleared it.
            NSLog.e("ad", "adrewardTT.onADError", new Exception(code + "," + message));
            if (activity != null && listener != null) {
                listener.onError(new ADError(code, message));
            }
            reportLoadError(message);
        }

        /**
         * 视频广告素材加载到内存的回调
         *
         * @param ad 激励广告对象
         */
        @Override
        public final void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            // This timestamp drives the 30-minute expiry in getExpireTimestamp and the checks in
            // loadAd and showAd.
            loadTimestamp = System.currentTimeMillis();

            rewardVideoAd = ad;

            // 上报请求成功
            if (isReport) {
                ReportUtil.reportRequestSucc(activity,
                        2,
                        8,
                        getPosId(activity));
            }

            rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                /**
                 * 广告展示结束 关闭页面
                 */
                @Override
                public final void onAdClose() {
                    if (activity != null && listener != null) {
                        listener.onClose();
                    }
                }

                /**
                 * 广告展示页面弹出
                 */
                @Override
                public final void onAdShow() {
                    NSLog.d("ad", "激励广告显示");
                    // 已展示的广告不再复用，下次加载重新请求
                    isLoaded = false;
                }

                /**
                 * 广告页面点击事件 用户点击
                 */
                @Override
                public final void onAdVideoBarClick() {
                    // The toast appears only for interaction type 4 while AppDownloadListener
                    // reports an active download. The click is reported either way.
                    if (rewardVideoAd != null
                            && rewardVideoAd.getInteractionType() == 4
                            && isDownloading) {
                        TsUtil.showToast(activity, "正在努力下载，请稍候");
                    }

                    // 上报点击数据
                    if (isReport) {
                        ReportUtil.reportClick(activity,
                                2,
                                8,
                                getPosId(activity));
                    }
                }

                /**
                 * 奖励验证回调，发放奖励
                 */
                @Override
                public final void onRewardVerify(boolean rewardVerify, int i, String s) {
                    NSLog.i("ad", "激励广告激励发放");
                    // onReward is called only when rewardVerify is true.
                    if (rewardVerify && activity != null && listener != null) {
                        listener.onReward();
                    }
                }

                /**
                 * 视频播放完成回调
                 */
                @Override
                public final void onVideoComplete() {
                    NSLog.d("ad", "激励广告播放完成");
                }

                /**
                 * 激励广告视频播放出错
                 */
                @Override
                public final void onVideoError() {
                    // A playback error goes through the same listener and report path as a failed
                    // request.
                    NSLog.e("ad", "adrewardTT.onADError", new Exception("播放失败"));

                    if (activity != null && listener != null) {
                        listener.onError(new ADError(-1, "播放失败"));
                    }
                    reportLoadError("播放失败");
                }
            });

            // 设置广告下载监听回调
            rewardVideoAd.setDownloadListener(new AppDownloadListener());

            // isLoaded is set only after both listeners are attached, so any show from loadAd or
            // showAd has them in place.
            isLoaded = true;

            // When auto-show happens here, exposure is reported, like the show paths in
            // loadAd and showAd.
            if (autoShow && rewardVideoAd != null && activity != null) {
                // The show happens before onSuccess is called, so the listener learns of the load
                // after the ad is already on screen.
                rewardVideoAd.showRewardVideoAd(activity);
                // 上报曝光数据
                reportExposure();
            }

            // 回调接口
            if (listener != null) {
                listener.onSuccess();
            }
        }

        /**
         * 视频广告视频已缓存回调
         */
        @Override
        public final void onRewardVideoCached() {
            isCached = true;
        }
    }

    /**
     * 下载回调
     */
    final class AppDownloadListener implements TTAppDownloadListener {
        @Override
        public final void onDownloadActive(long totalBytes,
                                           long currBytes,
                                           String fileName,
                                           String appName) {
            // The toast is shown once per download run, because isDownloading blocks repeats until
            // a pause, failure, finish or idle clears it.
            if (!isDownloading) {
                isDownloading = true;
                TsUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public final void onDownloadPaused(long total, long current, String fileName, String appName) {
            TsUtil.showToast(activity, "下载暂停");
            isDownloading = false;
        }

        @Override
        public final void onDownloadFailed(long total, long current, String fileName, String appName) {
            TsUtil.showToast(activity, "下载失败");
            isDownloading = false;
        }

        /**
         * 下载完成，提示用户
         */
        @Override
        public final void onDownloadFinished(long total, String fileName, String appName) {
            TsUtil.showToast(activity, "下载完成");
            isDownloading = false;
        }

        /**
         * 安装完成，这里不处理
         */
        @Override
        public final void onInstalled(String fileName, String appName) {

        }

        @Override
        public final void onIdle() {
            isDownloading = false;
        }
    }
}
