/*
 * Loads and shows one interstitial-style ad for an activity. It tries three sources in order: a
 * self-rendered native ad (slot type 12), then a template native ad (11), then a plain
 * interstitial (7 or 1 by orientation). It falls back to the next one when a slot id is empty,
 * when the SDK reports no ad, or when the template fails to render. Native results go into a
 * FrameLayout `container` that `show()` puts inside a `Dialog`; the plain interstitial is
 * displayed by the SDK itself. `release()` runs before every load and on every close, so only the
 * latest attempt holds live ad objects, container or dialog.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Objects;

/**
 * Fields such as `activity`, `autoShow`, `listener`, `target`, `container` and `isReport` are
 * inherited from the base class and shared by every load path and SDK callback below.
 */
public final class InterstitialAdLoader extends AInterstitial {
    /**
     * Non-null only while the plain interstitial path is active; `show()` and
     * `showAsPopupWindow()` test it to decide between the SDK display and the native dialog.
     */
    private InterstitialAD interstitialAd;
    private NativeExpressAD nativeExpressAd;
    private NativeAD nativeAd;
    /**
     * The rendered template view taken from the SDK result list; `release()` destroys it.
     */
    private NativeExpressADView nativeExpressView;
    /**
     * Slot ids are resolved lazily, and an empty string means "not looked up yet". `release()`
     * never resets them, so a found id is reused across reloads, while an empty lookup is retried
     * on the next call.
     */
    private String landscapePosId = "";
    // 插屏 横版 //1
    private String expressPosId = "";
    // 信息流 模板 //11
    private String nativePosId = "";
    // 原生 自渲染 //12
    private String portraitPosId = "";
    // 插屏 竖版 //7
    private NativeADDataRef nativeAdData;
    /**
     * Hosts the native container on screen; recreated on each `showDialog()` and dismissed in
     * `release()`.
     */
    private Dialog dialog;

    // 总入口
    private InterstitialAdLoader(Activity activity, boolean autoShow, String target,ADListener listener) {
        // Runs before any field is assigned, so it only sees this new instance's initial field
        // values; any failure is logged and construction continues.
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitial.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // `isReport` gates every `ReportUtil` call in this class, so with it false no request,
        // success, error, click or exposure is reported.
        isReport = ADShow.isRt(activity);

        // Picks the start of the fallback chain: a non-empty type-12 slot id starts with the
        // self-rendered ad; otherwise the chain skips straight to template-or-interstitial.
        String nativePosId = resolveNativePosId(activity);
        if (Objects.nonNull(nativePosId) && nativePosId.length() > 0) {
            loadNativeAd();
        } else {
            loadNativeOrFallback();
        }
    }

    /**
     * Second link of the chain, reached at start-up or when the self-rendered ad fails: a
     * non-empty type-11 slot id loads the template ad, otherwise the plain interstitial.
     */
    private void loadNativeOrFallback() {
        String expressPosId = resolveExpressPosId(activity);
        if (Objects.nonNull(expressPosId) && expressPosId.length() > 0) {
            loadNativeExpress();
        } else {
            loadInterstitial();
        }
    }

