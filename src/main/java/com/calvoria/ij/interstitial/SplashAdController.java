/*
 * Loads an opening ad into a caller's container, trying a self-rendered native ad first and
 * falling back to the SDK's ready-made splash ad. The constructor validates the activity,
 * container and app ID, then requests native ads through NativeSplashLoadListener, or goes
 * straight to fallbackToSplash when no native position ID is configured. The nativeMode flag is
 * shared state that buildAdSlot reads to pick the position ID and ad count, so it must be set
 * before each request. Outcomes reach the caller's ADSplashListener, and request, success, error,
 * click and exposure events are reported when reporting is on.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;

/**
 * 开屏广告
 */
public final class SplashAdController extends ASplash {

    /**
     * Number of native ads asked for in one request; the splash request always asks for one.
     */
    private int adCount = 3;
    /**
     * Splash load timeout in milliseconds, passed to loadSplashAd.
     */
    private int timeout = 0;

    /**
     * Filled lazily by their getters; while a value is empty, the getter queries again on each
     * call.
     */
    private String splashPosId = "";
    private String nativePosId = "";

    /**
     * True while a native request is built and false for the splash fallback.
     */
    private boolean nativeMode;



    private SplashAdController() {
    }

    public SplashAdController(Activity act, ViewGroup container, View skipView,
                              int skipTime, boolean isStretch, String target, ADSplashListener listener) {
        this.activity = act;
        this.adContainer = container;
        this.skipContainer = skipView;
        this.timeout = skipTime;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;

        // 如果timeout为0，则使用3s默认时间
        if (this.timeout == 0) {
            this.timeout = 3000;
        }

        // Fails construction with an unchecked throw if the activity isn't running or the
        // container is null, telling the listener first; a missing app ID throws only when a
        // listener is set.
        this.checkPreconditions();
        // Read once here; every report call in this class and in both listeners checks it.
        this.isReport = ADShow.isRt(activity);

        // 创建TTAdNative对象
        adNative = TTAdSdk.getAdManager().createAdNative(act);

        // An empty native ID skips the native attempt entirely.
        String posId = getNativePosId(act);

        if (posId == null || posId.length() <= 0) {
            fallbackToSplash();
            return;
        }

        checkPreconditions();

        // Must be set before buildAdSlot, so the slot carries the native ID, native type 2 and
        // adCount.
        nativeMode = true;
        adNative.loadNativeAd(buildAdSlot(), new NativeSplashLoadListener(this));

    }

    /**
     * Queries the splash position ID once and caches it; an empty result is logged as an error and
     * queried again on the next call.
     */
    private String getSplashPosId(Context context) {
        if (TextUtils.isEmpty(splashPosId)) {
            splashPosId = ADShow.getInstance().getPOSID(context, 2, target, 2);
            if (TextUtils.isEmpty(splashPosId))
                NSLog.e("ad", "开屏ID空", new Exception("2->2-> null"));
        }
        return splashPosId;
    }


    private TTAdNative adNative;
    private TTSplashAd splashAd;// 开屏广告的实例
    /**
     * Set when a download first reports progress and cleared on pause, failure, finish or idle, so
     * the in-progress toast appears once per run.
     */
    private boolean downloading = false;


    private void loadSplash() {
        this.isReport = ADShow.isRt(activity);


        // 创建TTAdNative对象
        adNative = TTAdSdk.getAdManager().createAdNative(activity);

        String posId = getNativePosId(activity);

        if (posId == null || posId.length() <= 0) {
            fallbackToSplash();
            return;
        }

        checkPreconditions();

        nativeMode = true;
        adNative.loadNativeAd(buildAdSlot(), new NativeSplashLoadListener(this));
    }


    /**
     * Chosen and read by NativeSplashLoadListener, which can reach it because it is
     * package-private.
     */
    TTNativeAd nativeAd;

