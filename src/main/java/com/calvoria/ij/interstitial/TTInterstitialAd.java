/*
 * Loads and shows an interstitial ad through TTAdSdk. It first tries a native ad drawn into a
 * dialog, and switches to the SDK's own interaction ad when no native position id exists or the
 * native request fails. The constructor checks the stored app id, resolves the position ids and
 * schedules loadAd after 100 ms. The SDK callbacks then build and register views, report results,
 * and call show when autoShow is set. useNativeAd selects the path for loadAd, buildAdSlot and
 * showAsPopupWindow, while releaseAd tears down native state before each load and on close.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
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

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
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
import com.qq.e.ads.nativ.ADSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the inherited activity, listener, target, autoShow, isReport and container fields,
 * which the constructor and callbacks fill in and read throughout.
 */
public final class TTInterstitialAd extends AInterstitial {
    /**
     * Created once in the constructor; loadAd does nothing while it is null, and
     * listener.onSuccess in the native path is only called when it is set.
     */
    private TTAdNative adNative;
    // 插屏的请求ID
    private String interactionPosId = "";
    /**
     * Set when an interaction ad loads; releaseAd does not clear it, so showAsPopupWindow keeps
     * using the last loaded interaction ad until a new one replaces it.
     */
    private TTInteractionAd interactionAd;

    // 原生的请求ID
    private String nativePosId = "";
    /**
     * Holds the first ad of the latest native batch; releaseAd sets it back to null.
     */
    private TTNativeAd nativeAd;

    /**
     * Number of ads asked for in each AdSlot; the native path only ever uses the ad at index 0.
     */
    private int adCount = 1;
    /**
     * Shared by both download listeners and both click handlers: set when download progress
     * starts, cleared on idle, pause or failure, and read on click to show the wait toast for
     * interaction type 4 ads.
     */
    private boolean downloading = false;
    /**
     * Set true by the constructor when a native position id exists, and false by
     * fallbackToInteraction; it decides which request, slot id and show method are used.
     */
    private boolean useNativeAd;

    // 用于Activity展现原生样式的广告
    private Dialog dialog;

    /**
     * 优先尝试原生，原生无填充，则降级到模板。
     *
     * @param listener    回调
     */
    public TTInterstitialAd(Activity activity, boolean showAD, String id, ADListener listener) {
        // Runs before any field is assigned, so it only clears what the superclass left in
        // container and dialog; any failure here is logged and construction goes on.
        try {
            releaseAd();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitialTT.destory", e);
        }
        this.activity = activity;
        this.autoShow = showAD;
        this.listener = listener;
        this.target = id;

        // 1.优先使用原生插屏广告
        // 2.不可用时使用插屏广告
        if (activity != null) {
            // The stored "APPID2" value is only checked when an activity is given, and an empty
            // value stops construction only when a listener exists to hear about it; with a null
            // listener loading continues.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String hash = sp.getString("APPID2", "");
            if (TsUtil.isEmpty(hash) && this.listener != null) {
                this.listener.onError(new ADError(-1, "网盟AppId空"));
                return;
            }
        }
        isReport = ADShow.isRt(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // This local shadows the field, but getNativePosId caches the resolved id into the field,
        // so later calls reuse it.
        String nativePosId = getNativePosId(activity);
        // No native position id means the native request is skipped and the interaction ad is
        // requested directly.
        if (nativePosId == null || nativePosId.length() <= 0) {
            fallbackToInteraction();
            return;
        }
        releaseAd();
        // Not wrapped in try, so an activity that is no longer valid makes the constructor throw
        // the checked Exception to its caller, after listener.onError has been called.
        checkActivityValid();
        useNativeAd = true;
        // new Handler() binds to the Looper of the constructing thread, so construction must
        // happen on a thread with a Looper; the 100 ms delay lets the constructor return before
        // the request starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100);
    }

    /**
     * 回调，原生广告
     */
    final class NativeLoadListener implements TTAdNative.NativeAdListener {
        @Override
        public void onError(int code, String message) {
            // A failed native request is not reported to the listener here; it is reported as a
            // request error, and the code then moves on to the interaction ad.
            NSLog.i("ad", "adinterstitialTT.onNoAD无原生自渲染，取原生模板");
            if (isReport) {
                ReportUtil.reportRequestError(activity, 2,
                        12, getNativePosId(activity), message);
            }
            // The fallback is queued on a Handler rather than run inside the SDK callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // If the fallback throws, for example because checkActivityValid finds the
                    // activity invalid, the listener also gets the original SDK code and message,
                    // so it can receive two onError calls.
                    try {
                        fallbackToInteraction();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        NSLog.e("ad", "adinterstitialTT.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener != null)
                            listener.onError(new ADError(code, message));
                    }
                }
            });
        }

