/*
 * Loads and shows a banner ad inside an activity, preferring a self-rendered native ad drawn into
 * an AdNativeBanner and falling back to the SDK's BannerView. A constructor sets up the container
 * and height, then init picks the path: a non-empty id from getBannerPosId starts loadNativeAd,
 * otherwise loadBannerAd posts loadAd. Native results arrive in the NativeAD listener, which
 * builds the view, reports and schedules refreshRunnable. refreshRunnable checks on a worker
 * thread whether the app is in front and messages handler, which reloads or reschedules.
 * firstLoad, useNativeAd, bannerView and the shared handler tie the paths together, and
 * clearBanner cancels pending refreshes and empties the container.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.ads.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.ResoureExchange;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNativeBanner;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fields such as activity, bannerContainer, bannerView, refresh, autoShow, showClose, isReport and
 * the styling values come from ABanner. bannerView holds either a BannerView or an AdNativeBanner,
 * and most methods branch on which one it is.
 */
public final class BannerAdManager extends ABanner {
    /**
     * Created once in loadNativeAd. A non-null value is what lets refreshRunnable and handler
     * message 1 reload the native ad.
     */
    private NativeAD nativeAd;
    private String nativePosId = "";
    private String bannerPosId = "";
    /**
     * Holds the last chosen native entry. It is only replaced when a later load finds another
     * usable entry and is never cleared here.
     */
    private NativeADDataRef nativeAdData = null;
    /**
     * Number of ads asked for on each NativeAD.loadAD call.
     */
    private int adCount = 1;
    /**
     * Chooses loadAd's path: true re-requests the NativeAD, false rebuilds a BannerView.
     * loadNativeAd and loadBannerAd set it before their precondition check.
     */
    private boolean useNativeAd = false;
    // true until the current load has delivered a result; errors then fall back or get reported
    private boolean firstLoad = true;
    // what: -1/0 = app in background or check failed, reschedule; 1 = app in foreground, reload
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case -1:
                case 0:
                    // Only the native path is rescheduled here. A BannerView refreshes itself, so
                    // for it nothing is posted and this refresh chain ends.
                    if (BannerAdManager.this.bannerView == null || !(BannerAdManager.this.bannerView instanceof BannerView)) {
                        try {
                            BannerAdManager.this.handler.removeCallbacks(BannerAdManager.this.refreshRunnable);
                            if (BannerAdManager.this.refresh > 0) {
                                // Example: refresh 30 retries the foreground check after 30000 ms.
                                // With refresh 0 nothing is posted and the chain stops.
                                BannerAdManager.this.handler.postDelayed(BannerAdManager.this.refreshRunnable, ((long) BannerAdManager.this.refresh) * 1000);
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            return;
                        }
                    } else {
                        return;
                    }
                case 1:
                    // Message 1 is sent by the worker thread, so the load runs on the handler's
                    // thread. It is dropped once the activity is no longer valid.
                    if (BannerAdManager.this.nativeAd == null || !TsUtil.isValidActivity(BannerAdManager.this.activity)) {
                        return;
                    }
                    BannerAdManager.this.nativeAd.loadAD(BannerAdManager.this.adCount);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Posted through handler after each native load, error or setRefresh call. It does no loading
     * itself; it starts the foreground check, which ends in a handler message.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            boolean z = BannerAdManager.this.activity == null || BannerAdManager.this.activity.isFinishing();
            // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
            if (!z && Build.VERSION.SDK_INT >= 17) {
                z = BannerAdManager.this.activity.isDestroyed();
            }
            if (BannerAdManager.this.nativeAd == null || z) {
                return;
            }
            // The process list is read on a new thread, and the answer is posted back to handler
            // rather than acted on here.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        Iterator it = ((ActivityManager) BannerAdManager.this.activity.getSystemService("activity")).getRunningAppProcesses().iterator();
                        // If no entry matches this package, the loop ends without a message and
                        // nothing reschedules the refresh.
                        while (it.hasNext()) {
                            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) it.next();
                            if (runningAppProcessInfo.processName.equals(BannerAdManager.this.activity.getPackageName())) {
                                // Importance 100 and 200 are ActivityManager's
                                // IMPORTANCE_FOREGROUND and IMPORTANCE_VISIBLE. Any other
                                // importance counts as background and only reschedules.
                                if (runningAppProcessInfo.importance == 100 || runningAppProcessInfo.importance == 200) {
                                    BannerAdManager.this.handler.sendEmptyMessage(1);
                                    Log.e("========", "FOREGROUND");
                                    return;
                                }
                                BannerAdManager.this.handler.sendEmptyMessage(0);
                                Log.e("========", "BACKGROUND");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // A failure, such as a null process list, is treated like background:
                        // message -1 takes the same reschedule path as 0.
                        BannerAdManager.this.handler.sendEmptyMessage(-1);
                        Log.e("========", String.valueOf(e));
                    }
                }
            }).start();
        }
    };

    /**
     * Attached to the native banner's close button. It tells the listener, then clearBanner
     * cancels the pending refresh and empties the container.
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup banner;
        private NativeADDataRef adData;

        private CloseClickListener(ViewGroup viewGroup, NativeADDataRef nativeADDataRef) {
            this.banner = viewGroup;
            this.adData = nativeADDataRef;
        }

        @Override
        public final void onClick(View view) {
            try {
                if (BannerAdManager.this.listener != null) {
                    BannerAdManager.this.listener.onClose();
                }
                BannerAdManager.this.clearBanner();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustombanner.closedClick", e);
                try {
                    BannerAdManager.this.clearBanner();
                } catch (Exception e2) {
                    ThrowableExtension.printStackTrace(e2);
                }
            }
        }
    }

    /**
     * Receives BannerView events on the fallback path. Its reports use getNativePosId, the same id
     * loadAd gave the BannerView.
     */
    final class BannerListener extends AbstractBannerADListener {
        BannerListener() {
        }

        @Override
        public final void onNoAD(AdError adError) {
            // firstLoad guards the listener, so onError fires at most once per loadAd. Later
            // self-refresh failures are only logged and reported.
            if (BannerAdManager.this.listener != null && BannerAdManager.this.firstLoad) {
                BannerAdManager.this.firstLoad = false;
                BannerAdManager.this.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            if (BannerAdManager.this.isReport) {
                ReportUtil.reportRequestError(BannerAdManager.this.activity, 1, 0, BannerAdManager.this.getNativePosId(BannerAdManager.this.activity), adError.getErrorMsg());
            }
            NSLog.e("ad", "adbanner.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        @Override
        public final void onADReceiv() {
            // Clearing firstLoad means a later failed self-refresh no longer calls onError.
            BannerAdManager.this.firstLoad = false;
            if (BannerAdManager.this.isReport) {
                ReportUtil.reportRequestSucc(BannerAdManager.this.activity, 1, 0, BannerAdManager.this.getNativePosId(BannerAdManager.this.activity));
            }
            // onSuccess and auto-show happen only when a listener is set. Without one, the
            // container stays as it was last left.
            if (BannerAdManager.this.listener != null && BannerAdManager.this.bannerView != null) {
                BannerAdManager.this.listener.onSuccess();
                if (BannerAdManager.this.autoShow) {
                    BannerAdManager.this.setVisible(true);
                }
            }
        }

        @Override
        public final void onADExposure() {
            super.onADExposure();
        }

        @Override
        public final void onADClicked() {
            super.onADClicked();
            if (BannerAdManager.this.isReport) {
                ReportUtil.reportClick(BannerAdManager.this.activity, 1, 0, BannerAdManager.this.getNativePosId(BannerAdManager.this.activity));
            }
        }

        @Override
        public final void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public final void onADCloseOverlay() {
            super.onADCloseOverlay();
        }

        @Override
        public final void onADOpenOverlay() {
            super.onADOpenOverlay();
        }

        /**
         * The SDK's own close only notifies the listener. The container and the view are left in
         * place.
         */
        @Override
        public final void onADClosed() {
            super.onADClosed();
            if (BannerAdManager.this.listener != null) {
                BannerAdManager.this.listener.onClose();
            }
        }
    }

    /**
     * Handles taps anywhere on the native banner. The view is passed to the ad data's onClicked so
     * the SDK handles the click, then the click is reported under the native id.
     */
    final class NativeClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        private NativeClickListener(NativeADDataRef nativeADDataRef) {
            this.adData = nativeADDataRef;
        }

        @Override
        public final void onClick(View view) {
            if (this.adData != null) {
                this.adData.onClicked(view);
            }
            if (BannerAdManager.this.isReport) {
                ReportUtil.reportClick(BannerAdManager.this.activity, 1, 10, BannerAdManager.this.getBannerPosId(BannerAdManager.this.activity));
            }
        }
    }

    private BannerAdManager() {
    }

    /**
     * Any exception while finding the container, including a view that is not a ViewGroup or null
     * layout params, becomes the thrown init failure.
     */
    private BannerAdManager(Activity activity, int containerId, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            // clearBanner runs before any field is set. On a fresh object it only cancels an empty
            // handler queue, and its errors are logged, not thrown.
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // Height starts at 50 dp and is replaced only by a positive layout height, so MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2) keep the default. A container declared 150 px tall gives
        // defaultHeight 150.
        this.defaultHeight = DeUtil.dip2px(activity, 50.0F);
        // A null activity skips the lookup. bannerContainer then stays null, so checkPreconditions
        // rejects it during init.
        if (this.activity != null) {
            try {
                this.bannerContainer = (ViewGroup) this.activity.findViewById(containerId);
                if (this.bannerContainer != null) {
                    int height = this.bannerContainer.getLayoutParams().height;
                    if (height > 0) {
                        this.defaultHeight = height;
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "initBanner", e);
                this.bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        init();
    }

    /**
     * Uses a container supplied by the caller. Unlike the id constructor, null layout params are
     * checked for instead of causing an exception.
     */
    private BannerAdManager(Activity activity, ViewGroup bannerContainer, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.target = target;
        this.listener = listener;
        this.defaultHeight = DeUtil.dip2px(activity, 50.0F);
        if (this.bannerContainer != null && this.bannerContainer.getLayoutParams() != null) {
            int height = this.bannerContainer.getLayoutParams().height;
            if (height > 0) {
                this.defaultHeight = height;
            }
        }
        init();
    }

    /**
     * Creates its own FrameLayout and adds it over the activity content, full width and
     * defaultHeight tall.
     */
    private BannerAdManager(Activity activity, BannerPosition position, int topMargin, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        this.defaultHeight = DeUtil.dip2px(activity, 50.0F);
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, this.defaultHeight);
            // Gravity 49 is TOP|CENTER_HORIZONTAL and 81 is BOTTOM|CENTER_HORIZONTAL. For a bottom
            // banner, the topMargin argument becomes the bottom margin.
            if (position == BannerPosition.TOP) {
                params.topMargin = topMargin;
                params.gravity = 49;
            } else {
                params.bottomMargin = topMargin;
                params.gravity = 81;
            }
            this.bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(this.bannerContainer, params);
            // Marks that the container was added to the window by this class rather than taken
            // from the layout.
            this.isWindow = true;
        }
        init();
    }

    /**
     * Caches the id used for the BannerView path, fetched with getPOSID(…, 0, …). An empty result
     * is fetched again on every call. On the first non-empty fetch, showClose is taken from the
     * slot config (isShowClose 1 means true), which can override an earlier setShowClose.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(this.nativePosId)) {
            this.nativePosId = ADShow.getInstance().getPOSID(context, 0, this.target, 1);
            if (TextUtils.isEmpty(this.nativePosId)) {
                NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
            } else {
                AdConfig slot = ADShow.getInstance().getSlot(context, 10, this.target, 1);
                if (slot != null) {
                    this.showClose = slot.isShowClose == 1;
                }
            }
        }
        return this.nativePosId;
    }

    /**
     * isReport must be set before loading, because every request and result report checks it. A
     * non-empty native id picks the NativeAD path; otherwise the BannerView path is used.
     */
    private void init() throws Exception {
        this.isReport = ADShow.isRt(this.activity);
        String posId = getBannerPosId(this.activity);
        if (posId != null && posId.length() > 0) {
            loadNativeAd(posId);
        } else {
            loadBannerAd();
        }
    }

    private void loadNativeAd(String posId) throws Exception {
        // Set before the check so that loadAd later re-requests the NativeAD.
        this.useNativeAd = true;
        checkPreconditions();
        this.nativeAd = new NativeAD(this.activity, ADShow.getInstance().getAppId(this.activity, 10, this.target, 1), posId, new NativeAD.NativeAdListener() {
            @Override
            public final void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                // Any pending refresh is dropped first, so one error leaves at most one scheduled
                // retry.
                BannerAdManager.this.handler.removeCallbacks(BannerAdManager.this.refreshRunnable);
                if (BannerAdManager.this.isReport) {
                    ReportUtil.reportRequestError(BannerAdManager.this.activity, 1, 10, BannerAdManager.this.getBannerPosId(BannerAdManager.this.activity), adError.getErrorMsg());
                }
                int errorCode = adError.getErrorCode();
                // The first failure of a load always falls back to loadBannerAd. After a success,
                // codes 5005, 5004, 5009, 3001 and 3003 retry later instead, while other codes
                // still fall back.
                if ((errorCode != 5005 && errorCode != 5004 && errorCode != 5009 && errorCode != 3001 && errorCode != 3003) || BannerAdManager.this.firstLoad) {
                    NSLog.i("ad", "没有原生自渲染，取原生banner");
                    try {
                        BannerAdManager.this.loadBannerAd();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        if (BannerAdManager.this.listener != null && BannerAdManager.this.activity != null) {
                            BannerAdManager.this.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                        }
                    }
                } else {
                    // Example: after a success, code 5009 retries after 60 s, 5005 after 1800 s,
                    // and 5004, 3001 or 3003 after 30 s.
                    int delaySeconds = 30;
                    if (errorCode == 5005) {
                        delaySeconds = 1800;
                    } else if (errorCode == 5009) {
                        delaySeconds = 60;
                    }
                    BannerAdManager.this.handler.postDelayed(BannerAdManager.this.refreshRunnable, delaySeconds * 1000);
                }
            }

            @Override
            public final void onADLoaded(List<NativeADDataRef> list) {
                // An empty result leaves firstLoad true and retries in 30 seconds. A later error
                // then still takes the fallback branch.
                if (list == null || list.size() == 0) {
                    try {
                        BannerAdManager.this.handler.removeCallbacks(BannerAdManager.this.refreshRunnable);
                        BannerAdManager.this.handler.postDelayed(BannerAdManager.this.refreshRunnable, 30000L);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return;
                }
                // A non-empty list counts as a delivered result even when none of its entries is
                // usable.
                BannerAdManager.this.firstLoad = false;
                for (int index = 0; index < list.size(); index++) {
                    // The first entry whose pattern type is not 2 is taken. If every entry is type
                    // 2, the previous nativeAdData stays.
                    if (list.get(index).getAdPatternType() != 2) {
                        BannerAdManager.this.nativeAdData = list.get(index);
                        break;
                    }
                }
                // Only null when no usable entry has ever been found. The manager then requests
                // again after 30 seconds.
                if (BannerAdManager.this.nativeAdData == null) {
                    try {
                        BannerAdManager.this.handler.removeCallbacks(BannerAdManager.this.refreshRunnable);
                        BannerAdManager.this.handler.postDelayed(BannerAdManager.this.refreshRunnable, 30000L);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return;
                }
                if (BannerAdManager.this.isReport) {
                    ReportUtil.reportRequestSucc(BannerAdManager.this.activity, 1, 10, BannerAdManager.this.getBannerPosId(BannerAdManager.this.activity));
                }
                if (BannerAdManager.this.bannerContainer != null) {
                    BannerAdManager.this.bannerContainer.removeAllViews();
                }
                // Only one image source is used: the icon URL if present, else the image URL, else
                // the whole image list.
                List<String> images = new ArrayList<>();
                if (!TsUtil.isEmpty(BannerAdManager.this.nativeAdData.getIconUrl())) {
                    images.add(BannerAdManager.this.nativeAdData.getIconUrl());
                } else if (!TsUtil.isEmpty(BannerAdManager.this.nativeAdData.getImgUrl())) {
                    images.add(BannerAdManager.this.nativeAdData.getImgUrl());
                } else {
                    images.addAll(BannerAdManager.this.nativeAdData.getImgList());
                }
                // The view takes the stored styling and close-button setting, so values set before
                // this load apply to it.
                AdNativeBanner banner = new AdNativeBanner(BannerAdManager.this.activity);
                banner.setHeight(BannerAdManager.this.defaultHeight);
                banner.setImages(images);
                banner.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                banner.setTitle(BannerAdManager.this.nativeAdData.getTitle());
                banner.setText(BannerAdManager.this.nativeAdData.getDesc());
                banner.setTitleFontSize(BannerAdManager.this.titleFontSize);
                banner.setSubtitleFontSize(BannerAdManager.this.subtitleFontSize);
                banner.setTitleColor(BannerAdManager.this.titleColor);
                banner.setSubtitleColor(BannerAdManager.this.subtitleColor);
                banner.buttonView.setVisibility(BannerAdManager.this.showClose ? 0 : 8);
                banner.buttonView.setOnClickListener(new CloseClickListener(banner, BannerAdManager.this.nativeAdData));
                // A missing default background drawable is logged, and the banner is shown without
                // it.
                try {
                    int drawableId = ResoureExchange.getInstance(BannerAdManager.this.activity).getDrawableId(BannerAdManager.this.defaultBgImage);
                    banner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
                    banner.setBigImage(drawableId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // Exposure is signalled when the view is built, before it is attached or made
                // visible.
                BannerAdManager.this.nativeAdData.onExposured(banner);
                banner.setOnClickListener(new NativeClickListener(BannerAdManager.this.nativeAdData));
                BannerAdManager.this.bannerView = banner;
                try {
                    BannerAdManager.this.bannerView.setBackgroundColor(Color.parseColor(BannerAdManager.this.defaultBgColor));
                } catch (Exception e) {
                }
                // bannerContainer was required to be non-null by checkPreconditions when
                // loadNativeAd ran.
                BannerAdManager.this.bannerContainer.addView(banner, new ViewGroup.LayoutParams(-1, BannerAdManager.this.defaultHeight));
                // The refresh is rescheduled from scratch, so each shown ad stays for refresh
                // seconds before the foreground check reloads.
                BannerAdManager.this.handler.removeCallbacks(BannerAdManager.this.refreshRunnable);
                if (BannerAdManager.this.refresh > 0) {
                    BannerAdManager.this.handler.postDelayed(BannerAdManager.this.refreshRunnable, BannerAdManager.this.refresh * 1000);
                }
                if (BannerAdManager.this.listener != null && BannerAdManager.this.activity != null) {
                    BannerAdManager.this.listener.onSuccess();
                }
                if (BannerAdManager.this.autoShow) {
                    BannerAdManager.this.setVisible(true);
                }
            }

            @Override
            public final void onADStatusChanged(NativeADDataRef nativeADDataRef) {
            }

            // Works like onADError, except that every failure after a success retries after 30
            // seconds whatever the code.
            @Override
            public final void onNoAD(AdError adError) {
                BannerAdManager.this.handler.removeCallbacks(BannerAdManager.this.refreshRunnable);
                NSLog.i("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
                try {
                    if (BannerAdManager.this.firstLoad) {
                        NSLog.i("ad", "没有原生自渲染，取原生banner");
                        BannerAdManager.this.loadBannerAd();
                    } else {
                        BannerAdManager.this.handler.postDelayed(BannerAdManager.this.refreshRunnable, 30000L);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (BannerAdManager.this.isReport) {
                    ReportUtil.reportRequestError(BannerAdManager.this.activity, 1, 10, BannerAdManager.this.getBannerPosId(BannerAdManager.this.activity), adError.getErrorMsg());
                }
            }
        });
        if (this.nativeAd == null) {
            loadBannerAd();
        } else {
            if (this.isReport) {
                ReportUtil.reportRequest(this.activity, 1, 10, getBannerPosId(this.activity));
            }
            this.nativeAd.loadAD(this.adCount);
        }
    }

    /**
     * Uses the same caching as getNativePosId, but for the NativeAD path with getPOSID(…, 10, …).
     * init relies on it being empty to choose the BannerView path.
     */
    private String getBannerPosId(Context context) {
        if (TextUtils.isEmpty(this.bannerPosId)) {
            this.bannerPosId = ADShow.getInstance().getPOSID(context, 10, this.target, 1);
            if (TextUtils.isEmpty(this.bannerPosId)) {
                NSLog.i("ad", "广告条ID空 1->10-> null");
            } else {
                AdConfig slot = ADShow.getInstance().getSlot(context, 10, this.target, 1);
                if (slot != null) {
                    this.showClose = slot.isShowClose == 1;
                }
            }
        }
        return this.bannerPosId;
    }

    /**
     * Switches to the BannerView path and defers the actual request by 100 ms, through the
     * container's message queue, to loadAd.
     */
    private void loadBannerAd() throws Exception {
        this.useNativeAd = false;
        checkPreconditions();
        try {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.refreshRunnable);
            }
            // Unless autoShow is set, the container stays hidden until setVisible(true).
            // onADReceiv makes that call when autoShow is on.
            if (!this.autoShow) {
                setVisible(false);
            }
            this.bannerContainer.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    BannerAdManager.this.loadAd();
                }
            }, 100);
        } catch (Exception e) {
            NSLog.e("ad", "init", e);
            // Any failure while scheduling the load clears the current banner and surfaces as a
            // generic init exception.
            if (this.bannerView != null) {
                clearBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    /**
     * Cancels the pending refresh, stops a BannerView's own refresh by setting it to 0, and
     * empties the container. bannerView itself is kept, so the setters still reach the old view.
     */
    private void clearBanner() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.refreshRunnable);
        }
        if (this.bannerView != null && this.bannerView instanceof BannerView) {
            ((BannerView) this.bannerView).setRefresh(0);
        }
        if (this.bannerContainer != null) {
            this.bannerContainer.removeAllViews();
        }
    }

    /**
     * The listener receives onError before the exception is thrown, so it is informed even when
     * the caller catches and only logs.
     */
    private void checkPreconditions() throws Exception {
        if (!TsUtil.isValidActivity(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adbanner.precondition", e);
            throw e;
        }
        if (this.bannerContainer == null) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告位置容器不能为null");
            NSLog.e("ad", "adbanner.precondition", e);
            throw e;
        }
    }

    @Override
    public final void loadAd() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.refreshRunnable);
        }
        this.firstLoad = true;
        if (this.useNativeAd) {
            if (this.nativeAd != null) {
                if (this.isReport) {
                    ReportUtil.reportRequest(this.activity, 1, 10, getBannerPosId(this.activity));
                }
                this.nativeAd.loadAD(this.adCount);
                return;
            }
            return;
        }
        if (this.bannerView != null && this.bannerView instanceof BannerView) {
            ((BannerView) this.bannerView).setRefresh(0);
        }
        // Drops the previous BannerView or native banner before the new one is added.
        if (this.bannerContainer.getChildCount() > 0) {
            this.bannerContainer.removeAllViews();
        }
        String nativePosId = getNativePosId(this.activity);
        if (TsUtil.isEmpty(nativePosId)) {
            // An empty id is replaced by the fixed id below so that a BannerView is still created.
            nativePosId = "11111111";
        }
        BannerView bannerView = new BannerView(this.activity, ADSize.BANNER, ADShow.getInstance().getAppId(this.activity, 0, this.target, 1), nativePosId);
        // BannerView refreshes itself at the interval set through setRefresh. clearBanner sets it
        // back to 0.
        bannerView.setRefresh(this.refresh);
        bannerView.setShowClose(this.showClose);
        bannerView.setADListener(new BannerListener());
        if (this.bannerContainer != null) {
            this.bannerContainer.removeAllViews();
        }
        this.bannerView = bannerView;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, this.defaultHeight);
        this.bannerContainer.addView(this.bannerView, layoutParams);
        try {
            this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
        } catch (Exception e) {
        }
        // The request is reported with the same id the BannerView was given, including the fixed
        // fallback.
        if (this.isReport) {
            ReportUtil.reportRequest(this.activity, 1, 0, nativePosId);
        }
        bannerView.loadAD();
    }

    @Override
    public final void setRefresh(int refresh) {
        this.refresh = refresh;
        if (this.refresh < 30 && this.refresh != 0) {
            this.refresh = 30;
        }
        if (this.refresh > 120) {
            this.refresh = 120;
        }
        if (this.bannerView != null) {
            if (this.bannerView instanceof BannerView) {
                ((BannerView) this.bannerView).setRefresh(this.refresh);
                return;
            }
            this.handler.removeCallbacks(this.refreshRunnable);
            if (this.refresh > 0) {
                this.handler.postDelayed(this.refreshRunnable, ((long) this.refresh) * 1000);
            }
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        this.autoShow = visible;
        if (this.isReport && visible) {
            if (this.useNativeAd) {
                ReportUtil.reportExposured(this.activity, 1, 10, getBannerPosId(this.activity));
            } else {
                ReportUtil.reportExposured(this.activity, 1, 0, getNativePosId(this.activity));
            }
        }
        if (this.bannerContainer != null) {
            this.bannerContainer.setVisibility(visible ? 0 : 8);
        }
    }

    @Override
    public final void removeBanner() {
        try {
            clearBanner();
        } catch (Exception e) {
            NSLog.e("ad", "remove banner", e);
        }
    }

    @Override
    public final void setBackgroupColor(String str) {
        this.defaultBgColor = str;
        if (TsUtil.isEmpty(this.defaultBgColor)) {
            this.defaultBgColor = "#00000000";
        }
        if (null != this.bannerView) {
            try {
                this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void setShowClose(boolean showClose) {
        this.showClose = showClose;
        try {
            if (this.bannerView != null) {
                if (this.bannerView instanceof BannerView) {
                    ((BannerView) this.bannerView).setShowClose(showClose);
                } else {
                    ((AdNativeBanner) this.bannerView).buttonView.setVisibility(showClose ? 0 : 8);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            NSLog.e("ad", "banner setShowClose:", e);
        }
    }

    @Override
    public final void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
        if (this.bannerView != null && (this.bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) this.bannerView).setTitleFontSize(titleFontSize);
        }
    }

    @Override
    public final void setSubtitleFontSize(float subtitleFontSize) {
        this.subtitleFontSize = subtitleFontSize;
        if (this.bannerView != null && (this.bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) this.bannerView).setSubtitleFontSize(subtitleFontSize);
        }
    }

    @Override
    public final void setTitleColor(String str) {
        this.titleColor = str;
        if (this.bannerView != null && (this.bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) this.bannerView).setTitleColor(str);
        }
    }

    @Override
    public final void setSubtitleColor(String str) {
        this.subtitleColor = str;
        if (this.bannerView != null && (this.bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) this.bannerView).setSubtitleColor(str);
        }
    }
}
