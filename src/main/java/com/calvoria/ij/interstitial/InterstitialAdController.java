/*
 * Loads one interstitial-style ad through a fallback chain and shows it either as the SDK's own
 * interstitial or as a custom view inside a dimmed dialog. The chain starts with a native
 * self-rendered ad when a type-12 slot ID exists. Otherwise, or when that fails, it tries a native
 * express template ad (type 11), and finally a plain InterstitialAD whose slot is type 7 or type 1
 * depending on orientation. Each load step begins with releaseAds, and failure callbacks and the
 * unified load result are posted to the main looper before the next step or view building runs.
 * show and showAsPopupWindow take the interstitial path when interstitialAd is set, otherwise the
 * dialog path when container is set, and the close handlers shown end in releaseAds.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.core.ADError;
import com.calvoria.ij.core.ADListener;
import com.calvoria.ij.core.ADShow;
import com.calvoria.ij.core.base.AInterstitial;
import com.calvoria.ij.core.util.DeUtil;
import com.calvoria.ij.core.util.NSLog;
import com.calvoria.ij.core.util.ReportUtil;
import com.calvoria.ij.core.util.TsUtil;
import com.calvoria.ij.core.view.AdNative1Image2Text;
import com.calvoria.ij.core.view.AdNative2Image2Text;
import com.calvoria.ij.core.view.AdNative3Image;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Extends AInterstitial, whose inherited activity, listener, container, autoShow, target and
 * isReport fields this class fills and reads; the fields below hold whichever ad objects the
 * current fallback step created.
 */
