/*
 * Shows one native ad item as a modal interstitial dialog. The constructor stores the activity,
 * flags and listener, then initAd resolves the app and position ids, builds a FadNativeAd loader
 * whose NativeAdListener reports back into this object, and posts loadAd 100 ms later. When an
 * item arrives, onAdLoaded builds the view tree in the inherited container, reports exposure and
 * success, and shows it at once when autoShow is set. show puts the container into a new Dialog on
 * the UI thread, and release (called by close, reload and construction) clears the item, container
 * and dialog.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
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
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.ij.f.d.ad.AdError2;
import com.ij.f.d.ad.AdItem;
import com.ij.f.d.ad.AdListener;
import com.ij.f.d.ad.FadNativeAd;
import com.qq.e.ads.nativ.ADSize;

import java.util.List;

import lombok.SneakyThrows;

public final class InterstitialAd2 extends AInterstitial {
    private FadNativeAd nativeLoader;
    private AdItem nativeAd;
    private Dialog dialog;
    private String posId = "";
    private int mode = 1;
    private boolean ready;

    /**
     * isReport is read from the activity only after it is assigned, and initAd comes last so the
     * loader sees the finished fields. An invalid activity makes initAd throw out of this
     * constructor after the listener's onError.
     */
    public InterstitialAd2(Activity activity, boolean autoShow, String target, ADListener listener) {
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad", "initInterstitialFAD." + "destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(this.activity);
        initAd();
    }

    /**
     * ready is set here and never cleared, so onAdLoaded may always create a container. new
     * Handler() binds to the calling thread's Looper, so the delayed loadAd runs on the thread
     * that built this object.
     */
    private void initAd() {
        release();
        ensureActivityValid();
        ready = true;
        String appId = ADShow.getInstance().getAppId(activity, 12, target, 4);
        String posId = getPosId(activity);
        nativeLoader = new FadNativeAd(activity, appId, posId, new NativeAdListener());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100);
    }


    /**
     * Builds a 30 dp round "╳" label with a translucent black oval, pinned top-right with 2 dp
     * margins, and adds it to the given container.
     */
    private TextView createCloseButton(ViewGroup container) {
        TextView closedView = new TextView(activity);
        closedView.setTextColor(Color.WHITE);
        closedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closedView.setText("╳");
        closedView.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DeUtil.dip2px(activity, 15));
        if (Build.VERSION.SDK_INT >= 16) {
            closedView.setBackground(drawable);
        } else {
            closedView.setBackgroundDrawable(drawable);
        }

        int itemWH = DeUtil.dip2px(activity, 30);
        FrameLayout.LayoutParams closedParam = new FrameLayout.LayoutParams(itemWH, itemWH);
        closedParam.gravity = Gravity.RIGHT | Gravity.TOP;
        closedParam.topMargin = DeUtil.dip2px(activity, 2);
        closedParam.rightMargin = DeUtil.dip2px(activity, 2);
        container.addView(closedView, closedParam);
        return closedView;
    }

    /**
     * Caches the position id in posId. An empty lookup is logged and returned as empty, and
     * because posId stays empty the next call looks it up again.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 12, target, 4);
            if (TextUtils.isEmpty(posId)) {
                NSLog.i("ad", "插屏ID空 4->12-> null");
            }
        }
        return posId;
    }

    /**
     * Synchronized so two loader callbacks cannot build the container at the same time. Every
     * failure, including an invalid activity, ends in the catch at the bottom and is only logged.
     */
    private synchronized void onAdLoaded(List<AdItem> nativeADList) {
        try {
            ensureActivityValid();
            // loadAd has just released the old container, so each result normally builds a fresh
            // FrameLayout here.
            if (container == null && ready) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                container = new FrameLayout(activity);

            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            if (nativeAd != null) {
                nativeAd = null;
            }
            // Only the first item is used. An empty or null list throws into the outer catch, so
            // the listener hears neither success nor error.
            nativeAd = nativeADList.get(0);
            if (container != null) {


                if (nativeAd != null) {
                    AdItem nativeADDataRef = nativeAd;
                    AdNative2Image2Text nativeAdLayout = new AdNative2Image2Text(activity);
                    nativeAdLayout.setTitle(nativeADDataRef.getTitle());
                    nativeAdLayout.setText(nativeADDataRef.getDesc());
                    nativeAdLayout.setBigImage(nativeADDataRef.getImgUrl());

                    // The layout is put in image mode: the media view and action button are hidden
                    // and only title, text and big image remain.
                    nativeAdLayout.mediaView.setVisibility(View.GONE);
                    nativeAdLayout.imageView.setVisibility(View.VISIBLE);

                    nativeAdLayout.buttonView.setVisibility(View.GONE);
                    if (container != null && container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    TextView closedView = new TextView(activity);
                    closedView.setTextColor(Color.WHITE);
                    closedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    closedView.setText("╳");
                    closedView.setGravity(Gravity.CENTER);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.OVAL);
                    drawable.setColor(Color.parseColor("#4D000000"));
                    drawable.setCornerRadius(DeUtil.dip2px(activity, 15));
                    if (Build.VERSION.SDK_INT >= 16) {
                        closedView.setBackground(drawable);
                    } else {
                        closedView.setBackgroundDrawable(drawable);
                    }

                    int itemWH = DeUtil.dip2px(activity, 30);
                    FrameLayout.LayoutParams closedParam = new FrameLayout.LayoutParams(itemWH, itemWH);
                    closedParam.gravity = Gravity.RIGHT | Gravity.TOP;
                    closedParam.topMargin = DeUtil.dip2px(activity, 2);
                    closedParam.rightMargin = DeUtil.dip2px(activity, 2);
                    // The close label goes inside the ad layout, not the container, so it sits on
                    // the ad's own top-right corner.
                    nativeAdLayout.addView(closedView, closedParam);

                    closedView.setOnClickListener(new CloseClickListener(nativeAdLayout, nativeADDataRef));


                    //计算展示宽高用于容器展示
                    ViewGroup.LayoutParams params = createLayoutParams();

                    // The ad layout gets a white background because showDialog makes the dialog
                    // window transparent.
                    container.addView(nativeAdLayout, params);
                    nativeAdLayout.setBackgroundResource(android.R.color.white);
                    // Exposure is reported as soon as the view is built, before any dialog is
                    // shown, including when autoShow is false.
                    nativeADDataRef.onExposured();
                    nativeAdLayout.setOnClickListener(new AdClickListener(nativeADDataRef));
                    if (autoShow) {
                        show();
                    }
                }


                // Success is reported after the optional show(), which only queues the dialog on
                // the UI thread.
                if (listener != null && nativeLoader != null) {
                    listener.onSuccess();
                }
            } else {
                // Reached only when no container exists; the error is reported and all state is
                // released.
                if (listener != null && nativeLoader != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * The width is the shorter screen side in dp, so landscape uses heightPixels. Example:
     * portrait, 1080 px wide at density 3.0 gives 1080 / 3.0 + 0.5 = 360.5, cast to 360, minus 30
     * = 330. An undefined orientation keeps 340, giving 310.
     */
    private ADSize getAdSize() {
        int maxWidth = 340;
        if (activity != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                maxWidth = (int) (outMetrics.heightPixels / outMetrics.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                maxWidth = (int) (outMetrics.widthPixels / outMetrics.density + 0.5f);
            }
        }

        return new ADSize(maxWidth - 30, ADSize.AUTO_HEIGHT);
    }

    /**
     * Uses the same width rule as getAdSize, then turns the width read back from the ADSize into
     * view params. -1 and -2 map to MATCH_PARENT and WRAP_CONTENT, and a positive dp value such as
     * 330 is passed through DeUtil.dip2px. Zero or other negatives keep MATCH_PARENT. Height is
     * always WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        int maxWidth = 340;

        if (activity != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                maxWidth = (int) (outMetrics.heightPixels / outMetrics.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                maxWidth = (int) (outMetrics.widthPixels / outMetrics.density + 0.5f);
            }
        }
        maxWidth -= 30;
        ADSize adSize = new ADSize(maxWidth, ADSize.AUTO_HEIGHT);
        int width = adSize.getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == -1) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == -2) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DeUtil.dip2px(activity, width);
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Needs onAdLoaded to have set container first. Any dialog already showing is dismissed before
     * a new one is made, so only one is visible.
     */
    private void showDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = new Dialog(activity);
        // Neither back nor an outside tap closes the dialog, so the close label is the only way
        // out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // A view can have only one parent, so the container is detached from an earlier dialog
        // before setContentView, which would otherwise throw.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * The loader, posId and ready are kept, so loadAd can run again after this. Container children
     * are removed before the dialog is dismissed.
     */
    private void release() {
        if (nativeAd != null) {
            nativeAd = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @SneakyThrows
    private void ensureActivityValid() {
        if (TsUtil.isValidActivity(activity)) {
            return;
        }
        if (listener != null) {
            listener.onError(new ADError(-1, "Activity is not running"));
        }
        Exception e = new Exception("Activity is not running");
        NSLog.e("ad", "adinterstitialTT." + "precondition", e);
        throw e;
    }

    @Override
    public final void closeAd() {
        try {
            release();
        } catch (Exception e) {
            NSLog.e("ad", "closeAd", e);
        }
    }

    /**
     * The earlier ad's views and dialog are released first, which nulls container and makes the
     * next onAdLoaded build a new one.
     */
    @Override
    public final void loadAd() {
        try {

            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ensureActivityValid();
            if (nativeLoader != null) {
                nativeLoader.load(1);
            }
        } catch (Exception e) {
            NSLog.e("ad", "AInterstitialTT.loadAd", e);
        }

    }

    @Override
    public final void show() {

        showAsPopupWindow();
    }

    /**
     * Nothing happens for an invalid activity. Otherwise the dialog is built on the UI thread,
     * because Dialog must be created and shown there.
     */
    @Override
    public final void showAsPopupWindow() {
        if (TsUtil.isValidActivity(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });

        }

    }

    /**
     * onClick ignores its stored fields and closes the whole interstitial through the outer
     * release.
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private AdItem nativeAd;
        private boolean unused;
        private CloseClickListener(ViewGroup container, AdItem nativeAd) {
            this.container = container;
            this.nativeAd = nativeAd;
        }

        @Override
        public void onClick(View v) {
            // onClose is sent before the views are torn down. A failed release is logged and tried
            // once more.
            if (listener != null) {
                listener.onClose();
            }
            try {
                InterstitialAd2.this.release();
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustomFAD." + "closedClick", e);
                try {
                    InterstitialAd2.this.release();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }


            }
        }
    }

    /**
     * Forwards a tap anywhere on the ad layout to the item's click report.
     */
    final class AdClickListener implements View.OnClickListener {
        private AdItem nativeAd;
        private AdClickListener(AdItem nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public void onClick(View v) {
            if (nativeAd != null) {
                nativeAd.onClicked();
            }
        }
    }

    /**
     * Connects loader callbacks to this object. onNoAd and onAdError both log and pass the
     * loader's code and message on unchanged as an ADError.
     */
    final class NativeAdListener implements AdListener {
        private NativeAdListener() {
        }

        @Override
        public final void onNoAd(AdError2 adError) {
            NSLog.e("ad", "adinterstitialFAD." + "onNoAD", new Exception(adError.errorCode + ";" + adError.errorMsg));
            if (listener != null) {
                listener.onError(new ADError(adError.errorCode, adError.errorMsg));
            }
        }

        @Override
        public final void onAdLoaded(List<AdItem> list) {
            // Delegates to the outer synchronized method, which does all view building and error
            // handling.
            InterstitialAd2.this.onAdLoaded(list);

        }

        @Override
        public final void onAdError(AdError2 adError) {
            NSLog.e("ad", "adinterstitialFAD." + "onADError", new Exception(adError.errorCode + ";" + adError.errorMsg));
            if (listener != null) {
                listener.onError(new ADError(adError.errorCode, adError.errorMsg));
            }
        }
    }
}
