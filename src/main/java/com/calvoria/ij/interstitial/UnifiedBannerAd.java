/*
 * Shows a banner ad inside an Activity, either as a self-rendered native ad drawn into an
 * AdNativeBanner template or as the SDK's UnifiedBannerView. Each constructor resolves a container
 * view and a pixel height, then initAd takes the native path when a type 10 position id is
 * configured and the banner path otherwise. The native path switches to the banner path when its
 * first request in a cycle returns no ad. Native refresh runs through foregroundChecker and
 * handler: the runnable checks on a worker thread whether the app process is foreground or
 * visible, and the handler then reloads or reschedules. The steps share nativeMode,
 * nativeFallback, nativeAdData and the inherited bannerView, refresh and autoShow fields.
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
import android.view.Gravity;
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
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Extends ABanner and reads and writes its inherited fields (activity, listener, bannerContainer,
 * bannerView, refresh, autoShow, showClose and the styling values) directly.
 */
public final class UnifiedBannerAd extends ABanner {
    /**
     * Filled lazily by getNativePosId from getPOSID with type 0; it is the id passed to
     * UnifiedBannerView in loadAd and used for the type 0 reports.
     */
    private String nativePosId = "";
    /**
     * Filled lazily by getBannerPosId from getPOSID with type 10; when non-empty it selects the
     * native self-rendered path in initAd and is the id for the type 10 reports.
     */
    private String bannerPosId = "";
    /**
     * The item showNativeAd renders from, taken from a native load; it is not cleared between
     * loads.
     */
    private NativeUnifiedADData nativeAdData = null;
    /**
     * Number of native items requested on every loadData call.
     */
    private int adCount = 1;
    /**
     * Created once in loadNative and reused by the refresh handler and loadAd for later native
     * loads; it stays null on the banner-only path, which makes foregroundChecker return early.
     */
    private NativeUnifiedAD nativeAd;
    /**
     * True while the native path is active; loadAd and setVisible branch on it to choose which SDK
     * object and which report type to use.
     */
    private boolean nativeMode = false;

    /**
     * True until some ad arrives in the current cycle. The native onNoAD switches to the banner
     * path only while it is true, and BannerAdListener.onNoAD uses it to forward at most one error
     * per cycle; loadAd sets it back to true.
     */
    private boolean nativeFallback = true;

    /**
     * Blocks creation without arguments, so every instance goes through a public constructor and
     * initAd.
     */
    private UnifiedBannerAd() {
    }

    /**
     * Finds the container by view id and uses its layout height when positive, else 50 dp in
     * pixels; any failure in the lookup, including a container without layout params, is rethrown
     * as a checked initialization exception. With a null activity the lookup is skipped and
     * checkPreconditions inside initAd reports the error.
     */
    public UnifiedBannerAd(Activity context, int viewId, boolean autoStart, String target, ADListener listener) throws Exception {
        try {
            // Runs before activity and container are assigned here; handler and foregroundChecker
            // already exist because field initializers run before the constructor body.
            destroyBanner();
        } catch (Exception innerException) {
            NSLog.e("ad", "initBanner.destory", innerException);
        }

        // Assign fields
        this.activity = context;
        this.autoShow = autoStart;
        this.listener = listener;
        this.target = target;

        // Calculate standard height
        defaultHeight = DeUtil.dip2px(context, 50F);
        if (this.activity != null) {
            try {
                // Find ad container
                bannerContainer = this.activity.findViewById(viewId);
                if (bannerContainer != null) {
                    // Read on container layout params for ad height
                    int layoutHeight = bannerContainer.getLayoutParams().height;
                    // Override default height if valid
                    if (layoutHeight > 0) {
                        // Example: a container with layout height 180 px gives defaultHeight 180,
                        // while MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive and keep
                        // the 50 dp default.
                        defaultHeight = layoutHeight;
                    }
                }

            } catch (Exception bannerException) {
                NSLog.e("ad", "initBanner", bannerException);
                bannerContainer = null;
                // Rethrown so the caller learns setup failed; initAd is not reached.
                throw new Exception("\u521d\u59cb\u5316\u5931\u8d25,\u5e7f\u544a\u5bb9\u5668\u672a\u627e\u5230");
            }
        }

        // Chooses the native or banner path; exceptions from checkPreconditions propagate through
        // here.
        initAd();
    }

