/*
 * Shows a splash ad through FadSplash inside a container supplied by the caller. The constructor
 * stores its inputs, falls back to 3000 ms when countDown is 0, checks preconditions and starts
 * loading at once. startSplash clears the container on the UI thread and resolves the ad id.
 * Unless the id is empty and there is a listener to tell, it builds and loads a FadSplash with
 * SplashCallback. SplashCallback moves the loader's view into the container on onAdReady and
 * forwards show, click, dismiss, close and no-ad events to the ADSplashListener.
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
import com.calvoria.ij.h.util.TsUtil;
import com.ij.f.d.ad.AdError2;
import com.ij.f.d.ad.FadSplash;
import com.ij.fad.sdk.ad.SplashListener;

/**
 * 开屏广告
 */

public final class TtSplashAd extends ASplash {
    private FadSplash splashLoader;                     // 开屏广告对象
    /**
     * Used only as the fallback, where 3 seconds becomes 3000 ms when countDown is 0.
     */
    private int countDownSeconds = 3;   // 开屏广告倒计时，单位：秒
    private int timeoutMillis = 0;      // 倒计时数据，单位：毫秒
    private boolean isLoading;          // 判断是否在加载
    /**
     * Cached by getPosId after the first non-empty lookup.
     */
    private String posId = "";          // 开屏广告Id

    private TtSplashAd() {
    }

    /**
     * 构造函数
     *
     * @param activity    Activity
     * @param container      广告的容器
     * @param skipContainer  跳过视图容器
     * @param countDown 广告等待展示的时间
     * @param isStretch 是否全屏显示, 值为true,图片会被拉伸为容器大小,为false,图片为原始尺寸显示在容器中。默认为false。
     * @param parent     父事件
     * @param listener       开屏广告的回调接口
     */
    public TtSplashAd(Activity activity,
                      ViewGroup container,
                      View skipContainer,
                      int countDown,
                      boolean isStretch,
                      String parent,
                      ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = container;
        this.skipContainer = skipContainer;
        // 这里的超时时间可以不设置
        this.timeoutMillis = countDown;
        this.target = parent;
        this.listener = listener;
        this.isStretch = isStretch;

        // For example, a countDown of 0 gives 3 * 1000 = 3000 ms; any other value, including a
        // negative one, is kept as given.
        if (this.timeoutMillis == 0) {
            this.timeoutMillis = countDownSeconds * 1000;
        }

        /** 检查请求的预处理条件 */
        checkPreconditions();

        // 发起请求
        startSplash();

    }

    /**
     * 获取广告Id
     * @param context 上下文
     * @return String
     */
    private String getPosId(Context context) {
        // Lazy lookup: a non-empty result is kept, while an empty one is logged and looked up
        // again on the next call.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance()
                    .getPOSID(context, 2, target, 4);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad",
                        "开屏ID空",
                        new Exception("4->2-> null"));
            }
        }
        return posId;
    }


    /**
     * 发起广告请求
     */
    private void startSplash() {
        // 清空广告容器
        if (adContainer != null && activity != null) {
            // runOnUiThread runs the clear at once when already on the UI thread and posts it
            // otherwise; the load below does not wait for it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }

        isLoading = false;

        String posId = getPosId(activity);

        // With an empty id and a listener, the error is reported and no loader is created. The app
        // id lookup uses the same arguments as getPosId.
        if (TsUtil.isEmpty(posId) && listener != null) {
            listener.onError(new ADError(-1, "广告条ID空"));
        }
        else {
            // Each call replaces splashLoader, and onAdReady reads whichever loader is current.
            splashLoader = new FadSplash(activity, skipContainer,
                    ADShow.getInstance().getAppId(activity, 2, target, 4), posId, new SplashCallback());
            splashLoader.load();
        }
    }

    /**
     * 再次发起广告请求
     */
    private void restartSplash() {
        // 清空广告容器
        if (adContainer != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }

        isLoading = false;

        String posId = getPosId(activity);

        if (TsUtil.isEmpty(posId) && listener != null) {
            listener.onError(new ADError(-1, "广告条ID空"));
        }
        else {
            splashLoader = new FadSplash(activity, skipContainer,
                    ADShow.getInstance().getAppId(activity, 2, target, 4), posId, new SplashCallback());
            splashLoader.load();
        }
    }

    /**
     * 检查开屏广告的条件
     */
    private void checkPreconditions() {
        // A failed check notifies the listener, is logged and is then rethrown unchecked, so the
        // constructor ends before startSplash runs.
        try {
            if (!TsUtil.isValidActivity(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                NSLog.e("ad", "adsplashTT.precondition", e);
                throw e;
            }

            // A null container is rejected here because startSplash clears it and onAdReady adds
            // to it.
            if (adContainer == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告容器不能为null"));
                }
                Exception e = new Exception("广告容器不能为null");
                NSLog.e("ad", "adsplashTT.precondition", e);
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * 不声明地抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class SplashCallback implements SplashListener {
        @Override
        public final void onAdShow() {
            // onSuccess fires when the ad is shown, not when it is loaded.
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public final void onAdReady() {
            ViewGroup container;
            // The loader's own view replaces everything in adContainer and becomes its only child.
            container = splashLoader.getSplashContainer();
            adContainer.removeAllViews();
            adContainer.addView(container);
        }

        @Override
        public final void onAdClicked() {
            if (listener != null) {
                listener.onClicked();
            }
        }

        @Override
        public final void onAdDismissed() {
            if (listener != null) {
                listener.onDismissed();
            }
        }

        @Override
        public final void onNoAd(AdError2 error) {
            if (listener != null) {
                // The SDK's code and message are passed through to ADError unchanged.
                listener.onError(new ADError(error.code, error.message));
            }

            NSLog.e("ad", "adsplashTT.onNoAD", new Exception(error.code + "," + error.message));

        }

        @Override
        public final void onAdClosed() {
            // Mapped to onDismissed, the same as onAdDismissed; the listener gets no separate
            // close event.
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }
}
