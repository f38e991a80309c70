/*
 * Shows a launch-screen ad by first trying a self-rendered native ad and falling back to a
 * standard splash ad when that fails. The constructor validates the activity and container, then
 * requests native ads. UnifiedAdListener picks a usable ad and posts renderNativeAd to the main
 * thread, or posts loadSplashAd when nothing usable arrives. Native event errors also lead to the
 * splash path, whose SplashEventListener forwards display, tick, click and dismiss events to the
 * ADSplashListener. Both paths share the inherited activity, container, listener and report flag,
 * and they send reports through ReportUtil only while isReport is set.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public final class NativeSplashAd extends ASplash {

    /**
     * Set only in loadSplashAd; the splash callbacks forward to the listener only once it is
     * non-null.
     */
    private SplashAD splashAd;
    /**
     * Chosen native ad; package-private so UnifiedAdListener can assign it through its owner, and
     * renderNativeAd expects it to be non-null.
     */
    NativeUnifiedADData nativeAd = null;
    /**
     * Passed unchanged to the SplashAD constructor.
     */
    private int fetchDelay = 0;
    /**
     * The id caches start empty so that the first getter call looks them up; an empty lookup
     * result leaves them empty, and the lookup is retried on the next call.
     */
    private String splashPosId = "";
    private String nativePosId = "";

    private NativeUnifiedAD nativeUnifiedAd;
    /**
     * Attached to the bound native ad in renderNativeAd; its reports use the native id and the
     * arguments 1, 9, like the native request reports.
     */
    NativeADEventListener nativeEventListener = new NativeADEventListener() {
        @Override
        public void onADExposed() {
            if (isReport) {
                ReportUtil.reportExposured(activity, 1, 9, getNativePosId(activity));
            }
        }

        @Override
        public void onADClicked() {
            if (listener != null) {
                listener.onClicked();
            }
            if (isReport) {
                ReportUtil.reportClick(activity, 1, 9, getNativePosId(activity));
            }
        }

        @Override
        public void onADError(AdError error) {
            NSLog.i("ad", "没有原生自渲染，取splash");
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 9, getNativePosId(activity), error.getErrorMsg());
            }
            // Falls back to the splash ad on the main thread; any exception from that fallback is
            // printed rather than propagated into the looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadSplashAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged() {
        }
    };

    private NativeSplashAd() {
    }

    /**
     * Fields must be assigned before checkPreconditions, which reads activity, adContainer and
     * listener; on failure it calls listener.onError and then throws, so construction aborts. An
     * empty native id skips the native request and goes straight to the splash ad.
     */
    public NativeSplashAd(Activity activity, ViewGroup adContainer,
                          View skipContainer, int fetchDelay, boolean isStretch, String placementId, ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.fetchDelay = fetchDelay;
        this.target = placementId;
        this.listener = listener;
        this.isStretch = isStretch;
        checkPreconditions();
        isReport = ADShow.isRt(activity);
        String posId = getNativePosId(activity);
        if (posId != null && posId.length() > 0) {
            checkPreconditions();
            nativeUnifiedAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), posId,
                    new UnifiedAdListener(this));
            if (nativeUnifiedAd != null) {
                if (isReport)
                    ReportUtil.reportRequest(activity, 1, 9, getNativePosId(activity));
                // The results arrive in UnifiedAdListener, which chooses between rendering the
                // native ad and the splash fallback.
                nativeUnifiedAd.loadData(3);
            } else {
                loadSplashAd();
            }
        } else {
            loadSplashAd();
        }
    }

    /**
     * Lazily resolves the splash id from ADShow with the arguments 2, target, 1 and caches it; an
     * empty result is logged with an exception so the log carries a stack trace.
     */
    private String getSplashPosId(Context context) {
        if (TextUtils.isEmpty(splashPosId)) {
            splashPosId = ADShow.getInstance().getPOSID(context, 2, target, 1);
            if (TextUtils.isEmpty(splashPosId)) {
                NSLog.e("ad", "开屏ID空", new Exception("1->2-> null"));
            }
        }
        return splashPosId;
    }

    /**
     * Repeats the constructor's native request sequence without assigning fields, so it relies on
     * activity, adContainer and target already being set.
     */
    private void loadNativeAd() {
        isReport = ADShow.isRt(activity);
        String posId = getNativePosId(activity);
        if (posId != null && posId.length() > 0) {
            checkPreconditions();
            nativeUnifiedAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), posId,
                    new UnifiedAdListener(this));
            if (nativeUnifiedAd == null) {
                loadSplashAd();
            } else {
                if (isReport)
                    ReportUtil.reportRequest(activity, 1, 9, getNativePosId(activity));
                nativeUnifiedAd.loadData(3);
            }
        } else {
            loadSplashAd();
        }

    }

    /**
     * Requests native ads under the given id, while the request report still uses the cached id
     * from getNativePosId.
     */
    private void loadNativeAdWithPosId(String pid) {
        checkPreconditions();
        nativeUnifiedAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), pid,
                new UnifiedAdListener(this));
        if (nativeUnifiedAd == null) {
            loadSplashAd();
        } else {
            if (isReport)
                ReportUtil.reportRequest(activity, 1, 9, getNativePosId(activity));
            nativeUnifiedAd.loadData(3);
        }
    }

    /**
     * Same lazy caching as getSplashPosId but with the argument 9; an empty result is only logged
     * at info level, because the callers then fall back to the splash ad.
     */
    final String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 9, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                NSLog.i("ad", "开屏原生ID空 1->9-> null");
            }
        }
        return nativePosId;
    }

    /**
     * Clears any native view from the container before the splash ad is created into it;
     * runOnUiThread runs the clear immediately when already on the UI thread, as in the posted
     * fallbacks.
     */
    final void loadSplashAd() {
        if (adContainer != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }
        String pid = getSplashPosId(activity);
        // With an empty id and a listener present, the error goes to the listener instead of a
        // splash ad being created.
        if (TsUtil.isEmpty(pid) && listener != null) {
            listener.onError(new ADError(-1, "开屏ID空"));
        } else {
            splashAd = new SplashAD(activity, adContainer, skipContainer, ADShow.getInstance().getAppId(activity, 2, target, 1),
                    pid,
                    new SplashEventListener(), fetchDelay);
        }
    }

    /**
     * Forwards splash events to the ADSplashListener and reports them with the splash id and the
     * arguments 1, 2; forwarding also requires that splashAd has been set.
     */
    final class SplashEventListener implements SplashADListener {

        @Override
        public void onADDismissed() {
            if (null != listener && splashAd != null) {
                listener.onDismissed();
            }

        }

        @Override
        public void onNoAD(AdError error) {

            if (null != listener) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));

            }
            // Logged whether or not a listener exists; no further fallback follows, because the
            // splash ad is the last option.
            NSLog.e("ad", "adsplash.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (isReport) {
                ReportUtil.reportRequestError(activity, 1, 2, getSplashPosId(activity), error.getErrorMsg());
            }

        }

        @Override
        public void onADPresent() {
            if (isReport) {
                ReportUtil.reportRequestSucc(activity, 1, 2, getSplashPosId(activity));
            }
            if (null != listener && splashAd != null) {
                listener.onSuccess();
            }
            // The skip view is made visible only once the ad is actually present.
            if (null != skipContainer)
                skipContainer.setVisibility(View.VISIBLE);

        }

        @Override
        public void onADClicked() {
            if (null != listener && splashAd != null) {
                listener.onClicked();
            }
            if (isReport)
                ReportUtil.reportClick(activity, 1, 2, getSplashPosId(activity));

        }

        @Override
        public void onADTick(long millisUntilFinished) {
            if (null != listener && splashAd != null) {
                listener.onTick(millisUntilFinished);
            }

        }

        @Override
        public void onADExposure() {
            if (isReport)
                ReportUtil.reportExposured(activity, 1, 2, getSplashPosId(activity));
        }
    }

    /**
     * Touches views, so it must run on the main thread, which is why UnifiedAdListener posts it;
     * it expects nativeAd to be set. The ad view is wrapped in a NativeAdContainer that fills
     * adContainer, because bindAdToView takes that container type.
     */
    private void renderNativeAd() {
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        NativeAdContainer container = new NativeAdContainer(activity);
        final AdNativeSplash view = new AdNativeSplash(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        adContainer.addView(container, lp);
        view.setImageScaleType(isStretch);
        view.setSkipView(skipContainer);
        view.setListener(listener);

        // Prefers the single image URL; otherwise it uses the first entry of the image list, and
        // when neither is present no image is set.
        if (!TsUtil.isEmpty(nativeAd.getImgUrl())) {
            view.setImage(nativeAd.getImgUrl());
        } else {
            if (nativeAd.getImgList() != null && nativeAd.getImgList().size() > 0) {
                view.setImage(nativeAd.getImgList().get(0));
            }
        }

        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(view);

        // The ad view fills the container, so the whole ad area is covered by the one clickable
        // view.
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        nativeAd.bindAdToView(activity, container, null, clickableViews);
        // Installed after binding, so exposure, click and error events reach nativeEventListener;
        // an error there switches to the splash ad.
        nativeAd.setNativeAdEventListener(nativeEventListener);
        // Success is signalled once the native view is in place, matching onADPresent on the
        // splash path.
        if (listener != null && activity != null) {
            listener.onSuccess();
        }

    }

    /**
     * Each check notifies the listener first and then throws, so the caller stops; the activity
     * check runs before the container check, so at most one error is reported per call.
     */
    private void checkPreconditions() {
        // Activity校验
        if (!TsUtil.isValidActivity(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception exception = new Exception("Activity is not running");
            NSLog.e("ad", "adsplash.precondition", exception);
            throw sneakyThrow(exception);
        }

        // 广告容器校验
        if (adContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告容器不能为null"));
            }
            Exception exception = new Exception("广告容器不能为null");
            NSLog.e("ad", "adsplash.precondition", exception);
            throw sneakyThrow(exception);
        }
    }

    /**
     * Throws any Throwable without declaring it: T is inferred as RuntimeException at the call
     * site and the cast is erased, so the original checked Exception propagates unchanged. The
     * RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler treats
     * the branch as ending, although the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds its owner explicitly and reaches all outer state through that reference.
     */
    final class UnifiedAdListener implements NativeADUnifiedListener {
        final NativeSplashAd owner;

        UnifiedAdListener(NativeSplashAd owner) {
            this.owner = owner;
        }

        @Override
        public void onADLoaded(List<NativeUnifiedADData> list) {
            // A null or empty list falls back to the splash ad on the main thread.
            if (list == null || list.size() == 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            owner.loadSplashAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            }
            // take the first ad whose pattern type is not 2
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAdPatternType() != 2) {
                    owner.nativeAd = list.get(i);
                    break;
                }
            }
            // For example, a list in which every entry has pattern type 2 leaves nativeAd null and
            // also falls back to the splash ad.
            if (owner.nativeAd == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            owner.loadSplashAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            }
            if (owner.isReport) {
                ReportUtil.reportRequestSucc(owner.activity, 1, 9, owner.getNativePosId(owner.activity));
            }
            // Rendering changes views, so it is posted to the main looper instead of running on
            // the callback thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    owner.renderNativeAd();
                }
            });
        }

        @Override
        public void onNoAD(AdError adError) {
            NSLog.i("ad", "没有原生自渲染，取splash");
            if (owner.isReport) {
                ReportUtil.reportRequestError(owner.activity, 1, 9, owner.getNativePosId(owner.activity), adError.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        owner.loadSplashAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