        @Override
        public void onNativeAdLoad(List<TTNativeAd> ad) {
            onNativeAdsLoaded(ad);
        }
    }

    /**
     * Synchronized on this instance, so two batches cannot rebuild the container at the same time.
     * The outer catch only logs, so an invalid activity or an empty list ends here with no
     * onSuccess call.
     */
    private synchronized void onNativeAdsLoaded(List<TTNativeAd> ad) {
        try {
            checkActivityValid();
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 2,
                        12, getNativePosId(activity));
            }
            // The container is only created on the native path; on the interaction path it stays
            // null and the else branch below reports an error.
            if (container == null && useNativeAd) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                container = new FrameLayout(activity);
            }

            // 自渲染流程
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            nativeAd = null;

            // An empty list throws at get(0), and the outer catch only logs it.
            nativeAd = ad.get(0);

            if (null != container) {
                if (null != nativeAd) {
                    final TTNativeAd adItem = nativeAd;
                    final List<TTImage> images = adItem.getImageList();
                    // i.渲染视图
                    ViewGroup banner;
                    // Image mode 2 uses a single large image: the loop stops at the first valid
                    // image.
                    if (adItem.getImageMode() == 2) {
                        AdNative1Image2Text view = new AdNative1Image2Text(activity);
                        banner = view;
                        for (TTImage item : images) {
                            if (null != item && item.isValid()) {
                                view.setBigImage(item.getImageUrl());
                                break;
                            }
                        }
                        view.setLogoImage(adItem.getAdLogo());
                        view.setTitle(adItem.getTitle());
                        view.setText(adItem.getDescription());
                        view.buttonView.setVisibility(View.GONE);
                    } else if (adItem.getImageMode() == 4) {
                        // Image mode 4 collects the URL of every valid image for the three-image
                        // layout.
                        List<String> list = new ArrayList<String>();
                        for (TTImage item : images) {
                            if (null != item && item.isValid()) {
                                list.add(item.getImageUrl());
                            }
                        }
                        AdNative3Image view = new AdNative3Image(activity);
                        view.setText(adItem.getDescription());
                        view.setTitle(adItem.getTitle());
                        view.setImages(list);
                        view.setLogoImage(adItem.getAdLogo());
                        view.buttonView.setVisibility(View.GONE);
                        banner = view;
                    } else {
                        // Any other image mode uses the two-image layout with only the first valid
                        // image shown and the media view hidden.
                        AdNative2Image2Text view = new AdNative2Image2Text(activity);
                        banner = view;
                        view.setTitle(adItem.getTitle());
                        view.setText(adItem.getDescription());
                        for (TTImage item : images) {
                            if (null != item && item.isValid()) {
                                view.setBigImage(item.getImageUrl());
                                break;
                            }
                        }
                        view.setLogoImage(adItem.getAdLogo());
                        view.mediaView.setVisibility(View.GONE);
                        view.imageView.setVisibility(View.VISIBLE);
                        view.buttonView.setVisibility(View.GONE);
                    }
                    // ii.关闭按钮
                    if (container != null && container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    // The close button is added to the banner itself, so container.removeAllViews
                    // in releaseAd removes it together with the banner.
                    TextView closeView = createCloseButton(banner);
                    closeView.setOnClickListener(new CloseClickListener(banner, adItem));
                    // iii.Banner
                    container.addView(banner, createLayoutParams());
                    // The banner gets a white background because showDialog makes the dialog
                    // window transparent.
                    banner.setBackgroundResource(android.R.color.white);
                    // iv.注册视图和交互
                    switch (nativeAd.getInteractionType()) {
                        // Interaction type 4 is treated as a download ad: it is given the activity
                        // and an AppDownloadListener, which drives the downloading flag.
                        case 4: // 下载类广告
                            nativeAd.setActivityForDownloadApp(activity);
                            nativeAd.setDownloadListener(new AppDownloadListener());
                            break;
                        default:
                            break;
                    }
                    // The whole banner serves as both the click area and the creative area passed
                    // to the SDK.
                    List<View> clickViews = new ArrayList<>();
                    clickViews.add(banner);
                    List<View> creativeViews = new ArrayList<>();
                    creativeViews.add(banner);
                    nativeAd.registerViewForInteraction(banner, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, TTNativeAd ad) {
                            // This callback method is called when ad is clicked.
                            if (null != ad) {
                                int interactionType = ad.getInteractionType();
                                if (interactionType == 4) {
                                    // The toast only appears when a download is already running,
                                    // meaning a second click during a download.
                                    if (downloading) {
                                        TsUtil.showToast(activity, "正在努力下载，请稍候");
                                    }
                                }
                                if (isReport) {
                                    ReportUtil.reportClick(activity, 2,
                                            12, getNativePosId(activity));
                                }
                            }
                        }

                        @Override
                        public void onAdCreativeClick(View view, TTNativeAd ad) {
                            // This callback method is called when ad is creative clicked.
                        }

                        @Override
                        public void onAdShow(TTNativeAd ad) {
                            // This callback method is called when ad's impression has tracked.
                        }
                    });
                    // Showing happens before listener.onSuccess on this path, the reverse of the
                    // interaction path.
                    if (autoShow) {
                        show();
                    }
                }

                // This is reached even when the first list element was null, so onSuccess can fire
                // with nothing rendered.
                if (listener != null && adNative != null) {
                    listener.onSuccess();
                }
            } else {
                // Only reached when the container is null, which happens when a native batch
                // arrives while useNativeAd is false.
                if (listener != null && adNative != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    releaseAd();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }



    /**
     * 回调，插屏广告。
     */
    final class InteractionLoadListener implements TTAdNative.InteractionAdListener {
        @Override
        public void onError(int code, String message) {
            // There is no further fallback after an interaction failure; the listener hears the
            // SDK code and message directly.
            if (listener != null)
                listener.onError(new ADError(code, message));
            NSLog.e("ad", "adinterstitialTT.onNoAD", new Exception(code + "," + message));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 2,
                        7, getInteractionPosId(activity), message);
            }
        }

        @Override
        public void onInteractionAdLoad(TTInteractionAd ad) {
            // Stored before the listener is attached so that the click handler below can read its
            // interaction type.
            interactionAd = ad;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 2,
                        7, getInteractionPosId(activity));
            }
            ad.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                @Override
                public void onAdDismiss() {
                    // Dismissal reports onClose and then runs releaseAd, which clears native state
                    // but keeps interactionAd.
                    if (listener != null) {
                        // 插屏广告
                        listener.onClose();
                    }
                    try {
                        releaseAd();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                @Override
                public void onAdClicked() {
                    if(interactionAd != null){
                        int interactionType = interactionAd.getInteractionType();
                        if (interactionType == 4) {
                            if (downloading) {
                                TsUtil.showToast(activity, "正在努力下载，请稍候");
                            }
                        }
                        if (isReport) {
                            ReportUtil.reportClick(activity, 2,
                                    7, getInteractionPosId(activity));
                        }
                    }

                }

                @Override
                public void onAdShow() {
                }
            });
            // 下载类广告的下载监听
            if (ad.getInteractionType() == 4) {
                // Unlike AppDownloadListener, every progress call after the first shows the wait
                // toast again, and onDownloadFinished leaves downloading unchanged.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        downloading = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        if (!downloading) {
                            downloading = true;
                            TsUtil.showToast(activity, "下载中...");
                        } else {
                            TsUtil.showToast(activity, "正在努力下载，请稍候");
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        TsUtil.showToast(activity, "下载暂停");
                        downloading = false;
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        TsUtil.showToast(activity, "下载失败");
                        downloading = false;
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        TsUtil.showToast(activity, "下载完成");
                    }
                });
            }
            // onSuccess comes before the automatic show on this path.
            if (listener != null)
                listener.onSuccess();

            if (autoShow) {
                show();
            }
        }
    }


    /**
     * 在广告视图右上角添加关闭按钮
     */
    private TextView createCloseButton(ViewGroup parentView) {
        TextView closeView;

        closeView = new TextView(activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);
        // Draws a translucent black oval behind the white "╳" text.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DeUtil.dip2px(activity, 15));
        // setBackground needs API 16; older releases use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeView.setBackground(drawable);
        } else {
            closeView.setBackgroundDrawable(drawable);
        }

        // A 30 dp square placed 2 dp from the top and right edges of the banner, converted to
        // pixels by DeUtil.dip2px.
        final int size = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.topMargin = DeUtil.dip2px(activity, 2);
        layoutParams.rightMargin = DeUtil.dip2px(activity, 2);
        parentView.addView(closeView, layoutParams);
        return closeView;
    }

    /**
     * 点击关闭按钮。
     */
    final class CloseClickListener implements View.OnClickListener {
        private TTNativeAd nativeAd;
        private ViewGroup adGroup;
        private boolean dismissed;

        // 当前广告
        private CloseClickListener(ViewGroup container, TTNativeAd ad) {
            this.adGroup = container;
            this.nativeAd = ad;
        }

        @Override
        public void onClick(View view) {
            // onClose is sent before teardown; releaseAd then dismisses the dialog and empties the
            // container.
            if (listener != null) {
                listener.onClose();
            }

            try {
                releaseAd();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustomTT.closedClick", e);
                // Teardown is retried once; a second failure is only printed.
                try {
                    releaseAd();
                } catch (Exception e1) {
                    ThrowableExtension.printStackTrace(e1);
                }
            }
        }
    }

    /**
     * AppDownloadListener: App下载监听
     */
    final class AppDownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            // These callbacks only toggle downloading and show status toasts; the SDK drives the
            // download itself.
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Only the first progress call shows a toast; later ones are silent while downloading
            // stays true.
            if (!downloading) {
                downloading = true;
                TsUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载暂停");
            downloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            TsUtil.showToast(activity, "下载完成");
            // Clearing the flag on finish lets the next click skip the wait toast.
            downloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {

        }
    }

    /**
     * Clearing native state first means the next buildAdSlot uses the interaction position id. If
     * the activity is invalid, checkActivityValid throws to the caller: the constructor lets it
     * escape, and NativeLoadListener catches it.
     */
    private void fallbackToInteraction() {
        releaseAd();
        checkActivityValid();
        useNativeAd = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100);
    }

    @Override
    public void closeAd() {
        // Only native state is torn down; a loaded interaction ad stays in interactionAd.
        try {
            releaseAd();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }
    }

    @Override
    public void loadAd() {
        // Each load starts from a cleared container and dialog, so a reload discards any banner
        // already shown.
        try {
            releaseAd();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            // An invalid activity calls listener.onError, then throws; the exception is caught
            // below and only logged.
            checkActivityValid();
            if (adNative != null) {
                if (useNativeAd) {
                    // The request is reported before the SDK call, and the matching success or
                    // error is reported from the load listener.
                    if (isReport) {
                        ReportUtil.reportRequest(activity, 2,
                                12, getNativePosId(activity));
                    }
                    adNative.loadNativeAd(buildAdSlot(), new NativeLoadListener());
                } else {
                    if (isReport) {
                        ReportUtil.reportRequest(activity, 2,
                                7, getInteractionPosId(activity));
                    }
                    adNative.loadInteractionAd(buildAdSlot(), new InteractionLoadListener());
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitialTT.loadAd", e);
        }
    }

    @Override
    public void show() {
        showAsPopupWindow();
    }

    @Override
    public void showAsPopupWindow() {
        // Returns silently when the activity is not valid, so nothing is shown and no exposure is
        // reported.
        if (!TsUtil.isValidActivity(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the native path the dialog is used even if an interaction ad was loaded
                // earlier.
                if (useNativeAd) {
                    showDialog();
                    return;
                }
                // Does nothing if the interaction ad has not loaded yet; exposure is reported
                // right after showInteractionAd returns.
                if (interactionAd != null) {
                    //直接展示广告
                    interactionAd.showInteractionAd(activity);
                    if (isReport) {
                        ReportUtil.reportExposured(activity, 2,
                                7, getInteractionPosId(activity));
                    }
                }
            }
        });
    }

    // Create AdSlot.
    private AdSlot buildAdSlot() {
        // Requests a square image 100 px narrower than the screen; for example, a 1080 px wide
        // display gives 980 x 980. With no activity it falls back to 600 x 600.
        int adWidth = 600;
        int adHeight = 600;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            adWidth = dm.widthPixels - 100;
            adHeight = adWidth;
        }
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(adWidth, adHeight)
                .setAdCount(adCount);
        String tmpId;
        if (useNativeAd) {
            // 原生自渲染
            tmpId = getNativePosId(activity);
            // The native ad type is only set for the native slot; the interaction slot gets the id
            // alone.
            builder.setNativeAdType(2);
        } else {
            tmpId = getInteractionPosId(activity);
        }
        builder.setCodeId(tmpId);
        return builder.build();
    }

    /**
     * Computes the banner width in dp as screen width minus 15 dp on each side. For example, 1080
     * px at density 3 is 360 dp, which gives 330 dp. An undefined orientation keeps 340 dp and
     * gives 310 dp.
     */
    private ADSize getAdSize() {
        int screenwidthDP = 340;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            final Configuration config = activity.getResources().getConfiguration();
            // In landscape the height in pixels is used for the width calculation.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Adding 0.5f before the int cast rounds to the nearest dp instead of truncating.
                screenwidthDP = (int) (dm.heightPixels / dm.density + 0.5f);
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenwidthDP = (int) (dm.widthPixels / dm.density + 0.5f);
            }
        }
        int leftMarginDP = 15;
        int rightMarginDP = 15;
        int width = screenwidthDP - leftMarginDP - rightMarginDP;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return new ADSize(width, height);
    }

    /**
     * Maps the ADSize width and height to layout params. A value that matches neither constant and
     * is not positive keeps the initial MATCH_PARENT width or WRAP_CONTENT height.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        ADSize adSize = getAdSize();
        int width = adSize.getWidth();
        int height = adSize.getHeight();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ADSize.FULL_WIDTH) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ADSize.AUTO_HEIGHT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            // Positive sizes are dp and are converted to pixels, so 330 dp becomes
            // dip2px(activity, 330).
            params.width = DeUtil.dip2px(activity, width);
        }
        if (height == ADSize.FULL_WIDTH) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ADSize.AUTO_HEIGHT) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            params.height = DeUtil.dip2px(activity, height);
        }
        return params;
    }

    /**
     * Does nothing until a native batch has built the container, so calling show before the load
     * finishes shows nothing.
     */
    private void showDialog() {
        if (container == null) {
            return;
        }
        // Any dialog still showing from an earlier call is dismissed first, so at most one dialog
        // holds the container.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        // Neither the back key nor a touch outside the dialog closes it; only the close button,
        // closeAd or a new load dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // setContentView comes after show(). The container may still sit in an earlier dialog,
        // so it is detached from that parent first.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // Both branches dim the activity behind the dialog to half strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background lets only the white banner show, centred over the dimmed
        // screen.
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        // Exposure is reported each time the dialog is shown, not once per load.
        if (isReport) {
            ReportUtil.reportExposured(activity, 2,
                    12, getNativePosId(activity));
        }
    }

    /**
     * A second call finds nulls and changes nothing. It does not reset interactionAd, adNative or
     * downloading.
     */
    private void releaseAd() {
        nativeAd = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Notifies the listener before throwing, so callers that catch and only log still leave the
     * listener informed.
     */
    private void checkActivityValid() {
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));
            Exception e = new Exception("Activity is not running");
            NSLog.e("ad", "adinterstitialTT.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // 抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, and T is inferred as an unchecked type at the call site, so a
        // checked Exception is thrown without a throws clause; the RuntimeException return type
        // only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Resolved lazily from ADShow with the 7 and 2 codes used in the interaction reports, then
     * cached; an empty result is not cached, so the next call asks again.
     */
    private String getInteractionPosId(Context context) {
        if(TextUtils.isEmpty(interactionPosId)){
            interactionPosId = ADShow.getInstance().getPOSID(context, 7, target, 2);
            if(TextUtils.isEmpty(interactionPosId)){
                NSLog.i("ad", "插屏ID空 2->7-> null");
            }
        }
        return interactionPosId;
    }

    /**
     * Same lazy lookup with the 12 code used in the native reports; an empty id also sends the
     * constructor straight to the interaction path.
     */
    private String getNativePosId(Context context) {
        if(TextUtils.isEmpty(nativePosId)){
            nativePosId = ADShow.getInstance().getPOSID(context, 12, target, 2);
            if(TextUtils.isEmpty(nativePosId)){
                NSLog.i("ad", "插屏ID空 2->12-> null");
            }
        }
        return nativePosId;
    }

}
