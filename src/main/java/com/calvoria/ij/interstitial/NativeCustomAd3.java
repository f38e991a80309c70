/*
 * Shows self-rendered native ads from the ad SDK inside a view container: either one the caller
 * supplies or a white frame that the deprecated constructor adds to the activity's content. Both
 * constructors store their settings and call initAndLoad, which checks preconditions, builds the
 * SDK loader and schedules loadAd 100 ms later. The SDK answers through UnifiedLoadListener, and a
 * successful batch is posted to the main thread and handed to form. form replaces the earlier ads,
 * builds one view per supported ad, binds it for event tracking and notifies the listener.
 * adDataList is shared by form, the close handlers and destroy, which detaches the views and
 * releases the held ads.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public final class NativeCustomAd3 extends ANativeCustom {
    /**
     * Cached position id; it stays empty until getPosId resolves a non-empty value.
     */
    private String posId = "";
    /**
     * Ads currently shown, in display order; form refills it, close clicks remove entries, and
     * destroyAdData releases and clears them.
     */
    private List<NativeUnifiedADData> adDataList = new ArrayList<NativeUnifiedADData>();
    /**
     * SDK loader built in initAndLoad; while it is null, loadAd does nothing and form skips its
     * listener callbacks.
     */
    private NativeUnifiedAD unifiedAd;

    private NativeCustomAd3() {
    }

    /**
     * Receives load results from the SDK for unifiedAd.
     */
    class UnifiedLoadListener implements NativeADUnifiedListener {
        @Override
        public final void onNoAD(AdError error) {
            NSLog.e("ad", "adnativecustom.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            // The failure is reported only when reporting was enabled at construction, then
            // forwarded to the listener with the SDK's code and message.
            if (isReport) {
                com.calvoria.ij.h.util.ReportUtil.reportRequestError(activity, 1, 5, getPosId(activity), error.getErrorMsg());
            }
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }

        @Override
        public final void onADLoaded(List<NativeUnifiedADData> ads) {
            final List<NativeUnifiedADData> data = ads;
            // Results may arrive off the main thread, and form builds and attaches views, so the
            // work is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    form(data);
                }
            });
        }
    }

    /**
     * Resolves the position id lazily and caches it; an empty result is logged but not kept as
     * found, so the next call asks ADShow again.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = com.calvoria.ij.h.ADShow.getInstance().getPOSID(context, 5, target, 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "原生视频广告（自渲染）ID空", new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    /**
     * Builds and owns its container: a white wrap-content FrameLayout centered in the activity's
     * content, with x and y converted from dp into margins. It is marked isWindow so that destroy
     * also removes it from its parent.
     */
    @Deprecated
    public NativeCustomAd3(Activity activity, int width, int height, int x, int y,
                           boolean autoShow, boolean canClosed, int loadCount, String target,
                           ADNativeCustomListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.leftMargin = x;
        this.topMargin = y;
        this.activity = activity;
        this.autoShow = autoShow;
        // A count of zero or less is raised to one.
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        this.isReport = com.calvoria.ij.h.ADShow.isRt(activity);
        // With a null activity no container is created here, and initAndLoad's precondition check
        // then throws.
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = com.calvoria.ij.h.util.DeUtil.dip2px(activity, y);
            params.leftMargin = com.calvoria.ij.h.util.DeUtil.dip2px(activity, x);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(this.activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            activity.addContentView(container, params);
            isWindow = true;
        }
        initAndLoad(container);
    }

    /**
     * Places ads into the caller's container, which destroy empties but does not detach.
     */
    public NativeCustomAd3(Activity activity, int width, int height, ViewGroup container,
                           boolean autoShow, boolean canClosed, int loadCount, String target,
                           ADNativeCustomListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = com.calvoria.ij.h.ADShow.isRt(activity);
        initAndLoad(container);
    }

    /**
     * Releases each held ad through the SDK and then empties the list; an exception inside the
     * loop is only logged.
     */
    private synchronized void destroyAdData() {
        if (adDataList != null) {
            try {
                for (NativeUnifiedADData data : adDataList) {
                    if (data != null) {
                        data.destroy();
                    }
                }
                adDataList.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    /**
     * Must run after the fields are set: checkPrecondition throws on a null activity or container,
     * while an empty position id is only reported to the listener and setup continues.
     */
    private void initAndLoad(ViewGroup container) {
        checkPrecondition();
        String posId = getPosId(activity);
        unifiedAd = new NativeUnifiedAD(activity, com.calvoria.ij.h.ADShow.getInstance().getAppId(activity, 5, target, 1), posId, new UnifiedLoadListener());
        // The first request is delayed 100 ms through the container's handler and uses the count
        // stored by the constructor.
        container.postDelayed(new Runnable() {
            @Override
            public final void run() {
                loadAd(loadCount);
            }
        }, 100);
    }

    /**
     * Runs on the main thread for each loaded batch; it releases the previous ads and clears old
     * views first, so only the newest batch is shown.
     */
    private synchronized void form(List<NativeUnifiedADData> data) {
        destroyAdData();
        try {
            checkPrecondition();
            if (container != null && autoShow) {
                container.setVisibility(View.VISIBLE);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // Copies the batch into the existing list instead of keeping the list object passed
            // in.
            if (adDataList == null) {
                adDataList = data;
            } else {
                adDataList.clear();
                adDataList.addAll(data);
            }
            if (isReport) {
                com.calvoria.ij.h.util.ReportUtil.reportRequestSucc(activity, 1, 5, getPosId(activity));
            }
            if (container != null) {
                LinearLayout linearLayout = null;
                // Two or more ads stack in a vertical LinearLayout, and in the activity-owned
                // frame that stack sits in a ScrollView; a single ad goes straight into the
                // container.
                if (adDataList.size() > 1) {
                    linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(linearLayout, params);
                    } else {
                        container.addView(linearLayout, params);
                    }
                }
                for (NativeUnifiedADData adData : adDataList) {
                    // Types 1 and 2 share the two-image view with its media view hidden and the
                    // big image shown, and type 4 uses the icon URL as its big image; any other
                    // type is logged and gets no view.
                    ViewGroup adContentView = null;
                    // pattern types: 1 two images two texts, 2 video, 3 three images, 4 one image two texts
                    if (adData.getAdPatternType() == 3) {
                        AdNative3Image adView = new AdNative3Image(activity);
                        adView.setText(adData.getDesc());
                        adView.setTitle(adData.getTitle());
                        adView.setImages(adData.getImgList());
                        adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        // The template's button is hidden in every case; the whole content view is
                        // registered as the click target instead.
                        adView.buttonView.setVisibility(View.GONE);
                        adContentView = adView;
                    } else if (adData.getAdPatternType() == 2 || adData.getAdPatternType() == 1) {
                        AdNative2Image2Text adView = new AdNative2Image2Text(activity);
                        adView.setTitle(adData.getTitle());
                        adView.setText(adData.getDesc());
                        adView.setBigImage(adData.getImgUrl());
                        adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        adView.mediaView.setVisibility(View.GONE);
                        adView.imageView.setVisibility(View.VISIBLE);
                        adView.buttonView.setVisibility(View.GONE);
                        adContentView = adView;
                    } else if (adData.getAdPatternType() == 4) {
                        AdNative1Image2Text adView = new AdNative1Image2Text(activity);
                        adView.setBigImage(adData.getIconUrl());
                        adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        adView.setTitle(adData.getTitle());
                        adView.setText(adData.getDesc());
                        adView.buttonView.setVisibility(View.GONE);
                        adContentView = adView;
                    } else {
                        NSLog.i("ad", "不支持的原生广告模板类型：" + adData.getAdPatternType());
                    }
                    if (adContentView != null) {
                        NativeAdContainer nativeAdContainer = new NativeAdContainer(activity);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Sizes follow the constructor: MATCH_PARENT and WRAP_CONTENT pass
                        // through, and a positive value is read as dp, so 300 becomes dip2px(300)
                        // pixels; zero or another negative value keeps the default of full width
                        // and wrap-content height.
                        if (this.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        } else if (this.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else if (this.width > 0) {
                            params.width = com.calvoria.ij.h.util.DeUtil.dip2px(activity, this.width);
                        }
                        if (this.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        } else if (this.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else if (this.height > 0) {
                            params.height = com.calvoria.ij.h.util.DeUtil.dip2px(activity, this.height);
                        }
                        adContentView.setBackgroundResource(android.R.color.white);
                        if (linearLayout == null) {
                            container.addView(nativeAdContainer, params);
                        } else {
                            linearLayout.addView(nativeAdContainer, params);
                        }
                        // Only the content view is passed to bindAdToView as a click view; the
                        // close button handles its own clicks.
                        List<View> views = new ArrayList<>();
                        views.add(adContentView);
                        nativeAdContainer.addView(adContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // The close button is a 30 dp white cross on a translucent dark circle,
                        // pinned 2 dp from the top-right corner of this ad's container.
                        if (canClosed) {
                            TextView closeView = new TextView(activity);
                            closeView.setTextColor(Color.WHITE);
                            closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 15);
                            closeView.setText("╳");
                            closeView.setGravity(Gravity.CENTER);
                            GradientDrawable drawable = new GradientDrawable();
                            drawable.setShape(GradientDrawable.OVAL);
                            drawable.setColor(Color.parseColor("#4D000000"));
                            drawable.setCornerRadius(DeUtil.dip2px(activity, 15.0F));
                            if (Build.VERSION.SDK_INT >= 16) {
                                closeView.setBackground(drawable);
                            } else {
                                closeView.setBackgroundDrawable(drawable);
                            }
                            int wh = DeUtil.dip2px(activity, 30.0F);
                            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(wh, wh);
                            closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
                            closeParams.topMargin = DeUtil.dip2px(activity, 2.0F);
                            closeParams.rightMargin = DeUtil.dip2px(activity, 2.0F);
                            nativeAdContainer.addView(closeView, closeParams);
                            closeView.setOnClickListener(new CloseClickListener(adContentView,adData));
                        }
                        // Binds the ad to its container after the views are attached; the SDK's
                        // events for this ad then arrive in eventListener.
                        adData.bindAdToView(activity, nativeAdContainer, null, views);
                        adData.setNativeAdEventListener(eventListener);
                        // setVisible runs once per shown ad, so each one sends another exposure
                        // report when reporting is on.
                        if (autoShow) {
                            setVisible(true);
                        }
                    }
                }
                // Success is announced once per batch, after the loop, even when every ad had an
                // unsupported type and no view was added.
                if (listener != null && unifiedAd != null) {
                    listener.onSuccess();
                }
            } else {
                // Without a container, the listener gets an error and everything is torn down.
                if (listener != null && unifiedAd != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A thrown precondition or view error ends here and is only logged, so the listener
            // gets no onSuccess.
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * Builds the same close button as form does, adds it to the given group and returns it.
     */
    private TextView addCloseButton(final ViewGroup adContentView) {
        TextView closeView = new TextView(activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 15);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DeUtil.dip2px(activity, 15.0F));
        if (Build.VERSION.SDK_INT >= 16) {
            closeView.setBackground(drawable);
        } else {
            closeView.setBackgroundDrawable(drawable);
        }
        int wh = DeUtil.dip2px(activity, 30.0F);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(wh, wh);
        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        closeParams.topMargin = DeUtil.dip2px(activity, 2.0F);
        closeParams.rightMargin = DeUtil.dip2px(activity, 2.0F);
        adContentView.addView(closeView, closeParams);
        return closeView;
    }

    /**
     * Notifies the listener and throws for a null activity or container; an empty position id only
     * notifies and returns normally.
     */
    private void checkPrecondition() {
        try {
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity不能为null"));
                }
                Exception error = new Exception("Activity不能为null");
                NSLog.e("ad", "adnativecustom.precondition", error);
                throw error;
            }
            if (container == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告位置容器不能为null"));
                }
                Exception error = new Exception("广告容器不能为null");
                NSLog.e("ad", "adnativecustom.precondition", error);
                throw error;
            }
            String posId = getPosId(activity);
            if(posId == null || posId.length() == 0) {
                NSLog.d("ad", "无原生自渲染广告ID");
                if (listener != null) {
                    listener.onError(new ADError(-1, "无原生自渲染广告ID"));
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets the checked Exception leave without a throws clause; writing throw
            // before it keeps the compiler satisfied.
            throw rethrow(thrown);
        }
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * Close handler for one ad, holding that ad's content view and data.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup group;
        private NativeUnifiedADData adData;
        private boolean closed;

        private CloseClickListener(ViewGroup adContentView, NativeUnifiedADData data) {
            group = adContentView;
            adData = data;
        }

        @Override
        public final void onClick(View v) {
            try {
                if (group != null && adDataList != null && adData != null) {
                    if (listener != null) {
                        // The index is taken before the removal, so it is the ad's position as
                        // shown.
                        listener.onClose(adDataList.indexOf(adData), group);
                    }
                    // Removing the last ad tears everything down; otherwise the ad's
                    // NativeAdContainer, the parent of group, is removed from the stack or
                    // container that holds it.
                    if (adDataList.remove(adData)) {
                        if (adDataList.size() == 0) {
                            destroy();
                        } else {
                            ViewGroup parent = (ViewGroup) group.getParent().getParent();
                            if (parent.getChildCount() > 0) {
                                parent.removeView((View) group.getParent());
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while closing falls back to destroying the whole ad.
                NSLog.e("ad", "adnativecustom.closedClick", e);
                try {
                    destroy();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps width and height the same way form does and returns them as fresh layout params.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = com.calvoria.ij.h.util.DeUtil.dip2px(activity, width);
        }
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            params.height = com.calvoria.ij.h.util.DeUtil.dip2px(activity, height);
        }
        return params;
    }

    /**
     * Per-ad SDK events: exposure and status changes are ignored, errors are logged, and errors
     * and clicks are reported when reporting is on.
     */
    private NativeADEventListener eventListener = new NativeADEventListener() {
        @Override
        public final void onADExposed() {
        }

        @Override
        public final void onADStatusChanged() {
        }

        @Override
        public final void onADError(AdError error) {
            NSLog.e("ad", "adnativecustom.onADError", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (isReport) {
                com.calvoria.ij.h.util.ReportUtil.reportRequestError(activity, 1, 5, getPosId(activity), error.getErrorMsg());
            }
        }

        @Override
        public final void onADClicked() {
            if (isReport) {
                com.calvoria.ij.h.util.ReportUtil.reportClick(activity, 1, 5, getPosId(activity));
            }
        }
    };

    /**
     * Removes all ad views and detaches the container only when this object created it; the
     * finally block releases the ad data even if removing the views fails.
     */
    @Override
    public final void destroy() {
        try {
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) {
                        parent.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        } finally {
            destroyAdData();
        }
    }

    /**
     * Hides the container first unless autoShow is set, so views that form builds stay hidden
     * until setVisible(true); a count of zero or less requests one ad.
     */
    @Override
    public final void loadAd(int loadCount) {
        if (!autoShow) {
            setVisible(false);
        }
        if (unifiedAd != null) {
            if (isReport) {
                com.calvoria.ij.h.util.ReportUtil.reportRequest(activity, 1, 5, getPosId(activity));
            }
            unifiedAd.loadData(loadCount <= 0 ? 1 : loadCount);
        }
    }

    /**
     * Shows or hides the container; each call with true sends an exposure report when reporting is
     * on.
     */
    @Override
    public final void setVisible(boolean visible) {
        if (this.container != null) {
            this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible && isReport) {
                com.calvoria.ij.h.util.ReportUtil.reportExposured(activity, 1, 5, getPosId(activity));
            }
        }
    }
}
