/*
 * Loads native ads through the NativeAD SDK and renders each returned ad into a caller-supplied
 * container or, with the deprecated constructor, into a white frame added over the activity
 * content. Either constructor stores the settings, then loadAdInto checks preconditions, builds
 * the NativeAD with an app id and a cached position id, and posts loadAd onto the container 100 ms
 * later. The SDK answers through AdListener. On success, onAdsLoaded replaces adRefs, picks a view
 * template per ad, optionally adds a close button and wires click and close listeners. destroy
 * empties the container, detaches the self-created frame and clears adRefs; CloseClickListener
 * calls it once the last shown ad is closed.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生自渲染广告
 *
 */
public final class NativeCustomAd2 extends ANativeCustom {
    /**
     * Created on each loadAdInto call; loadAd and the listener callbacks check it for null before
     * using it.
     */
    private NativeAD nativeAd;// 广点通声明对象
    /**
     * Holds the ads currently on screen, in display order; CloseClickListener removes entries, so
     * indexes reported to onClose shift after each close.
     */
    private List<NativeADDataRef> adRefs;// 广点通广告对象
    /**
     * Empty until resolvePosId finds a non-empty id, after which that id is reused without another
     * lookup.
     */
    private String posId = "";

    /**
     * Not called by the public constructors, which allocate adRefs themselves.
     */
    private NativeCustomAd2() {
        adRefs = new ArrayList<NativeADDataRef>();
    }

    /**
     * 原生自渲染界面布局加载广告
     *
     * @deprecated 请使用传入广告容器的构造方法
     */
    @Deprecated
    public NativeCustomAd2(Activity activity, int width, int height,
                           final int marginLeft, final int marginTop, boolean auto_show, boolean can_closed, int ad_count,
                           String target, ADNativeCustomListener listener) {
        // adRefs must exist before destroy runs below, because destroy ends by clearing it.
        adRefs = new ArrayList<NativeADDataRef>();

        //释放已有资源
        try {
            // Wrapped so that a failure while releasing views can't abort construction.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.leftMargin = marginLeft;
        this.topMargin = marginTop;

        this.activity = activity;
        autoShow = auto_show;
        // A zero or negative count is raised to 1, so ad_count -3 loads one ad.
        loadCount = ad_count <= 0 ? 1 : ad_count;
        canClosed = can_closed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);

        if (this.activity != null) {
            // The frame is centred and offset by the dp margins, which are converted to pixels.
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            l.topMargin = DeUtil.dip2px(this.activity, marginTop);
            l.leftMargin = DeUtil.dip2px(this.activity, marginLeft);
            l.gravity = Gravity.CENTER;
            container = new FrameLayout(this.activity);
            ((FrameLayout) container).setBackgroundColor(Color.parseColor("#ffffff"));
            // Overlays the frame on the activity's existing content instead of replacing it.
            this.activity.addContentView(container, l);
            // Marks the container as owned here, so destroy also detaches it from its parent and
            // onAdsLoaded wraps several ads in a ScrollView.
            isWindow = true;
        }
        // If activity was null, checkPrecondition inside loadAdInto throws before container is
        // used.
        loadAdInto(container);
    }

    /**
     * 原生自渲染界面布局加载广告
     */
    public NativeCustomAd2(Activity activity, int width, int height,
                           final ViewGroup container, boolean auto_show, boolean can_closed, int ad_count,
                           String target, ADNativeCustomListener listener) {
        adRefs = new ArrayList<NativeADDataRef>();

        //释放已有资源
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.activity = activity;
        autoShow = auto_show;
        this.container = container;
        loadCount = ad_count <= 0 ? 1 : ad_count;
        canClosed = can_closed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);

