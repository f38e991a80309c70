/*
 * Loads a native media ad through the SDK's NativeMediaAD, renders it with a custom paster view
 * inside a container, and reports results to an ADNativeMediaPasterListener. Each constructor
 * stores its settings and calls initAd. initAd validates the activity and container, resolves the
 * IDs, and posts loadAd 100 ms later. The SDK answers through MediaAdListener, whose onADLoaded
 * feeds addAd. addAd picks an ad, builds a layout for its kind, and either preloads the video or
 * reports success. When autoShow is set, exposure and media binding happen right away; otherwise
 * they happen on setVisible(true). destroy releases the ad data and empties the container.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMediaPaster;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative2I2T;
import com.calvoria.ij.h.view.AdNative3I;
import com.calvoria.ij.h.view.AdNativePasterView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

import lombok.SneakyThrows;

/**
 * @Description: 腾讯原生贴片视频广告
 */
public final class NativeMediaPaster extends ANativeMediaPaster {

    /**
     * This is the paster view currently placed in the container. addAd sets it and destroy clears
     * it, and the lifecycle methods skip their work while it is null.
     */
    private AdNativePasterView nativeView;
    private NativeMediaAD nativeMediaAd;
    /**
     * This is the ad chosen in addAd. releaseAdData destroys it and sets it to null, so it is
     * non-null only while an ad is loaded.
     */
    private NativeMediaADData adData;

    /**
     * Cached position ID. An empty string means it has not been resolved yet.
     */
    private String posId = "";

    private NativeMediaPaster() {
    }

