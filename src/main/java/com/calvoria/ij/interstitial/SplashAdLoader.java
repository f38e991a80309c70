/*
 * Shows a launch splash ad inside a caller-supplied container. It first tries a native ad that it
 * renders itself, then falls back to the standard splash ad from the same SDK. The constructor
 * stores the views and settings and checks that the activity is running and the container is set.
 * It then starts a native request when a native position id exists, and otherwise calls showSplash
 * directly. NativeLoadListener and its runnables either fill nativeAdData or call back into
 * showSplash, while SplashListener relays standard-splash events to the caller's ADSplashListener.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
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
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public final class SplashAdLoader
        extends ASplash {

    /**
     * Assigned once showSplash builds the standard ad; SplashListener forwards most events to the
     * caller only while this is non-null.
     */
    private SplashAD splashAd;
    private NativeAD nativeAdLoader;
    /**
     * Package-visible so LoadedAdRunnable can store the chosen native ad; it stays null until a
     * load yields an ad whose pattern type is not 2.
     */
    NativeADDataRef nativeAdData = null;
    /**
     * Passed unchanged to the standard splash ad as its fetch delay.
     */
    private int fetchDelay = 0;
    // cached ad network positional id
    private String splashPosId = "";
    // cached ad network positional id for native rendering
    private String nativePosId = "";

    private SplashAdLoader() {
    }

    public SplashAdLoader(Activity activity, ViewGroup adContainer,
                          View skipContainer, int fetchDelay, boolean isStretch,
                          String target, ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.fetchDelay = fetchDelay;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        // Throws, after notifying the listener, when the activity is not valid or the container is
        // null, so no ad request starts for such input.
        checkPreconditions();
        // The isReport flag gates every report call in this class and in the native callbacks.
        isReport = ADShow.isRt(this.activity);

        // A null or empty native id skips the native attempt and goes straight to showSplash
        // below.
        String posId = this.getNativePosId(this.activity);
        if (posId != null && posId.length() > 0) {
            this.checkPreconditions();
            this.nativeAdLoader = new NativeAD(this.activity,
                    ADShow.getInstance().getAppId(this.activity,
                            9, this.target, 1),
                    posId, new NativeLoadListener(this));
            if (this.nativeAdLoader != null) {
                if (this.isReport) {
                    ReportUtil.reportRequest(this.activity, 1,
                            9, this.getNativePosId(this.activity));
                }
                // Returning here hands control to NativeLoadListener, whose callbacks call
                // showSplash on error, no-fill or an unusable result.
                this.nativeAdLoader.loadAD(3);
                return;
            }
        }
        this.showSplash();
    }

    private String getSplashPosId(Context context) {
        // An empty cache counts as missing, so the lookup is retried on each call until it returns
        // a non-empty id.
        if (TextUtils.isEmpty(this.splashPosId)) {
            this.splashPosId = ADShow.getInstance().getPOSID(context,
                    2, this.target, 1);
            if (TextUtils.isEmpty(this.splashPosId)) {
                // A missing splash id is logged with an exception trace but not thrown; showSplash
                // turns it into an onError.
                NSLog.e("ad", "开屏ID空",
                        new Exception("1->2-> null"));
            }
        }
        return this.splashPosId;
    }

    private void requestNativeSplash() {
        // Re-reads the reporting flag before the request, then follows the same native path as the
        // constructor.
        this.isReport = ADShow.isRt(this.activity);
        String posId = this.getNativePosId(this.activity);
        if (posId != null && posId.length() > 0) {
            this.checkPreconditions();
            this.nativeAdLoader = new NativeAD(this.activity,
                    ADShow.getInstance().getAppId(this.activity,
                            9, this.target, 1),
                    posId, new NativeLoadListener(this));
            if (this.nativeAdLoader == null) {
                this.showSplash();
            } else {
                if (this.isReport) {
                    ReportUtil.reportRequest(this.activity, 1,
                            9, this.getNativePosId(this.activity));
                }
                this.nativeAdLoader.loadAD(3);
            }
        } else {
            // Without a native id the standard splash is shown directly.
            this.showSplash();
        }
    }

    private void loadNativeAd(String posId) {
        // Starts a native request for the given id; the report call still uses the cached native
        // id rather than posId.
        this.checkPreconditions();
        this.nativeAdLoader = new NativeAD(this.activity,
                ADShow.getInstance().getAppId(this.activity,
                        9, this.target, 1),
                posId, new NativeLoadListener(this));
        if (this.nativeAdLoader == null) {
            this.showSplash();
        } else {
            if (this.isReport) {
                ReportUtil.reportRequest(this.activity, 1,
                        9, this.getNativePosId(this.activity));
            }
            this.nativeAdLoader.loadAD(3);
        }
    }

    final String getNativePosId(Context context) {
        // Cached the same way as the splash id, but an empty result is only logged at info level,
        // because the constructor treats it as the route to the standard splash.
        if (TextUtils.isEmpty(this.nativePosId)) {
            this.nativePosId = ADShow.getInstance().getPOSID(context,
                    9, this.target, 1);
            if (TextUtils.isEmpty(this.nativePosId)) {
                NSLog.i("ad", "开屏原生ID空 1->9-> null");
            }
        }
        return this.nativePosId;
    }

    final void showSplash() {
        if (this.adContainer != null && this.activity != null) {
            // The clearing is posted to the UI thread because showSplash can be reached from the
            // constructor or from a callback.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    SplashAdLoader.this.adContainer.removeAllViews();
                }
            });
        }
        String posId = this.getSplashPosId(this.activity);
        // The error path needs a listener; when the listener is null, the else branch runs even
        // for an empty id.
        if (TsUtil.isEmpty(posId) && this.listener != null) {
            this.listener.onError(new ADError(-1, "开屏ID空"));
        } else {
            // The standard ad is given the container, the skip view, the app id, the splash id and
            // the fetch delay, and SplashListener receives its events.
            this.splashAd = new SplashAD(this.activity, this.adContainer,
                    this.skipContainer, ADShow.getInstance().getAppId(this.activity,
                    2, this.target, 1),
                    posId, new SplashListener(), fetchDelay);
        }
    }

    private void checkPreconditions() {
        // The activity is checked before the container, and onError is called before throwing so
        // the caller learns the reason even if the exception is caught.
        try {
            if (!TsUtil.isValidActivity(this.activity)) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1,
                            "Activity is not running"));
                }
                Exception exception = new Exception("Activity is not running");
                NSLog.e("ad", "adsplash.precondition", exception);
                throw exception;
            } else if (this.adContainer == null) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "广告容器不能为null"));
                }
                Exception exception = new Exception("广告容器不能为null");
                NSLog.e("ad", "adsplash.precondition", exception);
                throw exception;
            }
        } catch (Throwable throwable) {
            // Rethrows the checked Exception unchanged without a throws clause on this method or
            // the constructor.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type parameter is erased, so the original throwable is thrown as-is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }


    /**
     * Relays standard-splash events to the caller. Clicks, dismissal, success and ticks are
     * forwarded only once splashAd is assigned, while onNoAD forwards whenever a listener exists.
     */
    final class SplashListener
            implements SplashADListener {
        SplashListener() {
        }

        @Override
        public final void onADClicked() {
            if (SplashAdLoader.this.listener != null && SplashAdLoader.this.splashAd != null) {
                SplashAdLoader.this.listener.onClicked();
            }
            if (SplashAdLoader.this.isReport) {
                ReportUtil.reportClick(SplashAdLoader.this.activity, 1,
                        2, SplashAdLoader.this.getSplashPosId(SplashAdLoader.this.activity));
            }
        }

        @Override
        public final void onADDismissed() {
            if (SplashAdLoader.this.listener != null && SplashAdLoader.this.splashAd != null) {
                SplashAdLoader.this.listener.onDismissed();
            }
        }

        @Override
        public final void onADExposure() {
            if (SplashAdLoader.this.isReport) {
                ReportUtil.reportExposured(SplashAdLoader.this.activity, 1,
                        2, SplashAdLoader.this.getSplashPosId(SplashAdLoader.this.activity));
            }
        }

        @Override
        public final void onADPresent() {
            if (SplashAdLoader.this.isReport) {
                ReportUtil.reportRequestSucc(SplashAdLoader.this.activity, 1,
                        2, SplashAdLoader.this.getSplashPosId(SplashAdLoader.this.activity));
            }
            // Success reaches the caller only after the request-success report.
            if (SplashAdLoader.this.listener != null && SplashAdLoader.this.splashAd != null) {
                SplashAdLoader.this.listener.onSuccess();
            }
            // The skip view becomes visible only once an ad is actually present.
            if (SplashAdLoader.this.skipContainer != null) {
                SplashAdLoader.this.skipContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onADTick(long l) {
            if (SplashAdLoader.this.listener != null && SplashAdLoader.this.splashAd != null) {
                SplashAdLoader.this.listener.onTick(l);
            }
        }

        @Override
        public final void onNoAD(AdError adError) {
            if (SplashAdLoader.this.listener != null) {
                // Converts the SDK error code and message into the caller's ADError, so a failed
                // standard splash ends the flow with onError.
                SplashAdLoader.this.listener.onError(new ADError(
                        adError.getErrorCode(),
                        adError.getErrorMsg()));
            }
            // Logs the code and message joined by a comma, for example "5004,message".
            NSLog.e("ad", "adsplash.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (SplashAdLoader.this.isReport) {
                ReportUtil.reportRequestError(SplashAdLoader.this.activity, 1,
                        2, SplashAdLoader.this.getSplashPosId(SplashAdLoader.this.activity), adError.getErrorMsg());
            }
        }
    }

    /**
     * Attached to the native splash view. It forwards a click to the ad data it was built with,
     * skipping that step when the data is null, and reports the click under the native id.
     */
    final class SplashClickListener
            implements View.OnClickListener {
        private NativeADDataRef adData;

        SplashClickListener(NativeADDataRef nativeADDataRef) {
            this.adData = nativeADDataRef;
        }

        @Override
        public final void onClick(View view) {
            if (this.adData != null) {
                this.adData.onClicked(view);
            }
            if (SplashAdLoader.this.isReport) {
                ReportUtil.reportClick(SplashAdLoader.this.activity, 1,
                        9, SplashAdLoader.this.getNativePosId(SplashAdLoader.this.activity));
            }
        }
    }

}
