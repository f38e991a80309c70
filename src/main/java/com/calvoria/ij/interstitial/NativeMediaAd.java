/*
 * Loads self-rendered native media ads through the SDK's NativeMediaAD and draws each returned
 * item into a container view, using one of three custom layouts chosen by the item's pattern type.
 * The constructor stores the settings, then initAd builds the SDK loader and posts a delayed
 * loadAd. The SDK callback onADLoaded hands the list to showAds, which replaces adDataList and
 * customViews with the new items and their views. Later video-loaded callbacks, scroll events and
 * close clicks find items by their index in adDataList, so that list and the keys of customViews
 * must stay in step. destroy releases every item and empties the container, also detaching it when
 * this class created it.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMedia;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.calvoria.ij.h.view.IAdNativeCustom;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeMediaAd extends ANativeMedia {
    /**
     * SDK loader created in initAd; until it exists, loadAd does nothing.
     */
    private NativeMediaAD ad;
    /**
     * Cached position id. While it is empty, resolvePosId repeats the lookup on each call.
     */
    private String posId = "";
    /**
     * Keyed by position in adDataList; bindMediaView2 looks views up by the current index, so the
     * keys are shifted down whenever an entry is removed from adDataList.
     */
    private Map<Integer, IAdNativeCustom> customViews = new HashMap<>();
    /**
     * Items from the latest load, in display order. showAds refills it in place and close clicks
     * remove from it.
     */
    private List<NativeMediaADData> adDataList = new ArrayList<>();
    private String posIdKey = "NativeVideoPosID";

    private NativeMediaAd() {
    }

    /**
     * Looks up the id only while posId is empty and caches the first non-empty result. An empty
     * lookup is logged and returned as is, and the caller decides what to do with it.
     */
    private String resolvePosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "原生视频广告（自渲染）ID空", new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    @Override
    public final void destroy() {
        // Items are released before the view cleanup, which has its own try, so SDK data is
        // destroyed even if removing views throws.
        releaseAds();
        try {
            if (container != null) {
                container.removeAllViews();
                // Only a container this class added to the activity content (isWindow) is detached
                // from its parent. A caller-supplied container stays in place and is just emptied.
                if (isWindow) {
                    ViewGroup p = (ViewGroup) container.getParent();
                    if (p != null) {
                        p.removeView(container);
                    }
                }
            }

        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        }
    }

    @Override
    public final void loadAd(int loadEveryTime) {
        // A count of zero or below is raised to 1 before it is passed to the SDK.
        if (ad != null) {
            ad.loadAD(loadEveryTime <= 0 ? 1 : loadEveryTime);
        }
    }

    /**
     * Re-keys customViews after the entry at position removed has left adDataList. Keys below it
     * stay, the removed key is dropped, and keys above move down by one. Example: keys {0,1,2}
     * with removed = 1 become {0,1}, and the new key 1 holds the view that was at 2.
     */
    private synchronized void shiftCustomViews(int removed) {
        Map<Integer, IAdNativeCustom> shifted = new HashMap<>();
        for (Map.Entry<Integer, IAdNativeCustom> e : customViews.entrySet()) {
            if (e.getKey() < removed) {
                shifted.put(e.getKey(), e.getValue());
            } else if (e.getKey() > removed) {
                shifted.put(e.getKey() - 1, e.getValue());
            }
        }
        customViews.clear();
        customViews.putAll(shifted);
    }

    /**
     * Destroys each SDK item, then empties adDataList and customViews together so no view stays
     * keyed to a released item. A failure inside the loop is logged and leaves both collections
     * uncleared.
     */
    private synchronized void releaseAds() {
        if (adDataList != null) {
            try {
                for (NativeMediaADData adData : adDataList) {
                    if (adData != null) {
                        adData.destroy();
                    }
                }
                adDataList.clear();
                customViews.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }


    @Override
    public final void onResume() {
        // Resume and stop are forwarded to every custom view currently held, in map iteration
        // order.
        if (!customViews.isEmpty()) {
            for (IAdNativeCustom nativeMediaCustom : customViews.values()) {
                nativeMediaCustom.playResume();
            }
        }
    }

    @Override
    public final void onStop() {
        if (!customViews.isEmpty()) {
            for (IAdNativeCustom nativeMediaCustom : customViews.values()) {
                nativeMediaCustom.playStop();
            }
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void setVolumeOn(boolean volumeOn) {
        // The flag is stored first so that views bound later by bindMediaView2 use it. Only
        // pattern-type-2 items that are already playing get the change at once.
        this.isVolumeOn = volumeOn;
        if (adDataList != null) {
            for (NativeMediaADData adData : adDataList) {
                if (adData != null) {
                    if (adData.getAdPatternType() == 2 && adData.isPlaying()) {
                        adData.setVolumeOn(this.isVolumeOn);
                    }
                }
            }
        }
    }

    /**
     * 初始化广告
     */
    private void initAd(ViewGroup container) {
        // checkPrecondition throws when activity or container is null, so no loader is built
        // without them. An empty position id only reports an error, and initialization goes on.
        checkPrecondition();
        String pid = resolvePosId(activity);
        ad = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 5, "GroupIndex", 1), pid, new NativeMediaAdListener());
        ad.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        //不自动显示时先隐藏，加载成功后再设为可见
        if (!autoShow) {
            setVisible(false);
        }
        // The first load is posted to the container with a 100 ms delay instead of running inside
        // the constructor. loadCount is already at least 1 here.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100);
    }

    /**
     * 为自渲染视频广告加载视频控件
     */
    private void bindMediaView2(NativeMediaADData data) {
        if (adDataList != null && customViews != null) {
            //绑定视频素材
            int index = adDataList.indexOf(data);
            // The view is found by the item's current index in adDataList, which depends on
            // shiftCustomViews having kept the keys aligned after closes. An item no longer in the
            // list (index -1), or one without a custom view, is ignored.
            if (index != -1) {
                IAdNativeCustom nativeMediaCustom = customViews.get(index);
                if (nativeMediaCustom != null) {
                    nativeMediaCustom.bindMediaView(data, true, isVolumeOn, useDefaultController);
                }
            }
        }
    }

    /**
     * 展示广告或者提示广告填充异常信息
     */
    private synchronized void showAds(List<NativeMediaADData> adList) {
        // Earlier items are released before the new list is taken in, so old SDK data is destroyed
        // even if this pass fails later.
        releaseAds();
        try {
            // Throws for a null activity or container. The catch at the bottom logs it, so nothing
            // is drawn and no success is reported.
            checkPrecondition();
            if (container != null && container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            customViews.clear();
            // When adDataList already exists, the SDK's items are copied into it, so later
            // close-click removals change only this instance's list.
            if (adDataList == null) {
                adDataList = adList;
            } else {
                adDataList.clear();
                adDataList.addAll(adList);
            }
            //填充多广告容器布局
            LinearLayout multiAdContainer = null;
            if (container != null) {

                // Several items are stacked in a vertical LinearLayout; a single item goes
                // straight into the container. For a container this class created, the stack sits
                // inside a new ScrollView.
                if (adDataList.size() > 1) {
                    multiAdContainer = new LinearLayout(activity);
                    multiAdContainer.setOrientation(LinearLayout.VERTICAL);

                    ViewGroup.LayoutParams multiViewLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        ScrollView sv = new ScrollView(activity);
                        container.addView(sv);
                        listenScrollParent(container);
                        sv.addView(multiAdContainer, multiViewLp);
                    } else {
                        listenScrollParent(container);
                        container.addView(multiAdContainer, multiViewLp);
                    }
                }

                //填充广告
                for (int i = 0; i < adDataList.size(); i++) {
                    final NativeMediaADData data = adDataList.get(i);
                    ViewGroup adView = null;
                    if (data.getAdPatternType() == 3) {

                        AdNative3Image adNativeImage = new AdNative3Image(activity);
                        adView = adNativeImage;
                        adNativeImage.setText(data.getDesc());
                        adNativeImage.setTitle(data.getTitle());
                        adNativeImage.setImages(data.getImgList());
                        // The close button is shown and wired only when canClosed is set;
                        // otherwise its listener is cleared.
                        adNativeImage.buttonView.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        adNativeImage.buttonView.setOnClickListener(canClosed ? new CloseClickListener(adView, data) : null);


                    } else if (data.getAdPatternType() == 1 || data.getAdPatternType() == 2) {

                        AdNative2Image2Text adNative2Image2Text = new AdNative2Image2Text(activity);
                        adView = adNative2Image2Text;
                        adNative2Image2Text.setTitle(data.getTitle());
                        adNative2Image2Text.setText(data.getDesc());
                        adNative2Image2Text.setMediaImage(data.getImgUrl());
                        adNative2Image2Text.setLogoImage(data.getIconUrl());
                        // The static image is shown and the media view hidden until the video
                        // material loads and bindMediaView2 binds it.
                        adNative2Image2Text.mediaView.setVisibility(View.GONE);
                        adNative2Image2Text.imageView.setVisibility(View.VISIBLE);
                        adNative2Image2Text.buttonView.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        adNative2Image2Text.buttonView.setOnClickListener(canClosed ? new CloseClickListener(adView, data) : null);


                    } else if (data.getAdPatternType() == 4) {

                        AdNative1Image2Text adNative1Image2Text = new AdNative1Image2Text(activity);
                        adView = adNative1Image2Text;
                        adNative1Image2Text.setLogoImage(data.getIconUrl());
                        adNative1Image2Text.setTitle(data.getTitle());
                        adNative1Image2Text.setText(data.getDesc());
                        adNative1Image2Text.buttonView.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        adNative1Image2Text.buttonView.setOnClickListener(canClosed ? new CloseClickListener(adView, data) : null);
                    }
                    if (adView != null) {
                        customViews.put(i, (IAdNativeCustom) adView);

                        ViewGroup.LayoutParams adContainerLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        if (multiAdContainer == null) {
                            container.addView(adView, adContainerLp);
                        } else {
                            multiAdContainer.addView(adView, adContainerLp);
                        }
                        // Exposure is reported only after the view has been added to its parent.
                        data.onExposured(adView);

                        adView.setOnClickListener(new AdClickListener(data));
                    }
                    // Only pattern type 2 preloads video. Its completion arrives as
                    // onADVideoLoaded, which binds the media view.
                    if (data.getAdPatternType() == 2) {
                        //视频广告预加载视频素材
                        data.preLoadVideo();
                    }
                }


                //如果优量汇成功请求到广告,则回调加载成功
                if (listener != null && ad != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null && ad != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * Passes a click on an ad view to that view's own SDK item, together with the clicked view.
     */
    private final class AdClickListener implements View.OnClickListener {
        private NativeMediaADData data;

        private AdClickListener(NativeMediaADData data) {
            this.data = data;
        }

        @Override
        public void onClick(View v) {
            if (data != null) {
                data.onClicked(v);
            }
        }
    }

    /**
     * Removes one ad when its close button is pressed. It reports onClose with the item's index,
     * removes the item from adDataList and re-keys customViews. It then removes the view, or
     * destroys the whole instance when no items remain. Any exception also destroys the whole
     * instance.
     */
    private final class CloseClickListener implements View.OnClickListener {
        private ViewGroup group;
        private NativeMediaADData data;

        private CloseClickListener(ViewGroup adView, NativeMediaADData data) {
            this.group = adView;
            this.data = data;
        }

        @Override
        public void onClick(View v) {
            try {
                if (group != null && adDataList != null && data != null) {
                    // The index is read before removal, so the listener gets the position the item
                    // held while it was shown.
                    int index = adDataList.indexOf(data);
                    if (NativeMediaAd.this.listener != null) {
                        NativeMediaAd.this.listener.onClose(index, group);
                    }
                    if (adDataList.remove(data)) {
                        // Re-keying follows removal so that later index lookups find the right
                        // views. Example: closing index 0 of three items moves keys 1 and 2 to 0
                        // and 1.
                        shiftCustomViews(index);
                        if (adDataList.size() == 0) {
                            NativeMediaAd.this.destroy();
                        } else {
                            ViewGroup p = (ViewGroup) group.getParent();
                            if (p.getChildCount() > 0) {
                                p.removeView(group);
                            } else {
                                NativeMediaAd.this.destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "adnativecustom.closedClick", e);
                try {
                    NativeMediaAd.this.destroy();
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
            }
        }
    }


    /**
     * A null activity or container reports onError, then throws that exception unchecked through
     * sneakyThrow, which stops the caller. An empty position id only reports onError and returns
     * normally.
     */
    private void checkPrecondition() {
        try {
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity不能为null"));
                }
                Exception e = new Exception("Activity不能为null");
                NSLog.e("ad", "adnativeexpress.precondition", e);
                throw e;
            }
            if (container == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告位置容器不能为null"));
                }
                Exception e = new Exception("广告容器不能为null");
                NSLog.e("ad", "adnativeexpress.precondition", e);
                throw e;
            }
            String pid = resolvePosId(activity);
            if (pid == null || pid.length() == 0) {
                NSLog.i("ad", "不支持的广告类型");
                if (listener != null) {
                    listener.onError(new ADError(-1, "不支持的广告类型"));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    //不声明受检异常地原样重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Turns SDK callbacks into calls on this instance's listener. Loaded lists go to showAds, and
     * failures go to onError with the SDK's code and message.
     */
    private final class NativeMediaAdListener implements NativeMediaAD.NativeMediaADListener {

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedia.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        @Override
        public void onADLoaded(List<NativeMediaADData> adList) {
            showAds(adList);
        }

        @Override
        public void onADExposure(NativeMediaADData adData) {

        }

        @Override
        public void onADStatusChanged(NativeMediaADData adData) {
            // The status is logged for every item except app items whose status is 4.
            if (!adData.isAPP() || adData.getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(adData));
            }
        }

        @Override
        public void onADClicked(NativeMediaADData adData) {
            NSLog.i("ad", "广告点击");
        }

        @Override
        public void onADError(NativeMediaADData adData, AdError error) {
            // error may be null here, as the log line below also expects.
            if (listener != null && ad != null) {
                listener.onError(error == null ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedia.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData adData) {
            NSLog.i("ad", "视频素材加载完成");
            // Binding waits for this callback because the media view needs the loaded video
            // material.
            bindMediaView2(adData);
        }
    }

    /**
     * Settings are stored before initAd because initAd and the later showAds read activity,
     * container, autoShow and canClosed. A loadEveryTime of zero or below becomes 1.
     */
    public NativeMediaAd(Activity activity, ViewGroup container, boolean autoShow, boolean canClosed, boolean useDefaultController, int loadEveryTime, ADNativeMediaListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        this.canClosed = canClosed;
        this.activity = activity;
        this.autoShow = autoShow;
        this.useDefaultController = useDefaultController;
        this.container = container;
        this.loadCount = loadEveryTime <= 0 ? 1 : loadEveryTime;
        this.listener = listener;
        initAd(container);
    }

    /**
     * Builds its own FrameLayout, centered, with margins converted from dp by DeUtil.dip2px. It
     * adds the layout to the activity content and sets isWindow so that destroy later detaches it.
     * With a null activity no container is created, and the precondition check in initAd throws.
     */
    @Deprecated
    public NativeMediaAd(Activity activity, int paddingLeft, int paddingTop, boolean autoShow, boolean canClosed, boolean useDefaultController, int loadEveryTime, ADNativeMediaListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        this.canClosed = canClosed;
        this.activity = activity;
        this.autoShow = autoShow;
        this.useDefaultController = useDefaultController;
        this.loadCount = loadEveryTime <= 0 ? 1 : loadEveryTime;
        this.listener = listener;
        if (this.activity != null) {
            FrameLayout.LayoutParams contentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            contentLayoutParam.topMargin = DeUtil.dip2px(activity, paddingTop);
            contentLayoutParam.leftMargin = DeUtil.dip2px(activity, paddingLeft);
            contentLayoutParam.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
            this.activity.addContentView(container, contentLayoutParam);
            isWindow = true;
        }
        initAd(container);
    }


    /**
     * Walks up from target through ViewGroup parents and registers a ScrollListener on the first
     * ScrollView ancestor it finds. The walk stops at a parent that is not a ViewGroup.
     */
    private void listenScrollParent(ViewGroup target) {
        ViewGroup p = target;
        while (p != null && p.getParent() instanceof ViewGroup) {
            if ((ViewGroup) p.getParent() instanceof ScrollView) {
                ScrollView sv = (ScrollView) p.getParent();
                sv.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener(sv));
                break;
            }
            p = (ViewGroup) p.getParent();
        }
    }

    private final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        private ScrollView scrollView;

        private ScrollListener(ScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public void onScrollChanged() {
            // Each pattern-type-2 item receives the scroll together with its current index in
            // adDataList. An exception is printed and skips the remaining items for that event.
            if (NativeMediaAd.this.adDataList != null) {
                try {
                    for (int i = 0; i < NativeMediaAd.this.adDataList.size(); i++) {
                        NativeMediaADData adData = NativeMediaAd.this.adDataList.get(i);
                        if (adData != null) {
                            if (adData.getAdPatternType() == 2) {
                                adData.onScroll(i, scrollView);
                            }
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

    }
}
