/*
 * Shows an ad SDK's banner in an activity, either as a native ad drawn into an AdNativeBanner or
 * as the SDK's own banner view wrapped in one. Each public constructor sets up a container: an
 * overlay added at the top or bottom of the content view, a view found by resource id, or a given
 * ViewGroup. It then calls initAd, which creates the SDK loader and picks native mode when a
 * native position id is configured and banner mode otherwise. loadAd sends the request, and
 * BannerLoadListener or NativeLoadListener builds the view, reports events and notifies the
 * ADListener. Native ads refresh through refreshHandler and refreshTask, which check on a
 * background thread that the app is in front before reloading; SDK banners rotate through their
 * own slide interval.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TtBannerAd extends ABanner {
    /**
     * SDK loader created in initAd; while it is null, loadAd and refreshTask do nothing.
     */
    private TTAdNative adNative;
    /**
     * Most recently loaded native ad, the first entry of the loaded list, handed to close-button
     * listeners.
     */
    private TTNativeAd nativeAd;
    /**
     * Cached position ids filled lazily by getBannerPosId and getNativePosId; an empty string
     * means the lookup has not yet returned an id, so it is retried on the next call.
     */
    private String bannerPosId;
    private String nativePosId;
    /**
     * Selects the native request path in buildAdSlot, loadAd, setVisible reporting and setRefresh;
     * set by loadNative and cleared by loadBannerDelayed.
     */
    private boolean nativeMode;
    /**
     * Set true by every loadAd and false after a successful load or after a rate-limited error has
     * been forwarded, so those errors reach the listener at most once per request.
     */
    private boolean errorReportable;
    /**
     * Built with no Looper argument, so it runs messages on the thread that constructs this
     * object; messages come from the background check in refreshTask.
     */
    private Handler refreshHandler;
    private Runnable refreshTask;
    /**
     * Shared between DownloadListener, which sets it, and both click listeners, which show a wait
     * toast while it is true.
     */
    private boolean downloading;
    /**
     * Current SDK banner; its slide interval is set to 0 before it is replaced or cleared so the
     * dropped banner stops rotating.
     */
    private TTBannerAd bannerAd;
    private int adCount;

    /**
     * Shared by every public constructor through this(), so the handler and refresh task exist
     * before any container or activity is assigned.
     */
    private TtBannerAd() {
        nativePosId = "";
        bannerPosId = "";
        nativeAd = null;
        adCount = 1;
        nativeMode = false;
        errorReportable = true;
        refreshHandler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                // what is 1 when the app is foreground or visible, 0 when it is in the background,
                // and -1 when the process check threw.
                switch (message.what) {
                    case -1:
                    case 0:
                        // A shown SDK banner rotates by itself, so nothing is rescheduled;
                        // otherwise the check is re-armed, e.g. refresh 30 posts refreshTask again
                        // after 30000 ms.
                        if (bannerView != null && !nativeMode) {
                            return;
                        }else {
                            try {
                                refreshHandler.removeCallbacks(refreshTask);
                                // With refresh at 0 no timer is posted, so the check chain stops
                                // here.
                                if (refresh > 0) {
                                    refreshHandler.postDelayed(refreshTask, refresh * 1000);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    case 1:
                        // If the loader is missing or the activity is no longer valid, the message
                        // is dropped and no timer is posted, which ends the refresh cycle.
                        if (adNative != null && TsUtil.isValidActivity(activity)) {
                            loadAd();
                            return;
                        }
                }
            }
        };
        refreshTask = new Runnable() {
            @Override
            public final void run() {
                boolean activityGone = activity == null || activity.isFinishing();
                // Activity.isDestroyed exists only from API 17, so older devices rely on the null
                // and isFinishing checks alone.
                if (!activityGone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                    activityGone = true;
                }
                if (adNative != null && !activityGone) {
                    (new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                                // Walks the process list until it finds the entry named after the
                                // package; if none matches, the thread returns without a message
                                // and the refresh chain ends.
                                Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();
                                ActivityManager.RunningAppProcessInfo processInfo;
                                do {
                                    if (!iterator.hasNext())
                                        return;

                                    processInfo = iterator.next();
                                } while (!processInfo.processName.equals(activity.getPackageName()));

                                // only refresh while the app is in the foreground or visible
                                if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                    refreshHandler.sendEmptyMessage(0);
                                    return;
                                }
                                refreshHandler.sendEmptyMessage(1);
                            } catch (Exception e) {
                                refreshHandler.sendEmptyMessage(-1);
                            }
                        }
                    })).start();
                }
            }
        };
        downloading = false;
    }

    public TtBannerAd(Activity context, BannerPosition bannerPosition, int bannerOffset,
                    boolean visible, String posId, ADListener adListener) {
        this();
        try {
            // At this point activity and container are still unset, so this call only removes a
            // pending refresh callback from the new handler.
            clearBanner();
        } catch (Exception ex) {
            NSLog.e("ad", "initBannerTT.destory", ex);
        }
        activity = context;
        autoShow = visible;
        listener = adListener;
        target = posId;
        // Height used when the container gives none: 50 dp in pixels, e.g. 150 px at a density of
        // 3.0.
        defaultHeight = DeUtil.dip2px(context, 50F);
        if (activity != null) {
            // Full width and defaultHeight tall; bannerOffset is applied on the chosen edge below.
            android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            if (bannerPosition == BannerPosition.TOP) {
                layoutParams.topMargin = bannerOffset;
                // The offset becomes the margin from that edge.
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                layoutParams.bottomMargin = bannerOffset;
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(context);
            // The container is laid over the activity's existing content; isWindow lets
            // clearBanner detach it from its parent later.
            activity.addContentView(bannerContainer, layoutParams);
            isWindow = true;
        }
        // Can throw the unchecked rethrow from checkPreconditions when the activity is not
        // running.
        initAd();
    }

    public TtBannerAd(Activity context, int resourceId, boolean autoShow, String posId, ADListener adListener)
            throws Exception {
        this();
        try {
            clearBanner();
        } catch (Exception ex) {
            NSLog.e("ad", "initBannerTT.destory", ex);
        }
        activity = context;
        this.autoShow = autoShow;
        listener = adListener;
        target = posId;
        defaultHeight = DeUtil.dip2px(context, 50F);
        if (activity != null) {
            try {
                // A positive height in the container's layout params replaces the 50 dp default;
                // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative and keep the default.
                bannerContainer = (ViewGroup) activity.findViewById(resourceId);
                if (bannerContainer != null) {
                    int heightOrResource = bannerContainer.getLayoutParams().height;
                    if (heightOrResource > 0) {
                        defaultHeight = heightOrResource;
                    }
                }
            } catch (Exception e) {
                // A failed cast or missing layout params end construction with a checked
                // exception; a resource id that finds no view leaves the container null, and
                // checkPreconditions in initAd reports that.
                NSLog.e("ad", "initBannerTT", e);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        initAd();
    }

    public TtBannerAd(Activity context, ViewGroup group, boolean autoShow,
                    String posId, ADListener adListener) {
        this();
        try {
            clearBanner();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        activity = context;
        this.autoShow = autoShow;
        bannerContainer = group;
        listener = adListener;
        target = posId;
        defaultHeight = DeUtil.dip2px(context, 50F);
        // Unlike the resource-id constructor, missing layout params are checked here, so a group
        // without them simply keeps the 50 dp default.
        if (bannerContainer != null && bannerContainer.getLayoutParams() != null) {
            int heightOrResource = bannerContainer.getLayoutParams().height;
            if (heightOrResource > 0) {
                defaultHeight = heightOrResource;
            }
        }
        initAd();
    }

    /**
     * Builds the request: deep links allowed, images sized 600x90, adCount ads; native mode also
     * sets native ad type 1 and uses the native position id instead of the banner one.
     */
    private AdSlot buildAdSlot() {
        String posId;
        AdSlot.Builder builder = (new AdSlot.Builder()).setSupportDeepLink(true).
                setImageAcceptedSize(600, 90).setAdCount(adCount);
        if (nativeMode) {
            posId = getNativePosId(activity);
            builder.setNativeAdType(1);
        } else {
            posId = getBannerPosId(activity);
        }
        builder.setCodeId(posId);
        return builder.build();
    }

    /**
     * Tears down in order: pending refresh, SDK rotation, child views, then the overlay container
     * itself; the container object stays assigned so a later load can reuse it.
     */
    private void clearBanner() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        if (bannerAd != null) {
            bannerAd.setSlideIntervalTime(0);
            bannerAd = null;
        }
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            if (bannerView != null) {
                // Only containers this class added to the content view are detached; containers
                // supplied by the caller stay in their layout.
                if (isWindow) {
                    ViewGroup container = (ViewGroup) bannerContainer.getParent();
                    if (container != null) {
                        container.removeView(bannerContainer);
                    }
                }
                bannerView = null;
            }
        }
    }

    /**
     * On a failed check the listener gets onError first, then the exception is logged and rethrown
     * unchecked, so it escapes initAd, loadBannerDelayed, loadNative and the constructors.
     */
    private void checkPreconditions() {
        try {
            if (!TsUtil.isValidActivity(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception exception = new Exception("Activity is not running");
                NSLog.e("ad", "adbannerTT.precondition", exception);
                throw exception;
            }
            if (bannerContainer == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告位置容器不能为null"));
                }
                Exception exception1 = new Exception("广告位置容器不能为null");
                NSLog.e("ad", "adbannerTT.precondition", exception1);
                throw exception1;
            } else {
                return;
            }
        } catch (Throwable t) {
            // Rethrows the same exception object, whether checked or not.
            throw sneakyThrow(t);
        }
    }

    /**
     * Looks the id up once and caches it; when the id is non-empty it also takes showClose from
     * the slot config returned by getSlot.
     */
    private String getBannerPosId(Context context) {
        if (TextUtils.isEmpty(bannerPosId)) {
            bannerPosId = ADShow.getInstance().getPOSID(context, 0, target, 2);
            if (TextUtils.isEmpty(bannerPosId)) {
                NSLog.e("ad", "广告条ID空", new Exception("2->0-> null"));
            } else {
                AdConfig instance = ADShow.getInstance().getSlot(context, 10, target, 2);
                if (instance != null) {
                    showClose = instance.isShowClose == 1;
                }
            }
        }
        return bannerPosId;
    }

    /**
     * Same caching as getBannerPosId; an empty result is logged only at info level because initAd
     * then falls back to banner mode.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 10, target, 2);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "广告条ID空 2->10-> null");
            } else {
                AdConfig instance = ADShow.getInstance().getSlot(context, 10, target, 2);
                if (instance != null) {
                    showClose = instance.isShowClose == 1;
                }
            }
        }
        return nativePosId;
    }

    /**
     * Depth-first, parent before children, excluding the given view; e.g. A holding B (which holds
     * C) and D yields [B, C, D], and a non-group view yields an empty list.
     */
    private List<View> getChildViews(View view) {
        List<View> list = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int j = 0; j < group.getChildCount(); j++) {
                View child = group.getChildAt(j);
                list.add(child);
                list.addAll(getChildViews(child));
            }
        }
        return list;
    }

    private void initAd() {

        // Throws before anything is read when the activity or container is unusable.
        checkPreconditions();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        // The app id is read from the default shared preferences under key APPID2.
        String tt_app_id = pref.getString("APPID2", "");
        if (TsUtil.isEmpty(tt_app_id) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
        } else {
            // isReport gates every ReportUtil call in this class.
            isReport = ADShow.isRt(activity);

            adNative = TTAdSdk.getAdManager().createAdNative(activity);

            // getNativePosId also fills the native id cache and may set showClose, so banner mode
            // is chosen only when this returns an empty id.
            String nativeId = getNativePosId(activity);
            if (nativeId == null || nativeId.length() <= 0) {
                loadBannerDelayed();
            } else {
                loadNative();
            }
        }
    }

    private void loadBannerDelayed() {
        try {
            // Banner mode must be set before the delayed loadAd runs, since buildAdSlot and loadAd
            // branch on it.
            nativeMode = false;
            checkPreconditions();
            try {
                if (refreshHandler != null) {
                    refreshHandler.removeCallbacks(refreshTask);
                }
                // View.postDelayed runs loadAd on the main thread after 100 ms instead of inside
                // the constructor.
                bannerContainer.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        loadAd();
                    }
                }, 100L);
            } catch (Exception ex) {
                // If posting fails, any shown banner is cleared and a checked exception is thrown
                // through the outer rethrow.
                NSLog.e("ad", "init", ex);
                if (bannerView != null) {
                    clearBanner();
                }
                throw new Exception("初始化失败");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void loadNative() {
        // Native loads start at once, with no delay.
        nativeMode = true;
        checkPreconditions();
        loadAd();
    }

    @Override
    public final void loadAd() {
        // Dropping the pending refresh means the load callbacks alone decide when the next refresh
        // runs.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }

        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }

        // Re-enables one forwarded rate-limited error for this request.
        errorReportable = true;
        // If initAd returned before creating the loader, no request is made and no callback fires.
        if (adNative != null) {
            if (nativeMode) {
                if (isReport) {
                    ReportUtil.reportRequest(activity, 2, 10, getNativePosId(activity));
                }
                // The result arrives in NativeLoadListener or BannerLoadListener, created fresh
                // for each request.
                adNative.loadNativeAd(buildAdSlot(), new NativeLoadListener());
            } else {
                if (isReport) {
                    ReportUtil.reportRequest(activity, 2, 0, getBannerPosId(activity));
                }

                adNative.loadBannerAd(buildAdSlot(), new BannerLoadListener());
            }
        }
    }

    @Override
    public final void removeBanner() {
        try {
            // Errors from clearing are logged rather than passed to the caller.
            clearBanner();
        } catch (Exception ex) {
            NSLog.e("ad", "remove banner", ex);
        }
    }

    @Override
    public final void setBackgroupColor(String bgColor) {
        // An empty color means fully transparent; the value is kept for views built later, and a
        // string Color.parseColor rejects leaves the current background unchanged.
        defaultBgColor = TsUtil.isEmpty(bgColor) ? "#00000000" : bgColor;
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void setRefresh(int refreshInterval) {
        if (refreshInterval != refresh) {
            // Clamps to 30..120 seconds with 0 meaning off: 10 becomes 30, 200 becomes 120, 0
            // stays 0, and a negative value becomes 30.
            refresh = refreshInterval;
            if (refresh < 30 && refresh != 0) {
                refresh = 30;
            }
            if (refresh > 120) {
                refresh = 120;
            }
            if (bannerView != null) {
                // A shown SDK banner bakes its slide interval in at load time, so it is cleared
                // and reloaded; a native view only needs its timer re-armed. Turning refresh off
                // (a hidden banner) only stops the rotation: a reload would show the banner again.
                if (!nativeMode && refresh == 0 && bannerAd != null) {
                    bannerAd.setSlideIntervalTime(0);
                } else if (!nativeMode) {
                    try {
                        // The parent is captured before clearBanner detaches an overlay container,
                        // so the container can be put back for the reloaded banner.
                        ViewGroup parent = bannerContainer != null ? (ViewGroup) bannerContainer.getParent() : null;
                        clearBanner();
                        if (parent != null && bannerContainer.getParent() == null) {
                            parent.addView(bannerContainer);
                        }
                    } catch (Exception exception) {
                    }
                    loadAd();
                } else {
                    // Native refresh just re-arms the timer with the new interval; 0 leaves it
                    // stopped.
                    refreshHandler.removeCallbacks(refreshTask);
                    if (refresh > 0) {
                        refreshHandler.postDelayed(refreshTask, refresh * 1000);
                    }
                }
            }
        }
    }

    @Override
    public final void setShowClose(boolean showClose) {
        // Stored for views built later and applied to the current view at once; each call installs
        // a new close listener or removes it.
        this.showClose = showClose;
        if (bannerView != null) {
            try {
                if (bannerView instanceof AdNativeBanner) {
                    ((AdNativeBanner) bannerView).buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
                    ((AdNativeBanner) bannerView).buttonView.setOnClickListener(showClose ?
                            new CloseClickListener((AdNativeBanner) bannerView, nativeAd) : null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NSLog.e("ad", "banner setShowClose:", ex);
            }
        }
    }

    @Override
    public final void setSubtitleColor(String color) {
        // These style setters store the value for native views built later and apply it to the
        // current view when it is an AdNativeBanner.
        subtitleColor = color;
        if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) bannerView).setSubtitleColor(color);
        }
    }

    @Override
    public final void setSubtitleFontSize(float fontSize) {
        subtitleFontSize = fontSize;
        if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) bannerView).setSubtitleFontSize(fontSize);
        }
    }

    @Override
    public final void setTitleColor(String color) {
        titleColor = color;
        if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) bannerView).setTitleColor(color);
        }
    }

    @Override
    public final void setTitleFontSize(float fontSize) {
        titleFontSize = fontSize;
        if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
            ((AdNativeBanner) bannerView).setTitleFontSize(fontSize);
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        // Also called after every successful load, so an exposure is reported each time the banner
        // is made visible with reporting on.
        autoShow = visible;
        if (isReport && visible) {
            if (nativeMode) {
                ReportUtil.reportExposured(activity, 2, 10, getNativePosId(activity));
            } else {
                ReportUtil.reportExposured(activity, 2, 0, getBannerPosId(activity));
            }
        }
        if (bannerContainer != null) {
            // GONE rather than INVISIBLE, so a hidden container takes no layout space.
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type is never produced and only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Used by both load paths and shares the outer downloading flag, so clicks on either ad type
     * see the same download state.
     */
    final class DownloadListener implements TTAppDownloadListener {
        @Override
        public final void onDownloadActive(long total, long current, String fileName, String appName) {
            // Progress callbacks may repeat; the flag limits the started toast to once until a
            // failure, finish, pause or idle callback resets it.
            if (!downloading) {
                downloading = true;
                TsUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public final void onDownloadFailed(long total, long current, String fileName, String appName) {
            TsUtil.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public final void onDownloadFinished(long total, String fileName, String appName) {
            TsUtil.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public final void onDownloadPaused(long total, long current, String fileName, String appName) {
            TsUtil.showToast(activity, "下载暂停");
            downloading = false;
        }

        @Override
        public final void onIdle() {
            downloading = false;
        }

        @Override
        public final void onInstalled(String fileName, String appName) {
        }
    }

    final class BannerLoadListener implements TTAdNative.BannerAdListener {
        @Override
        public final void onError(int errCode, String message) {
            // Every banner error is logged with its code and message, whether or not it reaches
            // the listener.
            NSLog.e("ad", "adbannerTT.onError", new Exception((new StringBuilder()).append(errCode).append(",").append(message).toString()));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 2, 0, getBannerPosId(activity), message);
            }
            // Code 20001 is forwarded at most once per request; every other code reaches the
            // listener on each call; banner errors never schedule a retry.
            switch (errCode) {
                case 20001:
                    if (listener != null && errorReportable) {
                        errorReportable = false;
                        listener.onError(new ADError(errCode, message));
                    }
                    break;
                default:
                    if (listener != null) {
                        listener.onError(new ADError(errCode, message));
                    }
                    break;
            }
        }

        @Override
        public final void onBannerAdLoad(TTBannerAd loadedAd) {
            // A null ad is dropped with no callback to the listener.
            if (loadedAd == null)
                return;
            if (bannerAd != null) {
                bannerAd.setSlideIntervalTime(0);
            }
            bannerAd = loadedAd;
            View view = loadedAd.getBannerView();
            if (view == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "onNoAD"));
                }
                return;
            }
            // The load succeeded, so later rate-limited errors for this request are not forwarded.
            errorReportable = false;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 2, 0, getBannerPosId(activity));
            }
            // hide the SDK's own dislike icon inside the banner view
            try {
                // Matching compares the ConstantState of the named drawable resource with that of
                // each ImageView's current drawable among all descendants; only the first match is
                // hidden.
                int i = ResoureExchange.getInstance(activity).getDrawableId("tt_dislike_icon");
                Drawable drawable = ContextCompat.getDrawable(activity, i);
                if (drawable != null) {
                    android.graphics.drawable.Drawable.ConstantState dislikeState = drawable.getConstantState();
                    if (dislikeState != null) {
                        Iterator iterator = getChildViews(view).iterator();
                        do {
                            if (!iterator.hasNext())
                                break;
                            View v = (View) iterator.next();
                            if (v instanceof ImageView) {
                                android.graphics.drawable.Drawable childDrawable = ((ImageView) v).getDrawable();
                                if (childDrawable != null) {
                                    Drawable.ConstantState childState = childDrawable.getCurrent().getConstantState();
                                    if (dislikeState.equals(childState)) {
                                        v.setVisibility(View.GONE);
                                        break;
                                    }
                                }
                            }
                        } while (true);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Converts seconds to milliseconds, e.g. refresh 30 rotates every 30000 ms, and 0
            // turns rotation off.
            loadedAd.setSlideIntervalTime(refresh * 1000);
            if (bannerContainer != null)
                bannerContainer.removeAllViews();
            // The close button is taken out and re-added with its original params after the SDK
            // view, so it is drawn above the ad.
            AdNativeBanner bannerLayout = new AdNativeBanner(activity);
            bannerLayout.setHeight(defaultHeight);
            TextView closeButton = bannerLayout.buttonView;
            android.widget.RelativeLayout.LayoutParams closeButtonParams = (android.widget.RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            bannerLayout.removeView(closeButton);
            bannerLayout.addView(view, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bannerLayout.addView(closeButton, closeButtonParams);
            closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
            // The close listener receives nativeAd, which in banner mode is whatever native ad was
            // last loaded, possibly null.
            closeButton.setOnClickListener(showClose ? new CloseClickListener(bannerLayout, nativeAd) : null);
            bannerView = bannerLayout;
            // A container without layout params or sized MATCH_PARENT or WRAP_CONTENT gets a banner
            // of defaultHeight; a fixed-height container is filled completely.
            if (bannerContainer.getLayoutParams() == null || bannerContainer.getLayoutParams().height == -1 || bannerContainer.getLayoutParams().height == -2) {
                bannerContainer.addView(bannerView, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            } else {
                bannerContainer.addView(bannerView, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            try {
                // An unparsable defaultBgColor leaves the default background.
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception ex) {
            }
            // Applies the stored visibility and may report an exposure before the listener hears
            // of success.
            setVisible(autoShow);
            if (listener != null) {
                listener.onSuccess();
            }
            // The download and click listeners are attached after onSuccess has been called.
            loadedAd.setDownloadListener(new DownloadListener());

            loadedAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                @Override
                public final void onAdClicked(View view, int type) {
                    // A click on an ad of interaction type 4 while a download is running shows a
                    // wait toast before the click is reported.
                    if (type == 4 && downloading) {
                        TsUtil.showToast(activity, "正在努力下载，请稍候");
                    }
                    if (isReport) {
                        ReportUtil.reportClick(activity, 2, 0, getBannerPosId(activity));
                    }
                }

                @Override
                public final void onAdShow(View view, int type) {
                }
            });

        }
    }

    /**
     * Closing notifies the listener first and then tears the banner down; if either step throws,
     * clearBanner is tried once more and any further error is printed.
     */
    final class CloseClickListener implements android.view.View.OnClickListener {
        private ViewGroup layout;
        private TTNativeAd nativeAd;

        private CloseClickListener(ViewGroup layout, TTNativeAd ad) {
            this.layout = layout;
            nativeAd = ad;
        }

        @Override
        public final void onClick(View view) {
            try {
                if (listener != null) {
                    listener.onClose();
                }
                clearBanner();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustombannerTT.closedClick", e);
                try {
                    clearBanner();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    final class NativeLoadListener implements TTAdNative.NativeAdListener {
        @Override
        public final void onError(int errCode, String message) {
            // Removing the pending task first keeps at most one queued retry.
            refreshHandler.removeCallbacks(refreshTask);
            if (isReport) {
                ReportUtil.reportRequestError(activity, 2, 10, getNativePosId(activity), message);
            }
            // Codes 20001 and 40020, like non-positive codes below, are forwarded at most once per
            // request and retried after 30 s through refreshTask, which first checks that the app
            // is in front.
            switch (errCode) {
                case 20001:
                case 40020:
                    if (listener != null && errorReportable) {
                        errorReportable = false;
                        listener.onError(new ADError(errCode, message));
                    }
                    try {
                        refreshHandler.postDelayed(refreshTask, 30000L);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                default:
                    if (errCode <= 0) {
                        if (listener != null && errorReportable) {
                            errorReportable = false;
                            listener.onError(new ADError(errCode, message));
                        }
                        try {
                            refreshHandler.postDelayed(refreshTask, 30000L);
                            return;
                        } catch (Exception exception1) {
                            exception1.printStackTrace();
                            return;
                        }
                    }
                    // Other positive codes reach the listener on every call unless the activity is
                    // null, and schedule no retry, so native refresh stops until loadAd is called
                    // again.
                    if (listener != null) {
                        if (activity == null) {
                            return;
                        }
                        listener.onError(new ADError(errCode, message));
                    }
                    return;
            }
        }

        @Override
        public final void onNativeAdLoad(List<TTNativeAd> list) {
            // An empty result is not reported to the listener; it only schedules a retry 30 s
            // later.
            if (list == null || list.size() == 0) {
                try {
                    refreshHandler.removeCallbacks(refreshTask);
                    refreshHandler.postDelayed(refreshTask, 30000L);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            errorReportable = false;
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 2, 10, getNativePosId(activity));
            }
            // Only the first ad is used, matching the requested adCount of 1.
            nativeAd = list.get(0);
            if (bannerContainer != null)
                bannerContainer.removeAllViews();
            TTImage iconImage = nativeAd.getIcon();
            List<String> images = new ArrayList<String>();
            // With a valid icon the layout shows icon, title, description and the stored text
            // styles; otherwise the first valid image from the ad's image list becomes the big
            // image.
            if (iconImage != null && iconImage.isValid()) {
                images.add(iconImage.getImageUrl());
            }
            AdNativeBanner bannerLayout = new AdNativeBanner(activity);
            bannerLayout.setHeight(defaultHeight);
            if (images.size() > 0) {
                bannerLayout.setImages(images);
                bannerLayout.setTitle(nativeAd.getTitle());
                bannerLayout.setText(nativeAd.getDescription());
                bannerLayout.setTitleFontSize(titleFontSize);
                bannerLayout.setSubtitleFontSize(subtitleFontSize);
                bannerLayout.setTitleColor(titleColor);
                bannerLayout.setSubtitleColor(subtitleColor);
            } else if (nativeAd.getImageList() != null && !nativeAd.getImageList().isEmpty()) {
                TTImage bitmap = (TTImage) nativeAd.getImageList().get(0);
                if (bitmap != null && bitmap.isValid()) {
                    bannerLayout.setBigImage(bitmap.getImageUrl());
                }
            }
            bannerLayout.setLogoImage(nativeAd.getAdLogo());
            bannerLayout.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
            bannerLayout.buttonView.setOnClickListener(showClose ?
                    new CloseClickListener(bannerLayout, nativeAd) : null);
            // Only interaction type 4 gets the activity for downloads and a DownloadListener.
            switch (nativeAd.getInteractionType()) {
                case 4:
                    nativeAd.setActivityForDownloadApp(activity);
                    nativeAd.setDownloadListener(new DownloadListener());
                    break;
            }
            bannerView = bannerLayout;
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception ex) {
            }
            try {
                // Then the drawable resource named by defaultBgImage is put in the big image view,
                // stretched with FIT_XY; if any step throws, the error is printed and building
                // continues.
                int i = ResoureExchange.getInstance(activity).getDrawableId(defaultBgImage);
                bannerLayout.bigView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                bannerLayout.setBigImage(i);
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
            // Always defaultHeight tall here, whereas the banner path fills a container of fixed
            // height.
            bannerContainer.addView(bannerLayout, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            List<View> clickViews = new ArrayList<View>();
            clickViews.add(bannerView);
            List<View> creativeViews = new ArrayList<View>();
            creativeViews.add(bannerView);

            // The whole banner is registered as both click and creative view; the SDK handles the
            // click itself and this listener only adds the toast and the report.
            nativeAd.registerViewForInteraction((ViewGroup) bannerView, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
                @Override
                public final void onAdClicked(View view, TTNativeAd ad) {
                    if (ad != null) {
                        if (ad.getInteractionType() == 4 && downloading) {
                            TsUtil.showToast(activity, "正在努力下载，请稍候");
                        }
                        if (isReport) {
                            ReportUtil.reportClick(activity, 2, 10, getNativePosId(activity));
                        }
                    }
                }

                @Override
                public final void onAdCreativeClick(View view, TTNativeAd ad) {
                }

                @Override
                public final void onAdShow(TTNativeAd ad) {
                }
            });

            // Arms the next refresh check after refresh seconds, e.g. 60 gives 60000 ms; with
            // refresh 0 the ad stays until reloaded some other way.
            refreshHandler.removeCallbacks(refreshTask);
            if (refresh > 0) {
                refreshHandler.postDelayed(refreshTask, refresh * 1000);
            }
            // onSuccess is skipped when the activity is null, and the banner is made visible only
            // when autoShow is set, so no exposure is reported otherwise.
            if (listener != null && activity != null)
                listener.onSuccess();
            if (autoShow)
                setVisible(true);
        }
    }
}