public final class InterstitialAdController extends AInterstitial {
    /**
     * Each load step calls releaseAds first, which clears all three ad objects before the step
     * creates its own; show and showInDialog test these fields to decide which path to take and
     * which slot ID to report.
     */
    private NativeExpressAD expressAd;
    private NativeUnifiedAD unifiedAd;
    private InterstitialAD interstitialAd;
    /**
     * First view from the express ad's loaded list, added to container; releaseAds destroys it.
     */
    private NativeExpressADView expressView;
    /**
     * First entry of the unified ad list; bound to the NativeAdContainer in onAdsLoaded and
     * cleared by releaseAds.
     */
    private NativeUnifiedADData unifiedData;
    /**
     * Dialog that hosts container on the express and unified paths; rebuilt on every showInDialog
     * call.
     */
    private Dialog dialog;
    /**
     * Slot ID caches keyed by the type number passed to getPOSID. An empty string means no lookup
     * has returned a value yet, so the getters retry the lookup on each call until one does; once
     * non-empty, the cached ID is reused.
     */
    private String posIdType1 = "";
    private String posIdType11 = "";
    private String posIdType12 = "";
    private String posIdType7 = "";
    /**
     * Attached to unifiedData after binding; it reports clicks and, on an ad error, restarts the
     * fallback chain from the express step just as UnifiedListener.onNoAD does.
     */
    private NativeADEventListener nativeEventListener = new NativeADEventListener() {
        // Click reports use the unified slot ID, fetched lazily through getUnifiedPosId.
        @Override
        public final void onADClicked() {
            if (InterstitialAdController.this.isReport) {
                ReportUtil.reportClick(InterstitialAdController.this.activity, 1, 12, InterstitialAdController.this.getUnifiedPosId(activity));
            }
        }

        @Override
        public final void onADError(final AdError error) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (InterstitialAdController.this.isReport) {
                ReportUtil.reportRequestError(InterstitialAdController.this.activity, 1, 12, InterstitialAdController.this.getUnifiedPosId(activity), error.getErrorMsg());
            }
            // Posted to the main looper so the next load step, which builds views and SDK objects,
            // runs on the UI thread. If that step throws, for example when checkActivityValid
            // finds the activity gone, the listener receives the original SDK error code and
            // message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        loadWithFallback();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (InterstitialAdController.this.listener != null) {
                            InterstitialAdController.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });
        }

        // Exposure is reported from showInDialog, not from this callback.
        @Override
        public final void onADExposed() {
        }

        @Override
        public final void onADStatusChanged() {
        }
    };

    /**
     * Clears leftovers, captures the configuration, then starts the chain: the unified step if a
     * type-12 ID exists, otherwise loadWithFallback. isReport is read once here and gates every
     * ReportUtil call. Exceptions thrown by the load steps, such as the one from
     * checkActivityValid, are not caught here and leave the constructor.
     */
    private InterstitialAdController(Activity activity, boolean autoShow, String target, ADListener listener) {
        try {
            // Failures in this cleanup are logged and construction continues.
            this.releaseAds();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitial.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        this.isReport = ADShow.isRt(activity);
        String unifiedPosId = this.getUnifiedPosId(activity);
        if (unifiedPosId == null || unifiedPosId.length() <= 0) {
            this.loadWithFallback();
            return;
        }
        this.loadUnifiedAd();
    }

    /**
     * Adds a 30 dp circular close glyph to the top-right corner of viewGroup and returns it so the
     * caller can attach the click handler. Gravity 17 is CENTER for the glyph inside the circle,
     * and layout gravity 53 is TOP | RIGHT, with 2 dp margins keeping it off the edge. Text size
     * unit 2 is scaled pixels, and color -1 is opaque white.
     */
    private TextView createCloseButton(ViewGroup viewGroup) {
        TextView textView = new TextView(this.activity);
        textView.setTextColor(-1);
        textView.setTextSize(2, 15f);
        textView.setText("╳");
        textView.setGravity(17);
        final GradientDrawable mGTDImg = new GradientDrawable();
        mGTDImg.setShape(GradientDrawable.OVAL);
        // An alpha of 0x4D out of 0xFF gives a black circle at about 30% opacity behind the white
        // glyph.
        mGTDImg.setColor(Color.parseColor("#4D000000"));

        mGTDImg.setCornerRadius((float) DeUtil.dip2px(this.activity, 15f));
        // setBackground exists from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            textView.setBackground(mGTDImg);
        } else {
            textView.setBackgroundDrawable(mGTDImg);
        }
        int dip2px = DeUtil.dip2px(this.activity, 30f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dip2px, dip2px);
        layoutParams.gravity = 53;
        layoutParams.topMargin = DeUtil.dip2px(this.activity, 2f);
        layoutParams.rightMargin = DeUtil.dip2px(this.activity, 2f);
        viewGroup.addView(textView, layoutParams);
        return textView;
    }

    /**
     * Picks the slot ID for the plain interstitial. Portrait (orientation 1) prefers type 7 and
     * falls back to type 1; any other orientation prefers type 1 and falls back to type 7. Example
     * in portrait: if getPOSID returns empty for 7 and X for 1, posIdType7 stays empty, posIdType1
     * becomes X, and X is returned; the next call repeats both lookups because the type-7 cache is
     * still empty. If both are empty, the preferred, empty cache is returned. getAppId3 reads the
     * same caches.
     */
    private String resolveInterstitialPosId(Context context) {
        String str;
        if (context.getResources().getConfiguration().orientation == 1) {
            if (TextUtils.isEmpty(this.posIdType7)) {
                this.posIdType7 = ADShow.getInstance().getPOSID(context, 7, this.target, 1);
                if (TextUtils.isEmpty(this.posIdType7)) {
                    NSLog.i("ad", "插屏ID空1->7-> null");
                    this.posIdType1 = ADShow.getInstance().getPOSID(context, 1, this.target, 1);
                    if (!TextUtils.isEmpty(this.posIdType1)) {
                        return this.posIdType1;
                    }
                    NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                }
            }
            str = this.posIdType7;
        } else {
            if (TextUtils.isEmpty(this.posIdType1)) {
                this.posIdType1 = ADShow.getInstance().getPOSID(context, 1, this.target, 1);
                if (TextUtils.isEmpty(this.posIdType1)) {
                    NSLog.i("ad", "插屏ID空1->1-> null");
                    this.posIdType7 = ADShow.getInstance().getPOSID(context, 7, this.target, 1);
                    if (!TextUtils.isEmpty(this.posIdType7)) {
                        return this.posIdType7;
                    }
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                }
            }
            str = this.posIdType1;
        }
        return str;
    }

    /**
     * Second and third steps of the chain: the express template ad when a type-11 ID exists,
     * otherwise the plain interstitial. Called from the constructor, loadAd and the unified
     * failure handlers.
     */
    private void loadWithFallback() {
        String expressPosId = this.getExpressPosId(this.activity);
        if (expressPosId == null || expressPosId.length() <= 0) {
            this.loadNormalAd();
            return;
        }
        this.loadExpressAd();
    }

    /**
     * Builds the self-rendered ad view from the first unified ad and attaches it to container;
     * synchronized so two posted results cannot interleave on the shared fields. Any exception,
     * including one from checkActivityValid or from get(0) on an empty list, is logged and ends
     * the method with no success callback.
     */
    private synchronized void onAdsLoaded(List<NativeUnifiedADData> arrayList) {
        try {
            this.checkActivityValid();
            if (this.isReport) {
                ReportUtil.reportRequestSucc(this.activity, 1, 12, this.getUnifiedPosId(activity));
            }
            this.unifiedData = null;
            this.unifiedData = arrayList.get(0);
            // container is null once releaseAds has run since the request. Because releaseAds also
            // clears unifiedAd, the error callback fires only when container is null while
            // unifiedAd is still set.
            if (this.container == null) {
                if (this.listener != null && this.unifiedAd != null) {
                    this.listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    this.releaseAds();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (this.unifiedData != null) {
                NativeUnifiedADData iNativeADDataRef = this.unifiedData;
                ViewGroup aDImgTxtLayout = null;
                // The pattern type chooses the layout: 3 gets the three-image view, 1 and 2 get
                // the big-image view with its media view hidden, and 4 gets the icon-based view.
                // Other values leave aDImgTxtLayout null and are only logged. Each layout hides
                // its own button, so taps go through the click views registered with bindAdToView.
                if (iNativeADDataRef.getAdPatternType() == 3) {
                    AdNative3Image mGDTImg3 = new AdNative3Image(this.activity);
                    mGDTImg3.setText(iNativeADDataRef.getDesc());
                    mGDTImg3.setTitle(iNativeADDataRef.getTitle());
                    mGDTImg3.setImages(iNativeADDataRef.getImgList());
                    mGDTImg3.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    mGDTImg3.buttonView.setVisibility(View.GONE);
                    aDImgTxtLayout = mGDTImg3;
                } else if (iNativeADDataRef.getAdPatternType() == 1 || iNativeADDataRef.getAdPatternType() == 2) {
                    AdNative2Image2Text mGDTImageTxt2 = new AdNative2Image2Text(this.activity);
                    mGDTImageTxt2.setTitle(iNativeADDataRef.getTitle());
                    mGDTImageTxt2.setText(iNativeADDataRef.getDesc());
                    mGDTImageTxt2.setBigImage(iNativeADDataRef.getImgUrl());
                    mGDTImageTxt2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    mGDTImageTxt2.mediaView.setVisibility(View.GONE);
                    mGDTImageTxt2.imageView.setVisibility(View.VISIBLE);
                    mGDTImageTxt2.buttonView.setVisibility(View.GONE);
                    aDImgTxtLayout = mGDTImageTxt2;
                } else if (iNativeADDataRef.getAdPatternType() == 4) {
                    AdNative1Image2Text mGDTImageTxt1 = new AdNative1Image2Text(this.activity);
                    mGDTImageTxt1.setBigImage(iNativeADDataRef.getIconUrl());
                    mGDTImageTxt1.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    mGDTImageTxt1.setTitle(iNativeADDataRef.getTitle());
                    mGDTImageTxt1.setText(iNativeADDataRef.getDesc());
                    mGDTImageTxt1.buttonView.setVisibility(View.GONE);
                    aDImgTxtLayout = mGDTImageTxt1;
                }
                if (aDImgTxtLayout != null) {
                    if (this.container != null && this.container.getChildCount() > 0) {
                        this.container.removeAllViews();
                    }
                    // NativeAdContainer is the root that bindAdToView attaches to, and the close
                    // button is added to it rather than to the ad layout. Its width follows
                    // getAdSize the same way createAdLayoutParams does: a 330 dp ad width becomes
                    // DeUtil.dip2px(330) pixels, while -1 and -2 pass through as MATCH_PARENT and
                    // WRAP_CONTENT.
                    NativeAdContainer aDRootLayout = new NativeAdContainer(this.activity);
                    int width = this.getAdSize().getWidth();
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
                    if (width == -1) {
                        layoutParams.width = -1;
                    } else if (width == -2) {
                        layoutParams.width = -2;
                    } else if (width > 0) {
                        layoutParams.width = DeUtil.dip2px(this.activity, (float) width);
                    }
                    layoutParams.height = -2;
                    this.container.addView(aDRootLayout, layoutParams);
                    aDImgTxtLayout.setBackgroundResource(android.R.color.white);
                    // Only the ad layout is registered as clickable; the close button has its own
                    // listener.
                    List<View> clickViews = new ArrayList<>();
                    clickViews.add(aDImgTxtLayout);
                    aDRootLayout.addView(aDImgTxtLayout, new ViewGroup.LayoutParams(-1, -1));
                    TextView textView = this.createCloseButton(aDRootLayout);
                    textView.setOnClickListener(new CloseClickListener(iNativeADDataRef));
                    this.unifiedData.bindAdToView(this.activity, aDRootLayout, null, clickViews);
                    this.unifiedData.setNativeAdEventListener(this.nativeEventListener);
                    // With autoShow, show() takes the dialog path, because loadUnifiedAd's
                    // releaseAds left interstitialAd null and container is set.
                    if (this.autoShow) {
                        this.show();
                    }
                } else {
                    NSLog.i("ad", "不支持的原生广告模板类型：" + iNativeADDataRef.getAdPatternType());
                }
            }
            // onSuccess also fires after an unsupported pattern type, and only while unifiedAd is
            // still set; a release in between suppresses it.
            if (this.listener != null && this.unifiedAd != null) {
                this.listener.onSuccess();
            }
        } catch (Exception e2) {
            NSLog.e("ad", "addAd", e2);
            return;
        }
    }

    /**
     * Returns the app ID for the slot that resolveInterstitialPosId chose, by checking which cache
     * that method filled. In portrait: type 7 if its ID is known, else type 1 if known, else an
     * empty string. In other orientations: type 7 only when type 1 is empty and type 7 is not,
     * otherwise type 1.
     */
    private String getAppId3(Context context) {
        if (context.getResources().getConfiguration().orientation == 1) {
            if (!TextUtils.isEmpty(this.posIdType7)) {
                return ADShow.getInstance().getAppId(context, 7, this.target, 1);
            }
            if (TextUtils.isEmpty(this.posIdType1)) return "";
            return ADShow.getInstance().getAppId(context, 1, this.target, 1);
        }
        if (TextUtils.isEmpty(this.posIdType1) && !TextUtils.isEmpty(this.posIdType7)) {
            return ADShow.getInstance().getAppId(context, 7, this.target, 1);
        }
        return ADShow.getInstance().getAppId(context, 1, this.target, 1);
    }

    /**
     * Last step of the chain: requests a plain interstitial. releaseAds clears container, so a
     * later show takes the interstitialAd branch. An empty slot ID reports an error to a present
     * listener and stops.
     */
    private void loadNormalAd() {
        this.releaseAds();
        this.expressAd = null;
        this.checkActivityValid();
        String posId = resolveInterstitialPosId(this.activity);
        if (TsUtil.isEmpty(posId) && this.listener != null) {
            this.listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }
        // getAppId3 runs after resolveInterstitialPosId above, which fills the type 7 and type 1
        // caches it inspects.
        this.interstitialAd = new InterstitialAD(this.activity, this.getAppId3(this.activity), posId);
        this.interstitialAd.setADListener(new InterstitialListener());
        if (this.isReport) {
            ReportUtil.reportRequest(this.activity, 1, 1, posId);
        }
        // The load starts 100 ms later on the calling thread's looper; the null check skips it if
        // releaseAds ran in the meantime, for example after closeAd.
        new Handler().postDelayed(new Runnable() {

            @Override
            public final void run() {
                if (InterstitialAdController.this.interstitialAd != null) {
                    InterstitialAdController.this.interstitialAd.loadAD();
                }
            }
        }, 100);
    }

    /**
     * Lazily fetches and caches the type-11 ID; an empty result is logged and looked up again on
     * the next call.
     */
    private String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(this.posIdType11)) {
            this.posIdType11 = ADShow.getInstance().getPOSID(context, 11, this.target, 1);
            if (TextUtils.isEmpty(this.posIdType11)) {
                NSLog.i("ad", "插屏ID空 1->11-> null");
            }
        }
        return this.posIdType11;
    }

    /**
     * Requests one native express template ad sized by getAdSize. On no ad, an empty load list or
     * a render failure, the listener posts loadNormalAd to the main looper, which releases this
     * attempt and moves on to the plain interstitial.
     */
    private void loadExpressAd() {
        this.releaseAds();
        this.interstitialAd = null;
        this.checkActivityValid();
        // releaseAds has just cleared container, so a fresh FrameLayout is created to receive the
        // loaded view.
        if (this.container == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            this.container = new FrameLayout(this.activity);
        }
        String mPosId = this.getExpressPosId(this.activity);
        this.expressAd = new NativeExpressAD(this.activity, this.getAdSize(), ADShow.getInstance().getAppId(this.activity, 11, this.target, 1), mPosId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public final void onADClicked(NativeExpressADView view) {
                if (InterstitialAdController.this.isReport) {
                    ReportUtil.reportClick(InterstitialAdController.this.activity, 1, 11, InterstitialAdController.this.getExpressPosId(activity));
                }
            }

            @Override
            public final void onADCloseOverlay(NativeExpressADView expressADView) {
            }

            // Notifies onClose only while an activity is set, then releases everything, including
            // the dialog hosting the view.
            @Override
            public final void onADClosed(NativeExpressADView expressADView) {
                if (InterstitialAdController.this.listener != null && InterstitialAdController.this.activity != null) {
                    InterstitialAdController.this.listener.onClose();
                }
                try {
                    InterstitialAdController.this.releaseAds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onADExposure(NativeExpressADView expressADView) {
            }

            @Override
            public final void onADLeftApplication(NativeExpressADView expressADView) {

            }

            // A null or empty list counts as no ad and falls through to the plain interstitial.
            // Otherwise only the first view is used: render() is started before the view joins
            // container, and with autoShow, show() goes to the dialog because interstitialAd is
            // null here. onSuccess is sent even when container is null.
            @Override
            public final void onADLoaded(List<NativeExpressADView> list) {
                if (list == null || list.size() == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                loadNormalAd();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
                if (isReport) {
                    ReportUtil.reportRequestSucc(activity, 1, 11, getExpressPosId(activity));
                }
                expressView = list.get(0);
                expressView.render();
                if (container != null) {
                    if (container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    container.addView(expressView);
                    if (InterstitialAdController.this.autoShow) {
                        InterstitialAdController.this.show();
                    }
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public final void onADOpenOverlay(NativeExpressADView expressADView) {

            }

            @Override
            public final void onNoAD(AdError adError) {
                NSLog.i("ad", "没有原生模板，取原生interstitial");
                if (isReport) {
                    ReportUtil.reportRequestError(activity, 1, 11, getExpressPosId(activity), adError.getErrorMsg());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            loadNormalAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // A render failure after a successful load still falls back to the plain interstitial;
            // loadNormalAd's releaseAds removes the failed view and any dialog already showing it.
            @Override
            public final void onRenderFail(NativeExpressADView expressADView) {
                NSLog.i("ad", "原生模板渲染失败，取原生interstitial");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            loadNormalAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public final void onRenderSuccess(NativeExpressADView expressADView) {

            }
        });
        // Video creatives play with sound because muting is turned off; the auto-play policy value
        // is passed to the SDK unchanged.
        this.expressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0).setAutoPlayMuted(false).build());
        this.expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (this.isReport) {
            ReportUtil.reportRequest(this.activity, 1, 11, mPosId);
        }
        // Deferred by 100 ms like the other load steps. loadAD(1) asks for a single ad, and the
        // null check skips the request if a release happened first.
        new Handler().postDelayed(new Runnable() {

            @Override
            public final void run() {
                if (InterstitialAdController.this.expressAd != null) {
                    InterstitialAdController.this.expressAd.loadAD(1);
                }
            }
        }, 100);
    }

    /**
     * Lazily fetches and caches the type-12 ID; the constructor and loadAd use its emptiness to
     * decide whether the chain starts with the unified step.
     */
    private String getUnifiedPosId(Context context) {
        if (TextUtils.isEmpty(this.posIdType12)) {
            this.posIdType12 = ADShow.getInstance().getPOSID(context, 12, this.target, 1);
            if (TextUtils.isEmpty(this.posIdType12)) {
                NSLog.i("ad", "插屏ID空 1->12-> null");
            }
        }
        return this.posIdType12;
    }

    /**
     * First step of the chain: requests one self-rendered ad. Results go to UnifiedListener, whose
     * onADLoaded hands the list to onAdsLoaded on the main looper and whose onNoAD falls back to
     * loadWithFallback.
     */
    private void loadUnifiedAd() {
        this.releaseAds();
        this.checkActivityValid();
        if (this.container == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            this.container = new FrameLayout(this.activity);
        }
        String mPosId = this.getUnifiedPosId(this.activity);
        this.unifiedAd = new NativeUnifiedAD(this.activity, ADShow.getInstance().getAppId(this.activity, 12, this.target, 1), mPosId, new UnifiedListener());
        if (this.isReport) {
            ReportUtil.reportRequest(this.activity, 1, 12, this.getUnifiedPosId(activity));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (InterstitialAdController.this.unifiedAd != null) {
                    InterstitialAdController.this.unifiedAd.loadData(1);
                }
            }
        }, 100);
    }

    /**
     * Ad width in dp is the screen's portrait width minus 30. Landscape (2) divides heightPixels
     * and portrait (1) divides widthPixels by density, adding 0.5 to round. Example: a 1080-pixel
     * side at density 3.0 gives 360.5, truncated to 360, minus 30 is 330 dp. Without an activity,
     * or for any other orientation value, the 340 default gives 310. Height is left to the SDK
     * through AUTO_HEIGHT.
     */
    private ADSize getAdSize() {
        int width = 340;
        if (this.activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            if (orientation == 2) {
                width = (int) (((float) displayMetrics.heightPixels) / displayMetrics.density + 0.5f);
            } else if (orientation == 1) {
                width = (int) (((float) displayMetrics.widthPixels) / displayMetrics.density + 0.5f);
            }
        }
        width -= 30;
        return new ADSize(width, ADSize.AUTO_HEIGHT);
    }

    /**
     * Converts getAdSize's width into view layout params: -1 and -2 pass through as MATCH_PARENT
     * and WRAP_CONTENT, positive dp values go through DeUtil.dip2px, and height is always
     * WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams createAdLayoutParams() {
        int width = getAdSize().getWidth();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        if (width == -1) {
            layoutParams.width = -1;
        } else if (width == -2) {
            layoutParams.width = -2;
        } else if (width > 0) {
            layoutParams.width = DeUtil.dip2px(this.activity, (float) width);
        }
        layoutParams.height = -2;
        return layoutParams;
    }

    /**
     * Shows container in a fresh, non-cancelable, untitled dialog, so back presses and outside
     * touches do not dismiss it; the close button or the SDK's close callback does. Any dialog
     * still showing is dismissed first.
     */
    private void showInDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = new Dialog(this.activity);
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.show();
        // A view can have only one parent, so container is detached from its previous parent, such
        // as an earlier dialog, to avoid the IllegalStateException that setContentView would
        // otherwise throw.
        if (this.container.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.container.getParent()).removeView(this.container);
        }
        this.dialog.setContentView(this.container);
        // API 14 and later set the dim directly. Older releases write dimAmount into the window
        // attributes and turn on FLAG_DIM_BEHIND; both give a 50% dark backdrop.
        if (Build.VERSION.SDK_INT >= 14) {
            this.dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
            attributes.dimAmount = 0.5f;
            this.dialog.getWindow().setAttributes(attributes);
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background leaves only the ad content and the dim visible.
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Exposure is reported with the unified slot ID while unifiedAd is set, otherwise with the
        // express slot ID.
        if (this.isReport) {
            if (this.unifiedAd != null) {
                ReportUtil.reportExposured(this.activity, 2, 12, this.getUnifiedPosId(activity));
            } else {
                ReportUtil.reportExposured(this.activity, 2, 11, this.getExpressPosId(activity));
            }
        }
    }

    /**
     * 释放广告视图和广告数据
     */
    private void releaseAds() {
        // Tears down every ad path in one place so each load step and close handler starts from
        // nothing. Clearing container and unifiedAd here is what lets onAdsLoaded detect a result
        // that arrives after a release; load steps recreate container afterwards.
        if (this.interstitialAd != null) {
            this.interstitialAd.closePopupWindow();
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }
        if (this.expressView != null) {
            this.expressView.destroy();
        }
        this.unifiedData = null;
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }
        // The dialog is dismissed if showing and then dropped, so the next showInDialog builds a
        // new one.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = null;
        this.expressAd = null;
        this.unifiedAd = null;
    }

    @SneakyThrows
    private void checkActivityValid() {
        if (!TsUtil.isValidActivity(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }

            Exception exception = new Exception("Activity is not running");
            NSLog.e("ad", "adinterstitial.precondition", exception);
            throw exception;
        }
    }

    /**
     * Public close: releases everything without calling listener.onClose; failures are logged.
     */
    @Override
    public final void closeAd() {
        try {
            this.releaseAds();
        } catch (Exception exception) {
            NSLog.e("ad", "closeAd", exception);
        }
    }

    /**
     * Public reload: clears the previous state, checks the activity, then starts the chain the
     * same way the constructor does. Unlike the constructor, it catches and logs exceptions from
     * the steps.
     */
    @Override
    public final void loadAd() {
        try {
            this.releaseAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.checkActivityValid();
            String unifiedPosId = this.getUnifiedPosId(this.activity);
            if (unifiedPosId != null && unifiedPosId.length() > 0) {
                this.loadUnifiedAd();
                return;
            }
            this.loadWithFallback();
        } catch (Exception exception) {
            NSLog.e("ad", "AInterstitial.loadAd", exception);
        }
    }

    /**
     * interstitialAd is set only on the plain-interstitial path, so it is tested first; otherwise
     * a non-null container means an express or unified view is ready for the dialog. With neither,
     * nothing happens. The activity overload is used while the activity is not finishing.
     */
    @Override
    public final void show() {
        if (this.interstitialAd != null) {
            if (this.activity != null && !this.activity.isFinishing()) {
                this.interstitialAd.show(this.activity);
            } else {
                this.interstitialAd.show();
            }
            if (this.isReport) {
                ReportUtil.reportExposured(this.activity, 2, 1, this.resolveInterstitialPosId(this.activity));
            }
        } else if (this.container != null) {
            this.showInDialog();
        }
    }

    /**
     * Same dispatch as show, but the plain interstitial is shown in the SDK's popup form; the
     * other paths still use the dialog.
     */
    @Override
    public final void showAsPopupWindow() {
        if (this.interstitialAd != null) {
            if (this.activity != null && !this.activity.isFinishing()) {
                this.interstitialAd.showAsPopupWindow(this.activity);
            } else {
                this.interstitialAd.showAsPopupWindow();
            }
            if (this.isReport) {
                ReportUtil.reportExposured(this.activity, 2, 1, this.resolveInterstitialPosId(this.activity));
            }
        } else if (this.container != null) {
            this.showInDialog();
        }
    }

    /**
     * 关闭按钮点击监听类
     */
    final class CloseClickListener implements View.OnClickListener {
        private boolean clicked;
        private NativeUnifiedADData adData;

        private CloseClickListener(NativeUnifiedADData adData) {
            this.adData = adData;
        }

        /**
         * Tells the listener first, then releases, which dismisses the dialog and clears the bound
         * ad. If the first releaseAds throws, it is retried once, and a second failure is only
         * printed.
         */
        @Override
        public final void onClick(View v) {
            if (InterstitialAdController.this.listener != null) {
                InterstitialAdController.this.listener.onClose();
            }
            try {
                InterstitialAdController.this.releaseAds();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                try {
                    InterstitialAdController.this.releaseAds();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * 原生广告数据的点击监听类
     */
    final class DataRefClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        private DataRefClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        /**
         * Forwards the tap to the ad data so the SDK handles the click; a null adData makes it a
         * no-op.
         */
        @Override
        public final void onClick(View view) {
            if (this.adData != null) {
                this.adData.onClicked(view);
            }
        }
    }

    /**
     * 普通插屏广告的广告监听器
     */
    final class InterstitialListener extends AbstractInterstitialADListener {

        /**
         * Click reports use whichever of the type 7 or type 1 IDs resolveInterstitialPosId picks
         * for the current orientation.
         */
        @Override
        public final void onADClicked() {
            super.onADClicked();
            if (InterstitialAdController.this.isReport) {
                ReportUtil.reportClick(InterstitialAdController.this.activity, 1, 1, InterstitialAdController.this.resolveInterstitialPosId(activity));
            }
        }

        /**
         * The SDK closed its interstitial; the listener is told, then releaseAds closes any popup
         * and destroys the ad.
         */
        @Override
        public final void onADClosed() {
            super.onADClosed();
            if (InterstitialAdController.this.listener != null) {
                InterstitialAdController.this.listener.onClose();
            }
            try {
                InterstitialAdController.this.releaseAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onADExposure() {
            super.onADExposure();
        }

        @Override
        public final void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public final void onADOpened() {
            super.onADOpened();
        }

        /**
         * With autoShow, the ad is shown in popup form, using the activity overload while the
         * activity is not finishing. onSuccess is sent only while interstitialAd is still set, so
         * a release before this callback suppresses it.
         */
        @Override
        public final void onADReceive() {
            if (InterstitialAdController.this.isReport) {
                ReportUtil.reportRequestSucc(InterstitialAdController.this.activity, 1, 1, InterstitialAdController.this.resolveInterstitialPosId(InterstitialAdController.this.activity));
            }
            if (InterstitialAdController.this.autoShow && InterstitialAdController.this.interstitialAd != null) {
                if (InterstitialAdController.this.activity != null && !InterstitialAdController.this.activity.isFinishing()) {
                    InterstitialAdController.this.interstitialAd.showAsPopupWindow(InterstitialAdController.this.activity);
                } else {
                    InterstitialAdController.this.interstitialAd.showAsPopupWindow();
                }
            }
            if (InterstitialAdController.this.listener != null && InterstitialAdController.this.interstitialAd != null) {
                InterstitialAdController.this.listener.onSuccess();
                return;
            }
        }

        /**
         * End of the chain, with no further fallback: the SDK's code and message go straight to
         * the listener, then are logged and reported.
         */
        @Override
        public final void onNoAD(AdError adError) {
            if (InterstitialAdController.this.listener != null) {
                InterstitialAdController.this.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adinterstitial.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (InterstitialAdController.this.isReport) {
                ReportUtil.reportRequestError(InterstitialAdController.this.activity, 1, 1, InterstitialAdController.this.resolveInterstitialPosId(InterstitialAdController.this.activity), adError.getErrorMsg());
            }
        }
    }

    /**
     * 原生自渲染广告监听器，无广告时回退到原生模板
     */
    final class UnifiedListener implements NativeADUnifiedListener {
        /**
         * Hands the list to onAdsLoaded on the main looper, so view building happens on the UI
         * thread whatever thread delivers the callback.
         */
        @Override
        public final void onADLoaded(final List<NativeUnifiedADData> ads) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    InterstitialAdController.this.onAdsLoaded(ads);
                }
            });
        }

        /**
         * If loadWithFallback throws, the listener receives this unified request's error code and
         * message rather than those of a later step.
         */
        @Override
        public final void onNoAD(final AdError error) {
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (InterstitialAdController.this.isReport) {
                ReportUtil.reportRequestError(InterstitialAdController.this.activity, 1, 12, InterstitialAdController.this.getUnifiedPosId(activity), error.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        loadWithFallback();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (InterstitialAdController.this.listener != null) {
                            InterstitialAdController.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });
        }
    }
}