    /**
     * 原生自渲染
     */
    private synchronized void renderNativeAd(List<NativeADDataRef> adList) {

        // The whole body is guarded. An exception from `checkActivity()`, or from reading an empty
        // list, is only logged here, so the load ends without a success callback.
        try {
            checkActivity();

            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 12, resolveNativePosId(activity));
            }
            nativeAdData = null;
            // Only the first ad is used, which matches the `loadAD(1)` request count in
            // `loadNativeAd()`.
            nativeAdData = adList.get(0);
            if (Objects.nonNull(container)) {
                if (Objects.nonNull(nativeAdData)){

                    ViewGroup nvView = null;
                    NativeADDataRef mNativeAdDataRef = nativeAdData;
                    // Picks a view class by pattern type (3, then 1 or 2, then 4). Any other type
                    // leaves `nvView` null, which is logged below and nothing is added.
                    if (mNativeAdDataRef.getAdPatternType() == 3) {
                        nvView = new AdNative3Image(activity);
                        // 三小图
                        ((AdNative3Image)nvView).setText(mNativeAdDataRef.getDesc());
                        ((AdNative3Image)nvView).setTitle(mNativeAdDataRef.getTitle());
                        ((AdNative3Image)nvView).setImages(mNativeAdDataRef.getImgList());
                        ((AdNative3Image)nvView).setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        ((AdNative3Image)nvView).buttonView.setVisibility(View.GONE);
                    } else if (mNativeAdDataRef.getAdPatternType() == 1 || mNativeAdDataRef.getAdPatternType() == 2) {
                        nvView = new AdNative2Image2Text(activity);
                        // 一大图 或 视频
                        ((AdNative2Image2Text)nvView).setTitle(mNativeAdDataRef.getTitle());
                        ((AdNative2Image2Text)nvView).setText(mNativeAdDataRef.getDesc());
                        ((AdNative2Image2Text)nvView).setBigImage(mNativeAdDataRef.getImgUrl());
                        ((AdNative2Image2Text)nvView).setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        ((AdNative2Image2Text)nvView).mediaView.setVisibility(View.GONE);
                        ((AdNative2Image2Text)nvView).imageView.setVisibility(View.VISIBLE);
                        ((AdNative2Image2Text)nvView).buttonView.setVisibility(View.GONE);
                    } else if (mNativeAdDataRef.getAdPatternType() == 4) {
                        nvView = new AdNative1Image2Text(activity);
                        // 一小图
                        ((AdNative1Image2Text)nvView).setBigImage(mNativeAdDataRef.getIconUrl());
                        ((AdNative1Image2Text)nvView).setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        ((AdNative1Image2Text)nvView).setTitle(mNativeAdDataRef.getTitle());
                        ((AdNative1Image2Text)nvView).setText(mNativeAdDataRef.getDesc());
                        ((AdNative1Image2Text)nvView).buttonView.setVisibility(View.GONE);
                    }

                    // Everything inside this branch builds the visible ad; a null view skips
                    // straight to the success or error callback below.
                    if (Objects.nonNull(nvView)) {

                        // 清空父布局
                        if (Objects.nonNull(container) && container.getChildCount() > 0) {
                            // Clears the container so it holds only the new ad view.
                            container.removeAllViews();
                        }

                        // 右上角
                        {
                            // Builds the close button: a round, semi-transparent text view
                            // overlaid on the ad view's top-right corner.
                            TextView text = new TextView(activity);
                            text.setTextColor(Color.WHITE);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            text.setText("\u2573");
                            text.setGravity(Gravity.CENTER);
                            Drawable drawable = new GradientDrawable();
                            ((GradientDrawable)drawable).setShape(GradientDrawable.OVAL);
                            ((GradientDrawable)drawable).setColor(Color.parseColor("#4D000000"));
                            ((GradientDrawable)drawable).setCornerRadius(DeUtil.dip2px(activity, 15));
                            // `setBackground` exists from API 16; older devices use the deprecated
                            // `setBackgroundDrawable`.
                            if (Build.VERSION.SDK_INT >= 16) {
                                text.setBackground(drawable);
                            } else {
                                text.setBackgroundDrawable(drawable);
                            }

                            // A 30 dp square, inset 2 dp from the top and right edges.
                            int closeSize = DeUtil.dip2px(activity, 30);
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(closeSize, closeSize);
                            lp.gravity = Gravity.RIGHT | Gravity.TOP;
                            lp.topMargin = DeUtil.dip2px(activity, 2);
                            lp.rightMargin =DeUtil.dip2px(activity, 2);
                            nvView.addView(text, lp);
                            // Clicking it fires `onClose` and then `release()`, which dismisses
                            // the dialog and drops the container.
                            text.setOnClickListener(new CloseClickListener(nvView,mNativeAdDataRef));
                        }

                        {// container宽度控制
                            // Same width rule as `buildLayoutParams()`. For example, a 360 dp-wide
                            // portrait screen gives 330 dp from `buildAdSize()`, converted to
                            // pixels here. The -1 and -2 branches apply only if `buildAdSize()`
                            // returned those constants.
                            int width = buildAdSize().getWidth();
                            ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            if (width == ViewGroup.LayoutParams.FILL_PARENT) {
                                containerParams.width =  ViewGroup.LayoutParams.FILL_PARENT;
                            } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                                containerParams.width =  ViewGroup.LayoutParams.WRAP_CONTENT;
                            } else if (width > 0) {
                                containerParams.width =  DeUtil.dip2px(activity, width);
                            }
                            containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            container.addView(nvView, containerParams);
                        }


                        nvView.setBackgroundResource(android.R.color.white);
                        // Reports the impression to the SDK as soon as the view is attached,
                        // before any dialog is shown.
                        mNativeAdDataRef.onExposured(nvView);
                        nvView.setOnClickListener(new AdClickListener(mNativeAdDataRef));

                        // `interstitialAd` is null on this path because `loadNativeAd()` released
                        // it, so `show()` takes the dialog branch.
                        if (autoShow) {
                            show();
                        }

                    } else {
                        NSLog.i("ad", "不支持的原生广告模板类型：" + mNativeAdDataRef.getAdPatternType());
                    }
                }