    public UnifiedBannerAd(Activity activity, ViewGroup adContainer, boolean autoShow, String target,
                           ADListener listener) {
        try {
            // Recycle ad
            destroyBanner();
        } catch (Exception innerException) {
            innerException.printStackTrace();
        }

        // Assign fields
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = adContainer;
        this.target = target;
        this.listener = listener;

        // Calculate standard height
        defaultHeight = DeUtil.dip2px(activity, 50F);
        if (bannerContainer != null && bannerContainer.getLayoutParams() != null) {
            // Read on container layout params for ad height
            int layoutHeight = bannerContainer.getLayoutParams().height;
            // Override default height if valid
            if (layoutHeight > 0) {
                defaultHeight = layoutHeight;
            }
        }

        initAd();
    }


    /**
     * Creates its own FrameLayout and adds it over the activity content, full width and
     * defaultHeight tall, pinned to the top or bottom with the given margin; for example BOTTOM
     * with margin 20 gives bottomMargin 20 and bottom-centered gravity. Any position other than
     * TOP is treated as bottom.
     */
    public UnifiedBannerAd(Activity activity, BannerPosition position, int margin, boolean autoStart, String target, ADListener listener) {
        try {
            // Recycle ad
            destroyBanner();
        } catch (Exception innerException) {
            NSLog.e("ad", "initBanner.destory", innerException);
        }

        // Assign fields
        this.activity = activity;
        this.autoShow = autoStart;
        this.listener = listener;
        this.target = target;

        // Calculate standard height
        defaultHeight = DeUtil.dip2px(activity, 50F);
        // With a null activity no container is created, and initAd then fails in
        // checkPreconditions.
        if (this.activity != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            if (position == BannerPosition.TOP) {
                layoutParams.topMargin = margin;
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                layoutParams.bottomMargin = margin;
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(activity);
            activity.addContentView(bannerContainer, layoutParams);
            // Sets the inherited isWindow flag for this self-created overlay container.
            isWindow = true;
        }

        // Initialize ad
        initAd();
    }

    /**
     * Returns the cached id and asks ADShow only while it is still empty, so an empty answer is
     * queried again on every call. A non-empty answer also loads the slot config and sets
     * showClose from isShowClose == 1.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 0, target, 1);

            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
            } else {
                AdConfig config = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (config != null) {
                    showClose = config.isShowClose == 1;
                }
            }
        }

        return nativePosId;
    }

    /**
     * Same caching as getNativePosId but for type 10; an empty result is only logged at info level
     * because initAd then takes the banner path.
     */
    private String getBannerPosId(Context context) {
        if (TextUtils.isEmpty(bannerPosId)) {
            bannerPosId = ADShow.getInstance().getPOSID(context, 10, target, 1);

            if (TextUtils.isEmpty(bannerPosId)) {
                NSLog.i("ad", "广告条ID空 1->10-> null");
            } else {
                AdConfig config = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (config != null) {
                    showClose = config.isShowClose == 1;
                }
            }
        }

        return bannerPosId;
    }

    private void initAd() {
        // isReport gates every ReportUtil call in this class and is computed once here.
        isReport = ADShow.isRt(activity);

        String bannerPosId = getBannerPosId(activity);
        // Prefer the native ad when it has a position id
        if (bannerPosId != null && bannerPosId.length() > 0) {
            loadNative(bannerPosId);
        } else {
            initBanner();
        }
    }

    /**
     * Builds the NativeUnifiedAD with the type 10 app id and posId, reports the request and asks
     * for adCount items; results arrive in the anonymous listener below.
     */
    private void loadNative(String posId) {
        nativeMode = true;

        // Throws before any SDK object is created if the activity is not running or there is no
        // container.
        checkPreconditions();

        nativeAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), posId, new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> data) {
                // An empty list schedules another foreground check in 30 s instead of falling
                // back, and leaves nativeFallback unchanged.
                if (data == null || data.size() == 0) {
                    try {
                        handler.removeCallbacks(foregroundChecker);
                        handler.postDelayed(foregroundChecker, 30000);
                    } catch (Exception responseException) {
                        responseException.printStackTrace();
                    }
                    return;
                } else {
                    // Mark native ad fallback as not needed
                    nativeFallback = false;
                }

                // Picks the first item whose pattern type is not 2; with types [2, 1] the second
                // item is chosen.
                int size = data.size();
                // Iterate all data
                for (int i = 0; i < size; i++) {
                    // If not video
                    if (data.get(i).getAdPatternType() != 2) {
                        // Set ad data
                        nativeAdData = data.get(i);
                        break;
                    }
                }

                // If no valid data, reload after 30 s
                if (nativeAdData == null) {
                    try {
                        handler.removeCallbacks(foregroundChecker);
                        handler.postDelayed(foregroundChecker, 30000);
                    } catch (Exception loadException) {
                        loadException.printStackTrace();
                    }
                    return;
                }

                // Native report receipt
                if (isReport) {
                    ReportUtil.reportRequestSucc(activity, 1, 10, getBannerPosId(activity));
                }

                // Rendering is posted to handler so view changes run on the handler's looper
                // thread, whichever thread delivered onADLoaded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Show native ad
                        showNativeAd();
                    }
                });
            }

            // While nativeFallback is still true (no ad yet this cycle) the native path is
            // abandoned for the banner path; otherwise a native retry is scheduled in 30 s. If
            // initBanner throws, the SDK error goes to the listener.
            @Override
            public void onNoAD(AdError error) {
                NSLog.i("ad", "原生自渲染onNoAD:" + error.getErrorCode() + ";" + error.getErrorMsg());

                // Stop refresh
                handler.removeCallbacks(foregroundChecker);

                // Native report fail
                if (isReport) {
                    ReportUtil.reportRequestError(activity, 1, 10, getBannerPosId(activity), error.getErrorMsg());
                }

                try {
                    // Native Ad Fallback
                    if (nativeFallback) {
                        // Log errors
                        NSLog.i("ad", "没有原生自渲染，取原生banner");
                        initBanner();
                    } else {
                        handler.postDelayed(foregroundChecker, 30000);
                    }
                } catch (Exception innerException) {
                    innerException.printStackTrace();

                    // Triggered onError listener
                    if (listener != null && activity != null) {
                        listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                }
            }
        });

        if (nativeAd == null) {
            initBanner();
        } else {
            // Native report request
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 10, getBannerPosId(activity));
            }
            // adCount is 1, so one item is requested.
            nativeAd.loadData(adCount);
        }
    }

    @SneakyThrows
    private void initBanner() {
        // Leave native mode
        nativeMode = false;
        // Check parameter
        checkPreconditions();

        try {
            // Remove refresh checker
            if (handler != null) {
                // Stops native refresh scheduling so the checker cannot reload native ads after
                // the switch to the banner path.
                handler.removeCallbacks(foregroundChecker);
            }

            // If no autostart
            if (!autoShow) {
                // Hide ad
                setVisible(false);
            }

            // Load the ad after a short delay
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // loadAd runs with nativeMode already false, so it builds a UnifiedBannerView.
                    loadAd();
                }
            }, 100);

        } catch (Exception initException) {
            // Error log
            NSLog.e("ad", "init", initException);
            // Only an existing UnifiedBannerView is torn down here; destroyBanner also clears the
            // container.
            if (bannerView != null) {
                // Recycling advertising
                destroyBanner();
            }
            throw new Exception("\u521d\u59cb\u5316\u5931\u8d25");
        }
    }

    /**
     * Show native ad
     */
    private void showNativeAd() {
        // Clear the container
        if (bannerContainer != null) {
            // Remove subviews
            bannerContainer.removeAllViews();
        }

        // Material
        List<String> images = new ArrayList<String>();

        // Prefer the icon
        if (!TsUtil.isEmpty(nativeAdData.getIconUrl())) {
            // Icon address
            images.add(nativeAdData.getIconUrl());
        } else if (!TsUtil.isEmpty(nativeAdData.getImgUrl())) {
            // Big image address
            images.add(nativeAdData.getImgUrl());
        } else {
            // Image list
            images.addAll(nativeAdData.getImgList());
        }

        // Container view required by the native ad SDK
        NativeAdContainer nativeAdContainer = new NativeAdContainer(activity);
        // Banner template view
        AdNativeBanner nativeBanner = new AdNativeBanner(activity);
        // Set height
        nativeBanner.setHeight(defaultHeight);
        // Set images
        nativeBanner.setImages(images);
        // Set title
        nativeBanner.setTitle(nativeAdData.getTitle());
        // Set subtitle
        nativeBanner.setText(nativeAdData.getDesc());
        // Set title size
        nativeBanner.setTitleFontSize(titleFontSize);
        // Set subtitle size
        nativeBanner.setSubtitleFontSize(subtitleFontSize);
        // Set title color
        nativeBanner.setTitleColor(titleColor);
        // Set subtitle color
        nativeBanner.setSubtitleColor(subtitleColor);

        // Set close button visibility with close property
        nativeBanner.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);

        // Register close handler, so the close button works when shown later through setShowClose
        nativeBanner.buttonView.setOnClickListener(new CloseClickListener(nativeBanner, nativeAdData));

        // The background drawable id is looked up from defaultBgImage; if the lookup or setting
        // fails, the template is still shown without it.
        try {
            // Look up background image resource
            int defaultBgRes = ResoureExchange.getInstance(activity).getDrawableId(defaultBgImage);

            // Stretch the background image
            nativeBanner.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Set big image
            nativeBanner.setBigImage(defaultBgRes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Views that respond to clicks
        List<View> clickViews = new ArrayList<View>();

        // The whole template is clickable
        clickViews.add(nativeBanner);

        // Template Container Properties
        ViewGroup.LayoutParams adContainerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Bind ad data with nativeAdContainer as container
        nativeAdContainer.addView(nativeBanner, adContainerLayoutParams);
        // Binds with nativeAdContainer as the SDK container and the template as the only click
        // view, so any tap on the banner counts as an ad click.
        nativeAdData.bindAdToView(activity, nativeAdContainer, null, clickViews);

        // Errors and clicks on this item then reach nativeListener, which drives retries and click
        // reports.
        nativeAdData.setNativeAdEventListener(nativeListener);

        // Assign ad holder
        bannerView = nativeAdContainer;

        // An invalid defaultBgColor makes parseColor throw; the error is ignored and the view
        // keeps its default background.
        try {
            // Set default background
            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
        } catch (Exception e) {

        }

        // Add ad to container
        bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));

        // Remove old refresh checker
        handler.removeCallbacks(foregroundChecker);

        // Check refresh
        if (refresh > 0) {
            // refresh is in seconds: with refresh 45 the next foreground check runs 45000 ms after
            // the ad is shown, and with refresh 0 no further native load is scheduled from here.
            handler.postDelayed(foregroundChecker, refresh * 1000);
        }

        // Success listener
        if (listener != null && activity != null) {
            // onSuccess fires for every rendered native ad, refreshes included.
            listener.onSuccess();
        }

        // Show if auto-show
        if (autoShow) {
            // Show ad
            setVisible(true);
        }
    }

    /**
     * Stops native refresh, destroys a current UnifiedBannerView and empties the container; the
     * bannerView field stays assigned and nativeAd is not touched.
     */
    private void destroyBanner() {
        // Stop refresh checker
        if (handler != null) {
            handler.removeCallbacks(foregroundChecker);
        }

        // Destroy ad
        if (bannerView != null && bannerView instanceof UnifiedBannerView) {
            // Stop auto refresh
            ((UnifiedBannerView) bannerView).setRefresh(0);
            // Destroy
            ((UnifiedBannerView) bannerView).destroy();
        }

        if (bannerContainer != null) {
            // Clean container
            bannerContainer.removeAllViews();
        }
    }

    @SneakyThrows
    private void checkPreconditions() {
        if (!TsUtil.isValidActivity(activity)) {
            // Trigger failure callback
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception exp = new Exception("Activity is not running");
            NSLog.e("ad", "adbanner.precondition", exp);
            throw exp;
        }

        // Container is empty
        if (bannerContainer == null) {
            // Trigger failure callback
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception exp = new Exception("广告位置容器不能为null");
            NSLog.e("ad", "adbanner.precondition", exp);
            throw exp;
        }
    }

    // ad refresh checker
    private Handler handler = new Handler() {
        // A Handler built without a Looper binds to the thread that constructs this object, so
        // messages sent from the worker thread in foregroundChecker are handled there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1 means the app is foreground or visible: request a fresh native ad, whose
                // listener renders it and schedules the next check.
                case 1:
                    // Foreground
                    if (nativeAd != null && TsUtil.isValidActivity(activity)) {
                        nativeAd.loadData(adCount);
                    }
                    break;

                // 0 (background) and -1 (check failed) skip loading and only reschedule the check
                // after the refresh interval, so refresh resumes once the app is in the foreground
                // again.
                case 0:
                case -1:
                    // Not the official banner view: keep polling with the refresh interval
                    if (bannerView == null || !(bannerView instanceof UnifiedBannerView)) {
                        try {
                            // Stop refresh
                            handler.removeCallbacks(foregroundChecker);

                            // Check refresh
                            if (refresh > 0) {
                                handler.postDelayed(foregroundChecker, refresh * 1000);
                            }
                        } catch (Exception innerException) {
                            innerException.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    // ad refresh checker
    private Runnable foregroundChecker = new Runnable() {
        @Override
        public void run() {
            // The activity counts as gone when it is null or finishing, or, on API 17 and above,
            // destroyed; isDestroyed only exists from API 17.
            boolean destroyed = activity == null || activity.isFinishing();
            if (!destroyed && Build.VERSION.SDK_INT >= 17) {
                destroyed = activity.isDestroyed();
            }

            // No native ad object means the banner path is active, where refresh is set on the
            // UnifiedBannerView instead, so no check runs.
            if (nativeAd == null || destroyed) {
                return;
            }
            // The process list is queried on a new thread and the result comes back as handler
            // messages, so loading happens on the handler's thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
                        ActivityManager.RunningAppProcessInfo appInfo = null;
                        Iterator<ActivityManager.RunningAppProcessInfo> iter = appList.iterator();
                        while (iter.hasNext()) {
                            ActivityManager.RunningAppProcessInfo info = iter.next();
                            // Finds this app's process by matching process name to package name;
                            // if none matches, the check ends without sending a message, so no
                            // further refresh is scheduled.
                            if (info.processName.equals(activity.getPackageName())) {
                                appInfo = info;
                                break;
                            }
                        }
                        // Own process not found
                        if (appInfo == null) {
                            return;
                        }
                        // Foreground or visible importance sends 1; any other importance sends 0.
                        if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            handler.sendEmptyMessage(1);
                            Log.e("========", "FOREGROUND");
                        } else {
                            handler.sendEmptyMessage(0);
                            Log.e("========", "BACKGROUND");
                        }
                    } catch (Exception e) {
                        // Any exception, such as a null process list, sends -1, which reschedules
                        // the same way as background.
                        handler.sendEmptyMessage(-1);
                        Log.e("========", String.valueOf(e));
                    }
                }
            }).start();
        }
    };

    /**
     * Clamps to 30..120 seconds while keeping 0 as off: 10 becomes 30, 200 becomes 120, 0 stays 0,
     * and a negative value such as -5 becomes 30.
     */
    @Override
    public void setRefresh(final int refresh) {
        // Assign refresh value
        this.refresh = refresh;

        // Set minimum refresh time to 30 seconds
        if (this.refresh < 30 && this.refresh != 0) {
            this.refresh = 30;
        }

        // Set maximum refresh time to 120 seconds
        if (this.refresh > 120) {
            this.refresh = 120;
        }

        // If ad is not empty
        if (bannerView != null) {
            // If official ad view
            if (bannerView instanceof UnifiedBannerView) {
                // Set refresh time
                ((UnifiedBannerView) bannerView).setRefresh(this.refresh);
            } else {
                // Stop the old refresh checker
                handler.removeCallbacks(foregroundChecker);

                // Check refresh
                if (this.refresh > 0) {
                    handler.postDelayed(foregroundChecker, this.refresh * 1000);
                }
            }
        }
    }

    /**
     * @param isShowClose whether to show the close button
     */
    @Override
    public void setShowClose(final boolean isShowClose) {
        // Stored for the next showNativeAd render, which sets the close button's visibility from
        // it.
        this.showClose = isShowClose;

        if (bannerView != null) {
            try {
                if (!(bannerView instanceof UnifiedBannerView)) {
                    ((AdNativeBanner) bannerView).buttonView.setVisibility(isShowClose ? View.VISIBLE : View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NSLog.e("ad", "banner setShowClose:", ex);
            }
        }
    }

    /**
     * Also overwrites autoShow, so a later successful load shows or hides according to the last
     * call. Each call with visible true and reporting on sends an exposure report: type 10 with
     * the native id in native mode, type 0 otherwise.
     */
    @Override
    public void setVisible(boolean visible) {
        // Assign visibility
        this.autoShow = visible;

        // Report exposure
        if (isReport && visible) {
            // Native ad
            if (nativeMode) {
                ReportUtil.reportExposured(activity, 1, 10, getBannerPosId(activity));
            } else {
                // GDT advertising
                ReportUtil.reportExposured(activity, 1, 0, getNativePosId(activity));
            }
        }


        // Assign visibility
        if (bannerContainer != null) {
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An empty color becomes fully transparent #00000000. The value is kept even if parseColor
     * rejects it, and the same parse runs again when the next ad view is built.
     */
    @Override
    public void setBackgroupColor(String color) {
        if (TsUtil.isEmpty(color)) {
            color = "#00000000";
        }

        defaultBgColor = color;
        // Apply to the current ad view
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Public reload entry that clears pending native checks and restarts the fallback cycle. In
     * banner mode it replaces any UnifiedBannerView with a new one; in native mode it reuses
     * nativeAd and does nothing if that was never created.
     */
    @Override
    public void loadAd() {
        if (handler != null) {
            handler.removeCallbacks(foregroundChecker);
        }

        nativeFallback = true;
        // Official banner mode
        if (!nativeMode) {
            // Recycling GDT Ad
            if (bannerView != null && bannerView instanceof UnifiedBannerView) {
                // Stop refresh
                ((UnifiedBannerView) bannerView).setRefresh(0);
                // Destroy ad
                ((UnifiedBannerView) bannerView).destroy();
            }

            // If the container has a view
            if (bannerContainer.getChildCount() > 0) {
                // Clear all views
                bannerContainer.removeAllViews();
            }

            String posId = getNativePosId(activity);
            if (TsUtil.isEmpty(posId)) {
                // With no id configured, a fixed literal is used so a view is still created and
                // requested.
                posId = "11111111";
            }
            // Create new ads
            UnifiedBannerView ibv = new UnifiedBannerView(activity, ADShow.getInstance().getAppId(activity, 0, target, 1), posId, new BannerAdListener());

            // Refresh at the interval set through setRefresh (0 keeps it off)
            ibv.setRefresh(refresh);
            // Assign ad
            bannerView = ibv;

            // Add ad to container
            bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));

            try {
                // Set default background
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {

            }

            // Ad report request
            if (isReport) {
                ReportUtil.reportRequest(activity, 1, 0, posId);
            }

            // Request ad data
            ibv.loadAD();
        } else {
            if (nativeAd != null) {
                if (isReport) {
                    ReportUtil.reportRequest(activity, 1, 10, getBannerPosId(activity));
                }
                nativeAd.loadData(adCount);
            }
        }
    }

    /**
     * Wraps destroyBanner so a failure during teardown is only logged.
     */
    @Override
    public void removeBanner() {
        try {
            destroyBanner();
        } catch (Exception innerException) {
            NSLog.e("ad", "remove banner", innerException);
        }
    }

    /**
     * Stores the size for the next native render and applies it at once only when bannerView is an
     * AdNativeBanner.
     */
    @Override
    public void setTitleFontSize(float size) {
        this.titleFontSize = size;

        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleFontSize(size);
        }
    }

    /**
     * Same pattern as setTitleFontSize, for the subtitle size.
     */
    @Override
    public void setSubtitleFontSize(float size) {
        this.subtitleFontSize = size;

        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleFontSize(size);
        }
    }

    /**
     * Same pattern as setTitleFontSize, for the title color string.
     */
    @Override
    public void setTitleColor(final String color) {
        this.titleColor = color;

        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleColor(color);
        }
    }

    /**
     * Same pattern as setTitleFontSize, for the subtitle color string.
     */
    @Override
    public void setSubtitleColor(final String color) {
        this.subtitleColor = color;

        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleColor(color);
        }
    }

    /**
     * Close button click listener for the native ad
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private NativeUnifiedADData adData;

        private CloseClickListener(ViewGroup container, NativeUnifiedADData adData) {
            // Assign container
            this.container = container;
            // Assign Ad
            this.adData = adData;
        }

        /**
         * Calls onClose first, then tears down; if either step throws, destroyBanner is tried once
         * more so the container is still emptied.
         */
        @Override
        public void onClick(View view) {
            try {
                // Triggered onClose listener
                if (listener != null) {
                    // Called back to user
                    listener.onClose();
                }

                // Recycling advertising
                destroyBanner();
            } catch (Exception clickException) {
                NSLog.e("ad", "adnativecustombanner.closedClick", clickException);

                try {
                    // Recycling advertising
                    destroyBanner();
                } catch (Exception innerException) {
                    innerException.printStackTrace();
                }
            }
        }
    }

    /**
     * Official ad banner listener
     */
    final class BannerAdListener implements UnifiedBannerADListener {
        /**
         * Ends the fallback cycle and reports success for type 0. onSuccess is called only when
         * both listener and bannerView are set, and autoShow then makes the container visible,
         * which also sends the exposure report through setVisible.
         */
        @Override
        public void onADReceive() {
            nativeFallback = false;

            // Ad report receipt
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 0, getNativePosId(activity));
            }
            // Success listener
            if (listener != null && bannerView != null) {
                listener.onSuccess();

                // If banner show
                if (autoShow) {
                    // Show ad
                    setVisible(true);
                }
            }
        }

        /**
         * Forwards the error only while nativeFallback is true and then clears it, so repeated
         * no-ad callbacks in one cycle reach the listener once; the failure report and log happen
         * every time.
         */
        @Override
        public void onNoAD(AdError error) {
            // Triggered onError listener
            if (listener != null && nativeFallback) {
                nativeFallback = false;
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }

            // Ad report failure
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 0, getNativePosId(activity), error.getErrorMsg());
            }
            NSLog.e("ad", "adbanner.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADExposure() {

        }

        /**
         * The SDK's close is passed straight to the listener; the view is not destroyed here.
         */
        @Override
        public void onADClosed() {
            // Triggered onClose listener
            if (listener != null) {
                listener.onClose();
            }
        }

        /**
         * Click report for type 0 with the banner-view id.
         */
        @Override
        public void onADClicked() {
            // Ad report click
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 0, getNativePosId(activity));
            }
        }

        @Override
        public void onADLeftApplication() {

        }

        @Override
        public void onADOpenOverlay() {

        }

        @Override
        public void onADCloseOverlay() {

        }
    }

    // ad normal listener
    private NativeADEventListener nativeListener = new NativeADEventListener() {

        // Stops any pending check and reports the failure, then either retries later or hands the
        // error to the listener.
        @Override
        public void onADError(com.qq.e.comm.util.AdError error) {
            // Stop refresh
            handler.removeCallbacks(foregroundChecker);

            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 10, getBannerPosId(activity), error.getErrorMsg());
            }

            // These errors retry after a delay
            switch (error.getErrorCode()) {
                case 5005:
                case 5004:
                case 5009:
                case 3001:
                case 3003:
                    // Delay in seconds: 5005 waits 1800 s, 5009 waits 60 s, and 5004, 3001 and
                    // 3003 wait 30 s before the foreground check reloads.
                    int time = 30;
                    if (error.getErrorCode() == 5005) {
                        time = 60 * 30;
                    } else if (error.getErrorCode() == 5009) {
                        time = 60;
                    }

                    try {
                        // Restart detection
                        handler.postDelayed(foregroundChecker, time * 1000);
                    } catch (Exception innerException) {
                        innerException.printStackTrace();
                    }
                    break;

                default: // Other errors go to the listener
                    if (listener != null && activity != null) {
                        listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                    break;
            }
        }

        @Override
        public void onADExposed() {

        }

        // Click report for type 10 with the native id.
        @Override
        public void onADClicked() {
            // Ad report click
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 10, getBannerPosId(activity));
            }
        }

        @Override
        public void onADStatusChanged() {

        }
    };
}