    /**
     * 弹窗形式（贴片视频广告），居中显示
     *
     * @param activity                  activity
     * @param topMargin                 展示顶部偏离屏幕的高度，dp
     * @param leftMargin                展示左边偏离屏幕的宽度，dp
     * @param autoShow                  true：广告加载完成后是否自动展示
     * @param useDefaultController      true：是否显示默认控制条
     * @param delayShowClosed           延时显示关闭按钮（秒），-1使用默认值
     * @param listener                  广告监听
     */
    @Deprecated
    public NativeMediaPaster(Activity activity,
                             int leftMargin,
                             int topMargin,
                             boolean autoShow,
                             boolean useDefaultController,
                             int delayShowClosed,
                             ADNativeMediaPasterListener listener) {
        // destroy runs before the new settings are stored, and any exception it throws is printed
        // and ignored.
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.delayShowClosed = delayShowClosed;
        this.activity = activity;
        this.autoShow = autoShow;
        this.useDefaultController = useDefaultController;
        this.listener = listener;
        FrameLayout.LayoutParams params;
        // With a null activity this branch is skipped and container keeps its value.
        // checkPrecondition in initAd then reports the null activity to the listener and throws.
        if (this.activity != null) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margins are given in dp and converted to pixels for this activity before they
            // are set on the layout params.
            params.topMargin = DeUtil.dip2px(this.activity, topMargin);
            params.leftMargin = DeUtil.dip2px(this.activity, leftMargin);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(this.activity);
            this.activity.addContentView(container, params);
            // isWindow records that this object added the container to the content view itself.
            // destroy uses it to also detach the container.
            this.isWindow = true;
        }
        initAd(container);
    }

    /**
     * 贴片形式（贴片视频广告），自适应宽高
     *
     * @param activity                  activity
     * @param container                 广告位置容器
     * @param autoShow                  true：广告加载完成后是否自动展示
     * @param useDefaultController      true：是否显示默认控制条
     * @param delayShowClosed           延时显示关闭按钮（秒），-1使用默认值
     * @param listener                  广告监听
     */
    public NativeMediaPaster(Activity activity,
                             ViewGroup container,
                             boolean autoShow,
                             boolean useDefaultController,
                             int delayShowClosed,
                             ADNativeMediaPasterListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.delayShowClosed = delayShowClosed;
        this.activity = activity;
        this.autoShow = autoShow;
        this.useDefaultController = useDefaultController;
        // The caller's container is used in place and isWindow is not set here.
        this.container = container;
        this.listener = listener;
        initAd(container);
    }

    @Override
    public final void loadAd() {
        // This does nothing until initAd has created nativeMediaAd. hasBindView is reset so that a
        // newly loaded video gets bound again, and loadCount is passed to the SDK's loadAD.
        if (nativeMediaAd != null) {
            hasBindView = false;
            nativeMediaAd.loadAD(loadCount);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // The paster view's media layout and the SDK data both receive the new orientation. Either
        // one may still be null before an ad arrives.
        if (nativeView != null) {
            nativeView.setMediaViewLayoutParams(newConfig.orientation);
        }
        if (adData != null) {
            adData.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public final void onResume() {
        // Playback is resumed and stopped through the paster view, so these calls do nothing
        // before an ad view exists.
        if (nativeView != null) {
            nativeView.playResume();
        }
    }

    @Override
    public final void onStop() {
        if (nativeView != null) {
            nativeView.playStop();
        }
    }

    @Override
    public final void destroy() {
        // The ad data is released before the views are removed. The container reference is kept.
        // In window mode the container is also removed from its parent.
        releaseAdData();
        try {
            if (container != null) {
                container.removeAllViews();
                if (this.isWindow) {
                    ViewGroup group = (ViewGroup) container.getParent();
                    if (group != null) {
                        group.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        }
        nativeView = null;
    }

    @Override
    public final void setVisible(boolean visible) {
        // Showing exposes the current ad and, for a video that is not yet bound, binds its media
        // view. Hiding does more than set GONE: it destroys the ad. A later setVisible(true) then
        // has nothing to expose until loadAd runs again.
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                exposeAd();
                if (adData != null && adData.getAdPatternType() == AdConstants.AdKind.kindVideo && !hasBindView) {
                    bindAdView(adData);
                }
            } else {
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void setVolumeOn(boolean volumeOn) {
        // The flag is always stored so that bindAdView can use it later. It is passed to the SDK
        // only while a video ad is actually playing.
        isVolumeOn = volumeOn;
        if (adData != null && adData.getAdPatternType() == AdConstants.AdKind.kindVideo) {
            if (adData.isPlaying()) {
                adData.setVolumeOn(isVolumeOn);
            }
        }
    }

    private String getPosId(Context context) {
        // An empty cache triggers a lookup through ADShow with the slot code, the group key and
        // index 1. An empty result is only logged, and the cache stays empty, so the next call
        // looks it up again.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, AdConstants.AdPlacement.SlotType.slot, AdConstants.groupIndexKey, 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "原生视频广告（自渲染）ID空", new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    private void exposeAd() {
        // Exposure needs ad data, a view and an activity, and is skipped silently if any is
        // missing. The media layout is set from the current orientation before the SDK is told the
        // view was exposed.
        if (adData != null && nativeView != null && activity != null) {
            nativeView.setMediaViewLayoutParams(activity.getResources().getConfiguration().orientation);
            adData.onExposured(nativeView);
            // Only non-video ads get the close delay here, with -1 replaced by 5 seconds: a
            // delayShowClosed of -1 gives 5, and 3 gives 3. Video ads get their delay in
            // bindAdView, which passes delayShowClosed unchanged.
            if (adData.getAdPatternType() != AdConstants.AdKind.kindVideo) {
                int delay = delayShowClosed;
                if (delayShowClosed == -1) {
                    delay = 5;
                }
                nativeView.setDelayShowClosed(delay);
            }
        }
    }

    private void initAd(final ViewGroup container) {
        // checkPrecondition throws when the activity or the container is null, so no SDK object is
        // created in either case.
        checkPrecondition();
        String posId = getPosId(activity);
        nativeMediaAd = new NativeMediaAD(
                activity,
                ADShow.getInstance().getAppId(activity, AdConstants.AdPlacement.SlotType.slot, AdConstants.groupIndexKey, 1),
                posId,
                new MediaAdListener()
        );
        nativeMediaAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // this.container is the same view as the parameter under both constructors.
        if (!autoShow) {
            this.container.setVisibility(View.GONE);
        }
        // Loading is posted to the container's message queue 100 ms later rather than called
        // directly, so it runs after the constructor has returned.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100);
    }

    private void bindAdView(NativeMediaADData data) {
        // The field adData is checked, but the parameter is what gets bound. hasBindView lets
        // setVisible skip a second bind.
        if (adData != null && nativeView != null) {
            hasBindView = true;
            nativeView.setDelayShowClosed(delayShowClosed);
            nativeView.bindMediaView(data, true, isVolumeOn, useDefaultController, listener);
        }
    }

    /**
     * This method is synchronized like releaseAdData, because both replace adData. The previous ad
     * is released first. A precondition failure throws into the catch at the end and is only
     * logged there.
     */
    private synchronized void addAd(List<NativeMediaADData> ads) {
        releaseAdData();
        try {
            checkPrecondition();
            if (container != null) {
                container.setVisibility(autoShow ? View.VISIBLE : View.GONE);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            adData = null;
            // The first video ad is chosen: kinds [1, 2, 2] select index 1. If there is no video,
            // the first ad is used, so an empty list throws at get(0) and ends in the logged
            // catch.
            for (int i = 0; i < ads.size(); i++) {
                if (ads.get(i).getAdPatternType() == AdConstants.AdKind.kindVideo) {
                    adData = ads.get(i);
                    break;
                }
            }
            if (adData == null) {
                adData = ads.get(0);
            }

            if (container != null) {
                AdNativePasterView nativeCustomView = null;

                // Image and video ads share the layout that shows the main image, with the media
                // view hidden until a video is bound. Three-image ads use the image-list layout.
                // Any other kind leaves nativeCustomView null.
                if (adData.getAdPatternType() == AdConstants.AdKind.kindImage
                        || adData.getAdPatternType() == AdConstants.AdKind.kindVideo) {
                    AdNative2I2T nativeCustom = new AdNative2I2T(activity);
                    nativeCustom.setMediaImage(adData.getImgUrl());

                    nativeCustom.mediaView.setVisibility(View.GONE);
                    nativeCustom.imageView.setVisibility(View.VISIBLE);
                    //设置关闭按钮点击监听
                    nativeCustom.buttonView.setOnClickListener(new CloseClickListener(nativeCustom, adData));
                    nativeCustomView = nativeCustom;
                } else if (adData.getAdPatternType() == AdConstants.AdKind.kindNative) {
                    AdNative3I nativeCustom = new AdNative3I(activity);
                    nativeCustom.setImages(adData.getImgList());

                    nativeCustom.mediaView.setVisibility(View.GONE);
                    nativeCustom.imgLayout.setVisibility(View.VISIBLE);
                    nativeCustom.buttonView.setOnClickListener(new CloseClickListener(nativeCustom, adData));
                    nativeCustomView = nativeCustom;
                }

                if (nativeCustomView != null) {
                    nativeView = nativeCustomView;
                    // The view fills the container's width and wraps its height.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    container.addView(nativeCustomView, params);
                    nativeView.setOnClickListener(new AdClickListener(adData));
                    // A video ad reports success later, from onADVideoLoaded, once its material
                    // has loaded. Other kinds report success here.
                    if (adData.getAdPatternType() == AdConstants.AdKind.kindVideo) {
                        adData.preLoadVideo();
                    } else {
                        if (listener != null && nativeMediaAd != null) {
                            listener.onSuccess();
                        }
                    }

                    if (autoShow) {
                        exposeAd();
                    }
                } else {
                    // An unsupported kind and a null container both report an error and then tear
                    // everything down through destroy.
                    if (listener != null && nativeMediaAd != null) {
                        listener.onError(new ADError(-1, "不支持的广告展示类型"));
                    }
                    NSLog.e("ad", "不支持的广告展示类型:" + adData.getAdPatternType(), new Exception("不支持的广告展示类型"));
                    try {
                        destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (listener != null && nativeMediaAd != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    private synchronized void releaseAdData() {
        // A failure in the SDK's destroy is logged, and adData is set to null either way.
        if (adData != null) {
            try {
                adData.destroy();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
            adData = null;
        }
    }

    @SneakyThrows
    private void checkPrecondition() {
        Exception exception;
        if (activity == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity不能为null"));
            }
            exception = new Exception("Activity不能为null");
            NSLog.e("ad", "adnativeexpress.precondition", exception);
            throw exception;
        }
        if (container == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            exception = new Exception("广告容器不能为null");
            NSLog.e("ad", "adnativeexpress.precondition", exception);
            throw exception;
        }
        // An empty position ID is reported to the listener but does not throw, so initAd still
        // creates the SDK object with it.
        String posId = getPosId(activity);
        //处理不支持的广告
        if (posId == null || posId.length() == 0) {
            NSLog.i("ad", "不支持的广告类型");
            if (listener != null) {
                listener.onError(new ADError(-1, "不支持的广告类型"));
            }
        }
    }

    /**
     * Turns SDK callbacks into listener calls. onADError notifies the listener only when
     * nativeMediaAd is set, while onNoAD notifies it whenever a listener exists.
     */
    final class MediaAdListener implements NativeMediaAD.NativeMediaADListener {

        @Override
        public void onADLoaded(List<NativeMediaADData> nativeMediaADData) {
            addAd(nativeMediaADData);
        }

        @Override
        public void onADError(NativeMediaADData nativeMediaADData, AdError adError) {
            if (listener != null && nativeMediaAd != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            // The logged message falls back to a fixed text when adError is null.
            NSLog.e("ad", "adnativemediapaster.onADError", adError == null ? new Exception("曝光错误") : new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData nativeMediaADData) {
            NSLog.i("ad", "视频素材加载完成");
            // This is where success is reported for video ads. With autoShow the ad is exposed and
            // its media view bound immediately; otherwise setVisible(true) does both later.
            if (listener != null && nativeMediaAd != null) {
                listener.onSuccess();
            }
            if (autoShow) {
                exposeAd();
                bindAdView(nativeMediaADData);
            }
        }

        @Override
        public void onADExposure(NativeMediaADData nativeMediaADData) {
            NSLog.i("ad", "广告曝光");
        }

        @Override
        public void onADClicked(NativeMediaADData nativeMediaADData) {
            NSLog.i("ad", "广告点击");
        }

        @Override
        public void onADStatusChanged(NativeMediaADData nativeMediaADData) {
            if (nativeMediaADData.isAPP()) {
                // Status is logged for every non-app ad, and for app ads unless their status
                // equals 4.
                if (nativeMediaADData.getAPPStatus() != 4) {
                    NSLog.d("ad", TsUtil.getNativeADSts(nativeMediaADData));
                }
            } else {
                NSLog.d("ad", TsUtil.getNativeADSts(nativeMediaADData));
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemediapaster.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }
    }

    /**
     * Holds the ad captured at render time and forwards clicks on the whole paster view to it.
     */
    final class AdClickListener implements View.OnClickListener {
        private NativeMediaADData adData;

        private AdClickListener(NativeMediaADData adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if (adData != null) {
                adData.onClicked(v);
            }
        }
    }

    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup clickView;
        private NativeMediaADData clickData;

        private boolean dismissed;

        private CloseClickListener(ViewGroup adView, NativeMediaADData adData) {
            clickView = adView;
            clickData = adData;
        }

        @Override
        public void onClick(View v) {
            // destroy runs only when the paster's current adData and the captured data are both
            // non-null. If destroy fails, the error is logged and destroy is called once more.
            // onClose is sent in every case, even when nothing was destroyed.
            try {
                if (clickView != null) {
                    if (adData != null && clickData != null) {
                        destroy();
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            //回调给用户，广告已经关闭
            if (listener != null) {
                listener.onClose();
            }
        }
    }
}