        // Unlike the deprecated constructor, the caller's container is never removed from its
        // parent by destroy, only emptied.
        loadAdInto(this.container);
    }

    // 广告位ID
    private String resolvePosId(final Context context) {
        // An empty cached id triggers a fresh lookup, so a failed lookup is retried on every later
        // call.
        if (TextUtils.isEmpty(this.posId)) {
            final int source = 1;
            final int kind = 5;
            this.posId = ADShow.getInstance().getPOSID(context, kind, this.target, source);
            if (TextUtils.isEmpty(this.posId)) {
                NSLog.e("ad", "原生视频广告（自渲染）ID空", new Exception(source + "->" + kind + "-> null"));
            }
        }
        return this.posId;
    }

    @Override
    public final void loadAd(final int loadCount) {
        if (!autoShow) {
            // Keeps the container hidden until setVisible(true) is called when the caller asked
            // for manual display.
            setVisible(false);
        }

        // Before loadAdInto has built the SDK object this method does nothing, not even the
        // request report.
        if (nativeAd != null) {
            if (isReport) {
                final int source = 1;
                final int kind = 5;
                ReportUtil.reportRequest(activity, source, kind, resolvePosId(activity));
            }
            nativeAd.loadAD(loadCount <= 0 ? 1 : loadCount);
        }
    }

    /**
     * Synchronized on this instance, like onAdsLoaded, so clearing and refilling adRefs can't
     * interleave.
     */
    private synchronized void clearAdRefs() {
        if (adRefs != null) {
            try {
                for (NativeADDataRef adRef : adRefs) {
                }
                adRefs.clear();
            } catch (Exception e) {
                // Failures are logged and swallowed so destroy still returns normally.
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    @Override
    public final void destroy() {
        //销毁广告位
        try {
            // Removing all child views also drops the ad views, close buttons and any ScrollView
            // or LinearLayout wrapper.
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    // Only a frame created by the deprecated constructor is detached; a
                    // caller-supplied container stays in its layout.
                    ViewParent p = container.getParent();
                    if (p != null) {
                        ((ViewGroup) p).removeView((ViewGroup) container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        } finally {
            //销毁各广告
            clearAdRefs();
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Each call with true sends an exposure report, so with autoShow three loaded ads
            // produce three reports from onAdsLoaded.
            if (visible && isReport) {
                final int source = 1;
                final int kind = 5;
                ReportUtil.reportExposured(activity, source, kind, resolvePosId(activity));
            }
        }
    }

    /**
     * The parameter shadows the container field; the posted Runnable goes through this view's
     * message queue, so loadAd runs 100 ms later on the UI thread.
     */
    private void loadAdInto(final ViewGroup container) {
        // Throws when activity or container is null; an empty position id only reports onError and
        // lets the load continue with that empty id.
        checkPrecondition();
        final int source = 1;
        final int kind = 5;
        final String id = resolvePosId(activity);
        nativeAd = new NativeAD(activity,
                ADShow.getInstance().getAppId(activity, kind, target, source),
                id,
                new AdListener());
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100);
    }

    /**
     * Called by the SDK callback; everything is inside one try so any exception, including one
     * thrown by checkPrecondition, is logged and not rethrown.
     */
    private synchronized void onAdsLoaded(List<NativeADDataRef> ad_refs) {
        clearAdRefs();
        try {
            checkPrecondition();
            // autoShow makes the container visible as soon as ads arrive, undoing the hide done in
            // loadAd.
            if (container != null && autoShow) {
                container.setVisibility(View.VISIBLE);
            }
            if (container != null) {
                // Clears views from a previous load so reloaded ads replace rather than stack on
                // old ones.
                if (container.getChildCount() > 0) {
                    container.removeAllViews();
                }
            }

            // When adRefs is null the SDK's list itself is kept; otherwise its items are copied
            // into the existing list.
            if (adRefs == null) {
                adRefs = ad_refs;
            } else {
                adRefs.clear();
                adRefs.addAll(ad_refs);
            }
            if (isReport) {
                final int source = 1;
                final int kind = 5;
                ReportUtil.reportRequestSucc(activity, source, kind, resolvePosId(activity));
            }
            if (container != null) {
                LinearLayout ll = null;

                // A single ad goes straight into the container; two or more are stacked in a
                // vertical, horizontally centred LinearLayout.
                if (adRefs.size() > 1) {
                    ll = new LinearLayout(activity);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setGravity(Gravity.CENTER_HORIZONTAL);

                    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(-1, -2);
                    if (isWindow) {
                        // In the self-created frame the stack is wrapped in a ScrollView so ads
                        // taller than the frame can still be reached.
                        ScrollView sv = new ScrollView(activity);
                        container.addView(sv);
                        sv.addView(ll, param);
                    } else {
                        container.addView(ll, param);
                    }
                }

                for (NativeADDataRef adRef : adRefs) {
                    ViewGroup view = null;

                    // The template is chosen by pattern type: 3 uses the three-image view, 1 or 2
                    // the big-image view with its media view hidden, and 4 the single-image view
                    // fed the icon URL; any other type is logged and gets no view.
                    if (adRef.getAdPatternType() == 3) {
                        // 根据广告返回的字段，展示相应的View
                        AdNative3Image adView = new AdNative3Image(activity);
                        view = adView;
                        adView.setText(adRef.getDesc());
                        adView.setTitle(adRef.getTitle());
                        List<String> imgList = adRef.getImgList();
                        adView.setImages(imgList);
                        //请将下面的url替换成广告主或者渠道提供给您的logo地址
                        String url = "http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png";
                        adView.setLogoImage(url);
                        adView.buttonView.setVisibility(View.GONE);
                    } else if (adRef.getAdPatternType() == 1 || adRef.getAdPatternType() == 2) {
                        // 根据广告返回的字段，展示相应的View
                        AdNative2Image2Text adView = new AdNative2Image2Text(activity);
                        view = adView;
                        adView.setTitle(adRef.getTitle());
                        adView.setText(adRef.getDesc());
                        adView.setBigImage(adRef.getImgUrl());
                        //请将下面的url替换成广告主或者渠道提供给您的logo地址
                        String url = "http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png";
                        adView.setLogoImage(url);
                        adView.mediaView.setVisibility(View.GONE);
                        adView.imageView.setVisibility(View.VISIBLE);
                        adView.buttonView.setVisibility(View.GONE);
                    } else if (adRef.getAdPatternType() == 4) {
                        // 根据广告返回的字段，展示相应的View
                        AdNative1Image2Text adView = new AdNative1Image2Text(activity);
                        view = adView;
                        adView.setBigImage(adRef.getIconUrl());
                        //请将下面的url替换成广告主或者渠道提供给您的logo地址
                        String url = "http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png";
                        adView.setLogoImage(url);
                        adView.setTitle(adRef.getTitle());
                        adView.setText(adRef.getDesc());
                        adView.buttonView.setVisibility(View.GONE);
                    } else {
                        NSLog.i("ad", "不支持的原生广告模板类型：" + adRef.getAdPatternType());
                    }

                    if (view != null) {
                        // The close button is added inside each ad view, so closing removes only
                        // that ad.
                        if (canClosed) {
                            TextView closeView = createCloseButton(view);
                            closeView.setOnClickListener(new CloseClickListener(view, adRef));
                        }

                        // Width and height map -1 to match parent, -2 to wrap content and positive
                        // values from dp to pixels; 0 or values below -2 keep the defaults, so
                        // width 0 and height 0 give match parent by wrap content.
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -2);
                        if (width == -1) {
                            lp.width = -1;
                        } else if (width == -2) {
                            lp.width = -2;
                        } else if (width > 0) {
                            lp.width = DeUtil.dip2px(activity, width);
                        }
                        if (height == -1) {
                            lp.height = -1;
                        } else if (height == -2) {
                            lp.height = -2;
                        } else if (height > 0) {
                            lp.height = DeUtil.dip2px(activity, height);
                        }
                        if (ll == null) {
                            container.addView(view, lp);
                        } else {
                            ll.addView(view, lp);
                        }
                        // Applied after adding, giving each ad an opaque white background
                        // regardless of the container's own.
                        view.setBackgroundResource(android.R.color.white);
                        //曝光上传
                        adRef.onExposured(view);
                        view.setOnClickListener(new AdClickListener(adRef));

                        // 设置为 VISIBLE
                        if (autoShow)
                            setVisible(true);
                    }
                }
                // onSuccess fires once per load, even when every returned ad had an unsupported
                // type and nothing was added.
                if (listener != null) {
                    if (nativeAd != null) {
                        listener.onSuccess();
                    }
                }
            } else {
                if (listener != null) {
                    if (nativeAd != null) {
                        listener.onError(new ADError(-1, "广告容器为null"));
                    }
                }
                try {
                    // Without a container the already stored ad refs are released through destroy
                    // after the listener hears the error.
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp white cross on a translucent black oval and pins it to the ad view's
     * top-right corner with 2 dp margins.
     */
    private TextView createCloseButton(final ViewGroup view) {
        TextView closeView;
        {
            closeView = new TextView(activity);
            closeView.setTextColor(Color.WHITE);
            closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            closeView.setText("\u2573");
            closeView.setGravity(Gravity.CENTER);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.parseColor("#4D000000"));
            float radius = DeUtil.dip2px(activity, 15.0F);
            shape.setCornerRadius(radius);
            // setBackground exists only from API 16, so older devices use the earlier
            // setBackgroundDrawable call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeView.setBackground(shape);
            } else {
                closeView.setBackgroundDrawable(shape);
            }

            int px = DeUtil.dip2px(activity, 30.0F);
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(px, px);
            l.gravity = Gravity.TOP | Gravity.RIGHT;
            l.topMargin = DeUtil.dip2px(activity, 2.0F);
            l.rightMargin = DeUtil.dip2px(activity, 2.0F);
            view.addView(closeView, l);
        }
        return closeView;
    }

    /**
     * Checks in order: activity, then container, then position id; the first two failures notify
     * the listener and throw, the last only notifies.
     */
    private void checkPrecondition() {
        if (activity != null) {
            if (container != null) {
                final String id = resolvePosId(activity);
                if (!(id == null || id.length() == 0)) {
                    return;
                }

                NSLog.d("ad", "无原生自渲染广告ID");
                if (listener != null) {
                    listener.onError(new ADError(-1, "无原生自渲染广告ID"));
                }
                return;
            }

            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            final Exception ex = new Exception("广告容器不能为null");
            NSLog.e("ad", "adnativecustom.precondition", ex);
            // sneakyThrow never returns; the throw here only tells the compiler that control
            // stops.
            throw sneakyThrow(ex);
        }

        if (listener != null) {
            listener.onError(new ADError(-1, "Activity不能为null"));
        }
        final Exception ex = new Exception("Activity不能为null");
        NSLog.e("ad", "adnativecustom.precondition", ex);
        throw sneakyThrow(ex);
    }

    // 不声明 throws 而抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast does nothing at runtime and the checked Exception
        // propagates without a throws clause.
        throw (T) thrown;
    }

    /**
     * Applies the same width and height mapping as onAdsLoaded, so the two must stay in step if
     * the rules change.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -2);
        if (width == -1) {
            lp.width = -1;
        } else if (width == -2) {
            lp.width = -2;
        } else if (width > 0) {
            lp.width = DeUtil.dip2px(activity, width);
        }
        if (height == -1) {
            lp.height = -1;
        } else if (height == -2) {
            lp.height = -2;
        } else if (height > 0) {
            lp.height = DeUtil.dip2px(activity, height);
        }
        return lp;
    }

    /**
     * Inner class so the SDK callbacks can read listener, nativeAd, isReport and activity from the
     * outer instance.
     */
    final class AdListener implements NativeAD.NativeAdListener {
        @Override
        public final void onADError(NativeADDataRef ad, AdError adError) {
            // The log text falls back to a fixed message when adError is null.
            NSLog.e("ad", "adnativecustom.onADError", adError == null ? new Exception("曝光错误") : new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) {
                final int source = 1;
                final int kind = 5;
                ReportUtil.reportRequestError(activity, source, kind, resolvePosId(activity), adError.getErrorMsg());
            }

            if (listener != null) {
                if (nativeAd != null) {
                    // The listener is only told when nativeAd still exists, matching the guard on
                    // onSuccess.
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            }
        }

        @Override
        public final void onADLoaded(List<NativeADDataRef> ad_refs) {
            // Delegates all rendering to the synchronized outer method.
            onAdsLoaded(ad_refs);
        }

        @Override
        public final void onADStatusChanged(NativeADDataRef arg0) {
            // Status text from TsUtil is logged for every change except an app ad whose status is
            // 4.
            if (!(arg0.isAPP() && arg0.getAPPStatus() == 4)) {
                final String sts = TsUtil.getNativeADSts(arg0);
                NSLog.d("ad", sts);
            }
        }

        @Override
        public final void onNoAD(AdError adError) {
            // Unlike onADError, the listener is notified here without checking nativeAd.
            NSLog.e("ad", "adnativecustom.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) {
                final int source = 1;
                final int kind = 5;
                ReportUtil.reportRequestError(activity, source, kind, resolvePosId(activity), adError.getErrorMsg());
            }

            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        }
    }

    final class AdClickListener implements View.OnClickListener {
        private NativeADDataRef adRef;

        /**
         * Each ad view gets its own listener bound to its own ad ref.
         */
        private AdClickListener(NativeADDataRef adRef) {
            this.adRef = adRef;
        }

        @Override
        public final void onClick(final View v) {
            if (adRef != null) {
                // Forwards the click to the SDK first, then sends the click report.
                adRef.onClicked(v);
            }
            if (isReport) {
                final int source = 1;
                final int kind = 5;
                ReportUtil.reportClick(activity, source, kind, resolvePosId(activity));
            }
        }
    }

    final class CloseClickListener implements View.OnClickListener {
        /**
         * Holds the ad view the button sits in, not the outer container; it shadows the outer
         * field.
         */
        private ViewGroup container;
        /**
         * Never read or set in the shown code.
         */
        private boolean closed;
        private NativeADDataRef adRef;

        private CloseClickListener(ViewGroup v, NativeADDataRef adRef) {
            this.container = v;
            this.adRef = adRef;
        }

        @Override
        public final void onClick(final View v) {
            try {
                if (container != null) {
                    if (adRefs != null && adRef != null) {
                        if (listener != null) {
                            // The index is taken before removal, so closing the second of three
                            // ads reports 1.
                            listener.onClose(adRefs.indexOf(adRef), container);
                        }
                        // A ref that is no longer in the list, for example after a reload, leaves
                        // the view untouched.
                        if (adRefs.remove(adRef)) {
                            if (adRefs.size() == 0) {
                                // Closing the last remaining ad tears everything down through
                                // destroy.
                                destroy();
                            } else {
                                ViewParent vp = container.getParent();
                                // With ads remaining, only this ad's view is removed from its
                                // parent, which is the LinearLayout when several ads were shown.
                                if (((ViewGroup) vp).getChildCount() > 0) {
                                    ((ViewGroup) vp).removeView(container);
                                } else {
                                    destroy();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                NSLog.e("ad", "adnativecustom.closedClick", ex);
                try {
                    // Any failure while closing falls back to a full destroy so no half-removed ad
                    // stays on screen.
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