                // Success is reported whenever a container exists, even if the pattern type was
                // unsupported. It is skipped when `release()` has already nulled `nativeAd`, for
                // example after a close during loading.
                if (Objects.nonNull(listener) && Objects.nonNull(nativeAd)) {
                    listener.onSuccess();
                }
            } else {
                // No container means nothing can be displayed: the listener gets an error and all
                // ad state is released.
                if (Objects.nonNull(listener) && Objects.nonNull(nativeAd)) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * 1
     */
    private String resolveAppId(Context context) {
        // Portrait prefers the type-7 app id and falls back to type 1; any other orientation does
        // the reverse. Unlike the slot ids, this value is looked up on every call.
        String appId;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            appId = ADShow.getInstance().getAppId(context, 7, target,1);
            if (TextUtils.isEmpty(appId)) {
                appId = ADShow.getInstance().getAppId(context, 1, target,1);
            }
        } else {
            appId = ADShow.getInstance().getAppId(context, 1, target,1);
            if (TextUtils.isEmpty(appId)) {
                appId = ADShow.getInstance().getAppId(context, 7, target,1);
            }
        }
        return appId;
    }

    /**
     * 1
     */
    private String resolvePosId(Context context) {
        // The orientation picks the primary slot (portrait 7, otherwise 1) and the cross slot is
        // the fallback. When the primary lookup is empty and the other one is found, that id is
        // returned directly. For example, in portrait with type 7 empty and type 1 found as "X",
        // "X" is returned and cached in `landscapePosId`, while `portraitPosId` stays empty, so
        // the next portrait call repeats both lookups.
        String posId;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (TextUtils.isEmpty(portraitPosId)) {
                portraitPosId = ADShow.getInstance().getPOSID(context, 7, target,1);
                if (TextUtils.isEmpty(portraitPosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    landscapePosId = ADShow.getInstance().getPOSID(context, 1, target,1);
                    if (TextUtils.isEmpty(landscapePosId)) {
                        NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    }else {
                        // An early return with the fallback id; `posId` below would otherwise be
                        // the still-empty portrait id.
                        return landscapePosId;
                    }
                }
            }
            // Reached with a cached id, a freshly found id, or an empty result when both lookups
            // failed; callers must check for empty.
            posId = portraitPosId;
        } else {

            if (TextUtils.isEmpty(landscapePosId)) {
                landscapePosId = ADShow.getInstance().getPOSID(context, 1, target,1);
                if (TextUtils.isEmpty(landscapePosId)) {
                    NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
                    portraitPosId = ADShow.getInstance().getPOSID(context, 7, target,1);
                    if (TextUtils.isEmpty(portraitPosId)) {
                        NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
                    }else {
                        // Mirror of the portrait branch: returns the type-7 id when the type-1 id
                        // is empty.
                        return portraitPosId;
                    }
                }
            }

            posId = landscapePosId;
        }
        return posId;
    }

    /**
     * 11
     */
    private String resolveExpressPosId(Context context) {
        // Caches the type-11 slot id on the first non-empty lookup. An empty result is returned
        // as-is and re-queried next time; callers test it with `nonNull` and `length`.
        String posId;
        if (TextUtils.isEmpty(expressPosId)) {
            expressPosId = ADShow.getInstance().getPOSID(context, 11, target,1);
            if (TextUtils.isEmpty(expressPosId)) {
                NSLog.i("ad", "插屏ID空 1->11-> null");
            }
        }
        posId = expressPosId;
        return posId;
    }

    /**
     * 12
     */
    private String resolveNativePosId(Context context) {
        // Same lazy caching as `resolveExpressPosId`, for the type-12 self-rendered slot.
        String posId;
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 12, target,1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "插屏ID空 1->12-> null");
            }
        }
        posId = nativePosId;
        return posId;
    }


    /**
     * Width in dp of the screen's short side: `heightPixels` in landscape and `widthPixels` in
     * portrait, rounded by adding 0.5 before truncation, then reduced by 30. For example, 1080 px
     * at density 3 is 360 dp, which gives 330. With no activity or an undefined orientation, the
     * default gives 340 - 30 = 310. Height is left to the SDK.
     */
    private ADSize buildAdSize() {
        int width = 340;
        if (Objects.nonNull(activity)) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            final int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = (int) ((float) outMetrics.heightPixels / outMetrics.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = (int) ((float) outMetrics.widthPixels / outMetrics.density + 0.5f);
            }
        }
        width -= 30;
        return new ADSize(width, ADSize.AUTO_HEIGHT);
    }

    /**
     * Builds the same container params as the inline block in `renderNativeAd`: a width in pixels
     * from `buildAdSize()`, with wrap-content height.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        int width = buildAdSize().getWidth();
        ViewGroup.LayoutParams containerParams = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (width == ViewGroup.LayoutParams.FILL_PARENT) {
            containerParams.width =  ViewGroup.LayoutParams.FILL_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            containerParams.width =  ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            containerParams.width =   DeUtil.dip2px(activity, width);
        }
        containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return containerParams;
    }

    /**
     * 原生模板(信息流)
     */
    private void loadNativeExpress() {
        // Clears any earlier ad, container and dialog, so a fresh container is needed below.
        release();
        interstitialAd = null;
        // Throws out of this method when the activity is not usable; the listener has already been
        // sent an error.
        checkActivity();

        if (Objects.isNull(container)) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // `release()` always nulls `container`, so a new FrameLayout is created for every
            // template load.
            container = new FrameLayout(activity);
        }
        String posid = resolveExpressPosId(activity);

        // Sized by `buildAdSize()` and using the type-11 app id and slot id.
        nativeExpressAd = new NativeExpressAD(
                activity, buildAdSize()
                , ADShow.getInstance().getAppId(activity, 11, target,1)
                , posid
                , new NativeExpressAD.NativeExpressADListener() {//信息流

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {

                // The result is handled on the main looper because it adds views to the container.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // An empty result counts as no fill: the chain moves on to the plain
                        // interstitial with a further post.
                        if (list == null || list.size()==0) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        loadInterstitial();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return;
                        }

                        if (isReport) {
                            ReportUtil.reportRequestSucc(activity, 1, 11, resolveExpressPosId(activity));
                        }

                        // Only the first view is used; `render()` is called before it is attached,
                        // and a render failure triggers the interstitial fallback in
                        // `onRenderFail`.
                        nativeExpressView = list.get(0);
                        nativeExpressView.render();
                        // 将广告添加到界面中

                        if (Objects.nonNull(container)) {
                           if (Objects.nonNull(container) && container.getChildCount() > 0) {
                                container.removeAllViews();
                            }
                            container.addView(nativeExpressView);

                            if (autoShow) {
                                // With `interstitialAd` null on this path, `show()` puts the
                                // container into the dialog.
                                show();
                            }
                        }

                        // Called even when the container was null and nothing was added.
                        if (Objects.nonNull(listener)) {
                            listener.onSuccess();
                        }
                    }
                });

            }

            @Override
            public void onNoAD(AdError error) {

                // No template ad, so the error is reported and loading continues with the plain
                // interstitial on the main looper.
                NSLog.i("ad", "没有原生模板，取原生interstitial");

                if (isReport) {
                    ReportUtil.reportRequestError(activity, 1, 11, resolveExpressPosId(activity), error.getErrorMsg());
                }
                // 当拉取原生模板广告失败时，拉取插屏广告

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            loadInterstitial();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {

                // A render failure also falls back to the plain interstitial. Its `release()`
                // destroys this view and drops the container.
                NSLog.i("ad", "原生模板渲染失败，取原生interstitial");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            loadInterstitial();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {

                if (isReport) {
                    ReportUtil.reportClick(activity, 1, 11, resolveExpressPosId(activity));
                }

            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {

                // Close handling runs on the main looper: `onClose` is sent only while `activity`
                // is set, then all ad state is released.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (Objects.nonNull(listener)) {
                            if (Objects.nonNull(activity)) {
                                listener.onClose();
                            }
                        }
                        try {
                            release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

            }


        });


        nativeExpressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI 环境下可以自动播放视频
                .setAutoPlayMuted(false) // 自动播放时不静音
                .build());
        // Uses the SDK's default confirmation policy for app-download ads.
        nativeExpressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 11, posid);
        }

        // The load is deferred 100 ms on a Handler bound to the calling thread's looper. The null
        // check skips loading if `release()` ran in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (Objects.nonNull(nativeExpressAd)) {
                    nativeExpressAd.loadAD(1);
                }
            }
        }, 100);
    }

    /**
     * 原生自渲染
     */
    private void loadNativeAd() {

        // Starts the chain from a clean state; any exception from here or `checkActivity()`
        // reaches the caller.
        release();

        checkActivity();

        if (Objects.isNull(container)) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // A new container for the self-rendered view, because `release()` nulled the previous
            // one.
            container = new FrameLayout(activity);
        }

        String posid = resolveNativePosId(activity);

        // `NativeAdCallback` receives the result and either renders it or continues the fallback
        // chain.
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 12, target,1), posid, new NativeAdCallback());

        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 12, resolveNativePosId(activity));
        }

        // Same 100 ms deferral and null guard as the template load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (Objects.nonNull(nativeAd)) {
                    nativeAd.loadAD(1);
                }
            }
        }, 100);
    }


    /**
     * Routes self-rendered ad results: a fill goes to `renderNativeAd`; no fill or an error moves
     * on to the template-or-interstitial step.
     */
    final class NativeAdCallback implements NativeAD.NativeAdListener{

        @Override
        public void onADLoaded(List<NativeADDataRef> list) {

            // Runs `renderNativeAd` directly on the callback's thread, which is synchronized,
            // unlike the template path, which posts to the main looper first.
            renderNativeAd(list);
        }

        @Override
        public void onNoAD(AdError error) {

            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");

            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 12, resolveNativePosId(activity), error.getErrorMsg());
            }
            // 当拉取原生自渲染广告失败时，拉取原生模板或插屏广告

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    try {
                        loadNativeOrFallback();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);

                        if (Objects.nonNull(listener)) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

            // Logs every status change except those where the ad is an app and its status is 4.
            if (!nativeADDataRef.isAPP() || nativeADDataRef.getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(nativeADDataRef));
            }
        }

        @Override
        public void onADError(NativeADDataRef nativeADDataRef, AdError error) {

            // An error for the loaded ad is handled exactly like no fill: it is reported, then the
            // chain continues with the template or interstitial step.
            NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");

            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 12, resolveNativePosId(activity), error.getErrorMsg());
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    try {
                        loadNativeOrFallback();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);

                        if (Objects.nonNull(listener)) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });
        }
    }

    /**
     * The close-button handler for self-rendered ads.
     */
    final class CloseClickListener implements View.OnClickListener{

        private boolean closed;
        private ViewGroup group;
        private NativeADDataRef adData;

        private CloseClickListener(ViewGroup group,NativeADDataRef adData){

            this.group = group;
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {

            // `onClose` is sent before cleanup, so the listener still sees this loader's state.
            if (Objects.nonNull(listener)) {
                listener.onClose();
            }

            try {
                release();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                // A second attempt, which skips the fields the first attempt already nulled before
                // it failed.
                try {
                    release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The self-rendered ad's own click handler: it hands the click to the SDK, then reports it.
     */
    final class AdClickListener implements View.OnClickListener{

        private NativeADDataRef adData;

        private AdClickListener(NativeADDataRef adData){

            this.adData = adData;
        }

        @Override
        public void onClick(View v) {

            if (Objects.nonNull(adData)) {
                adData.onClicked(v);
            }

            if (isReport) {
                ReportUtil.reportClick(activity, 1, 12, resolveNativePosId(activity));
            }
        }
    }

    /**
     * Callbacks for the plain interstitial, the last link of the chain.
     */
    final class InterstitialCallback extends AbstractInterstitialADListener{

        @Override
        public void onADReceive() {

            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 1, resolvePosId(activity));
            }

            // Auto-show uses the popup form and passes the activity only while it is not
            // finishing. Unlike `showAsPopupWindow()`, no exposure is reported here.
            if (autoShow && Objects.nonNull(interstitialAd)) {
                if (Objects.nonNull(activity) && !activity.isFinishing()) {
                    interstitialAd.showAsPopupWindow(activity);
                } else {
                    interstitialAd.showAsPopupWindow();
                }
            }

            // Skipped if `release()` cleared the interstitial before the ad arrived.
            if (Objects.nonNull(listener) && Objects.nonNull(interstitialAd)) {
                listener.onSuccess();
            }
        }

        @Override
        public void onNoAD(AdError error) {

            // No further fallback exists, so no fill here ends the chain with `onError`.
            if (Objects.nonNull(listener)) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }

            NSLog.e("ad", "adinterstitial.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));

            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 1, resolvePosId(activity), error.getErrorMsg());
            }
        }

        @Override
        public void onADOpened() {
            super.onADOpened();
        }

        @Override
        public void onADExposure() {
            super.onADExposure();
        }

        @Override
        public void onADClicked() {
            super.onADClicked();

            if (isReport) {
                ReportUtil.reportClick(activity, 1, 1, resolvePosId(activity));
            }
        }

        @Override
        public void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public void onADClosed() {
            // `onClose` is sent first, then all ad state is released, including closing the popup.
            super.onADClosed();

            if (Objects.nonNull(listener)) {
                listener.onClose();
            }

            try {
                release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The plain interstitial path. `release()` drops the container, so later `show()` calls take
     * the SDK branch instead of the dialog.
     */
    private void loadInterstitial() {

        release();
        nativeExpressAd = null;
        checkActivity();
        String posid = resolvePosId(activity);

        // An empty slot id ends the chain with `onError` when a listener is set.
        if (TsUtil.isEmpty(posid) && Objects.nonNull(listener)) {
            listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }
        // The app id comes from `resolveAppId`, which uses the same orientation preference as
        // `resolvePosId`.
        interstitialAd = new InterstitialAD(activity, resolveAppId(activity), posid);
        interstitialAd.setADListener(new InterstitialCallback());
        if (isReport) {
            ReportUtil.reportRequest(activity, 1, 1, posid);
        }
        // Same 100 ms deferral; the null check covers a `release()` during the wait.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Objects.nonNull(interstitialAd)) {
                    interstitialAd.loadAD();
                }
            }
        }, 100);
    }

    /**
     * Precondition: `container` must be non-null; both callers check it first.
     */
    private void showDialog() {

        // Only one dialog is kept: a visible earlier one is dismissed before replacement.
        if (Objects.nonNull(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(activity);
        // The dialog cannot be dismissed by back or an outside tap, so it closes only through the
        // ad's close paths, which call `release()`.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // A view can have only one parent, so the container is detached from any earlier dialog
        // before `setContentView`.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // Dims the screen behind the dialog to half strength, using the window flag on devices
        // older than API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background, so only the ad view and its close button are visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (isReport) {
            // The exposure is reported under type 12 when a self-rendered ad exists, otherwise
            // under type 11.
            if (Objects.nonNull(nativeAd)) {
                ReportUtil.reportExposured(activity, 2, 12, resolveNativePosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 2, 11, resolveExpressPosId(activity));
            }
        }
    }

    /**
     * If the activity is not valid, this reports an error to the listener, logs it, then throws a
     * checked Exception through `sneakyThrow`. Callers must catch `Exception`, not just runtime
     * exceptions.
     */
    private void checkActivity() {
        if (!TsUtil.isValidActivity(activity)) {
            if (Objects.nonNull(listener)) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adinterstitial.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // 抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to `T` is erased, so the checked exception is thrown without a `throws` clause.
        // The `RuntimeException` return type only lets callers write `throw sneakyThrow(e)`.
        throw (T) thrown;
    }


    /**
     * Tears down every ad path in one pass: it closes the popup before destroying the
     * interstitial, destroys the template view, empties and drops the container, and dismisses the
     * dialog. The cached slot ids are kept.
     */
    private void release() {

        if (Objects.nonNull(interstitialAd)) {
            interstitialAd.closePopupWindow();
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (Objects.nonNull(nativeExpressView)) {
            nativeExpressView.destroy();
        }
        nativeAdData = null;
        if (Objects.nonNull(container)) {
            container.removeAllViews();
            container = null;
        }

        if (Objects.nonNull(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;

        nativeExpressAd = null;
        nativeAd = null;

    }

    @Override
    public void closeAd() {
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }
    }

    @Override
    public void loadAd() {

        try {
            release();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        try {

            checkActivity();

            String nativePosId = resolveNativePosId(activity);
            if (Objects.nonNull(nativePosId) && nativePosId.length() > 0) {
                loadNativeAd();
            } else {
                loadNativeOrFallback();
            }

        } catch (Exception e) {
            NSLog.e("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void showAsPopupWindow() {

        if (Objects.nonNull(interstitialAd)) {
            if (Objects.nonNull(activity) && !activity.isFinishing()) {
                interstitialAd.showAsPopupWindow(activity);
            } else {
                interstitialAd.showAsPopupWindow();
            }

            if (isReport) {
                ReportUtil.reportExposured(activity, 2, 1, resolvePosId(activity));
            }

        } else if (Objects.nonNull(container)) {
            showDialog();
        }
    }

    @Override
    public void show() {
        if (Objects.nonNull(interstitialAd)) {
            if (Objects.nonNull(activity) && !activity.isFinishing()) {
                interstitialAd.show(activity);
            } else {
                interstitialAd.show();
            }
            if (isReport) {
                ReportUtil.reportExposured(activity, 2, 1, resolvePosId(activity));
            }
        } else if (Objects.nonNull(container)) {
            showDialog();
        }
    }

}