    /**
     * Same lazy caching as the splash ID, but with type 9; an empty result is only logged at info
     * level, and callers then fall back to the splash ad.
     */
    final String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 9, target, 2);
            if (TextUtils.isEmpty(nativePosId))
                NSLog.i("ad", "开屏原生ID空 2->9-> null");
        }
        return nativePosId;
    }


    /**
     * Attached only to native ads of interaction type 4.
     */
    final class AppDownloadListener implements TTAppDownloadListener {

        @Override
        public final void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                TsUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public final void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载暂停");
            downloading = false;
        }

        @Override
        public final void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public final void onInstalled(String fileName, String appName) {
        }

        @Override
        public final void onIdle() {
            downloading = false;
        }
    }


    /**
     * Clears the container on the UI thread, sets nativeMode to false before the slot is built so
     * it uses the splash ID and a count of one, then requests with the configured timeout.
     */
    final void fallbackToSplash() {
        if (adContainer != null && activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    adContainer.removeAllViews();
                }
            });

        nativeMode = false;

        // With an empty splash ID and a listener set, the caller gets an error and no request is
        // made.
        if (TsUtil.isEmpty(getSplashPosId(activity)) && listener != null) {
            listener.onError(new ADError(-1, "广告条ID空"));
        } else {
            if (isReport)
                ReportUtil.reportRequest(activity, 2, 2, getSplashPosId(activity));

            adNative.loadSplashAd(buildAdSlot(), new SplashLoadListener(), timeout);
        }
    }

    /**
     * Errors and timeouts here end the flow with listener.onError, because no further fallback
     * follows.
     */
    final class SplashLoadListener implements TTAdNative.SplashAdListener {

        @Override
        @MainThread
        public final void onError(int code, String message) {
            if (listener != null)
                listener.onError(new ADError(code, message));
            NSLog.e("ad", "adsplashTT.onNoAD", new Exception(code + "," + message));
            if (isReport)
                ReportUtil.reportRequestError(activity, 2, 2, getSplashPosId(activity), message);
        }


        @Override
        @MainThread
        public final void onTimeout() {
            if (listener != null)
                listener.onError(new ADError(-1, "超时"));
            NSLog.e("ad", "adsplashTT.onNoAD", new Exception("-1,加载超时"));
            if (isReport)
                ReportUtil.reportRequestError(activity, 2, 2, getSplashPosId(activity), "加载超时");
        }

        @Override
        @MainThread
        public final void onSplashAdLoad(TTSplashAd ad) {
            if (ad == null) {
                return;
            }
            if (isReport)
                ReportUtil.reportRequestSucc(activity, 2, 2, getSplashPosId(activity));
            // Kept so the click handler can read the interaction type of the shown ad.
            splashAd = ad;
            View view = ad.getSplashView();

            adContainer.removeAllViews();
            adContainer.addView(view);

            if (skipContainer != null && skipContainer.getVisibility() == View.VISIBLE) {
                skipContainer.setVisibility(View.GONE);//隐藏跳过按钮
            }
            //设置SplashView的交互监听器
            ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                @Override
                public final void onAdClicked(View view, int type) {
                    if (listener != null) {
                        listener.onClicked();
                    }

                    // 4: 下载类广告
                    if (splashAd != null && splashAd.getInteractionType() == 4) {
                        // The flag is shared with AppDownloadListener, so it reflects any download
                        // that listener has seen running.
                        if (downloading) {
                            TsUtil.showToast(activity, "正在努力下载，请稍候");
                        }
                    }
                    if (isReport)
                        ReportUtil.reportClick(activity, 2, 2, getSplashPosId(activity));
                }

                @Override
                public final void onAdShow(View view, int type) {
                    // In this path, success is signalled when the ad is shown rather than when it
                    // loads.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    if (isReport)
                        ReportUtil.reportExposured(activity, 2, 2, getSplashPosId(activity));
                }

                @Override
                public final void onAdSkip() {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }

                @Override
                public final void onAdTimeOver() {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });
        }

    }


    private void loadNativeFallback() {
        checkPreconditions();
        nativeMode = true;
        adNative.loadNativeAd(buildAdSlot(), new NativeSplashLoadListener(this));
    }


    // 根据模式选择广告位
    private AdSlot buildAdSlot() {
        // Requested image size: landscape gives 1280x755, portrait 1080x1920, any other
        // orientation the screen width by 1920, and no activity 1080x1920; for example, a
        // 720-pixel-wide display with another orientation gives 720x1920.
        int width = 1080;
        int height;

        if (activity != null) {
            // 广告宽高
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            int widthPixels = dm.widthPixels;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = 1280;
                height = 755;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                height = 1920;
            } else {
                width = widthPixels;
                height = 1920;
            }
        } else {
            height = 1920;
        }


        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height);

        String posId;
        // Native mode asks for up to adCount (3) ads of native type 2 on the native ID; splash
        // mode asks for one ad on the splash ID.
        if (nativeMode) {
            posId = getNativePosId(activity);
            builder.setNativeAdType(2);
            builder.setAdCount(adCount);
        } else {
            posId = getSplashPosId(activity);
            builder.setAdCount(1);
        }

        builder.setCodeId(posId);
        return builder.build();
    }


    /**
     * Each failed check tells the listener, then throws the checked exception unchecked through
     * sneakyThrow, so the caller stops at the first failure.
     */
    private void checkPreconditions() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }

            Exception exception = new Exception("Activity is not running");
            NSLog.e("ad", "adsplashTT.precondition", exception);
            throw sneakyThrow(exception);
        }

        if (adContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告容器不能为null"));
            }

            Exception exception = new Exception("广告容器不能为null");
            NSLog.e("ad", "adsplashTT.precondition", exception);
            throw sneakyThrow(exception);
        }

        // The app ID is read from the default shared preferences under APPID2.
        if (TsUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID2", ""))) {
            if (listener != null) {
                listener.onError(new ADError(-1, "网盟AppId空"));
                throw sneakyThrow(new Exception("网盟AppId空"));
            }
        }
    }

    // 不声明受检异常地抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
