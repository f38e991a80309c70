/*
 * Shows template-rendered native ads inside a view container, which is either one the caller
 * supplies or a centered overlay that initWithMargins adds to the Activity content. Both
 * constructors first clear earlier state with destroy, copy their settings into inherited fields
 * and call createAd. createAd checks those settings, builds the NativeExpressAD with
 * ExpressAdListener and posts loadAd onto the container. The SDK then calls onADLoaded, and
 * renderAds destroys the previous views, fills adViews and the container, and reports success.
 * adViews, container and isWindow are shared by rendering, resizing, closing and destroy, and
 * renderAds, releaseViews and setAdSize are synchronized on the instance because all three walk
 * adViews.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeExpressListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeExpress;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 优量汇 腾讯广告 模板渲染
 */
public final class NativeExpressAd extends ANativeExpress {
    /**
     * Every createAd call builds a new one. loadAd does nothing while this is null, and renderAds
     * and onRenderFail notify the listener only once it exists.
     */
    private NativeExpressAD expressAd;
    private String posIdKey = "NativeExpressPosID";
    private String videoPosIdKey = "NativeExpressSupportVideoPosID";

    /**
     * Holds the views this ad currently owns. releaseViews destroys and empties them before each
     * new batch and on destroy, and onADClosed removes single entries.
     */
    private List<NativeExpressADView> adViews = new ArrayList<>();
    /**
     * Cached slot ids, where empty means not yet resolved; they stay empty until a lookup returns
     * a non-empty value.
     */
    private String posId = "";
    private String videoPosId = "";

    /**
     * 重载
     */
    public NativeExpressAd(Activity activity, int width, int height, ViewGroup container, boolean autoShow, boolean isVideo, int loadCount, ADNativeExpressListener listener) {
        // Uses the caller's container as given, so no overlay is created and isWindow is not set
        // here.
        initWithContainer(activity, width, height, container, autoShow, isVideo, loadCount, listener);
    }

    /**
     * 重载
     */
    @Deprecated
    public NativeExpressAd(Activity activity, int width, int height, int leftMargin, int topMargin, boolean autoShow, boolean isVideo, int loadCount, ADNativeExpressListener listener) {
        // Creates its own overlay container on the Activity, positioned by the given dp margins.
        initWithMargins(activity, width, height, leftMargin, topMargin, autoShow, isVideo, loadCount, listener);
    }

    /**
     * 重载
     */
    private NativeExpressAd() {
    }

    /**
     * 使用指定的容器初始化并加载广告
     */
    private void initWithContainer(Activity activity, int width, int height, ViewGroup container, boolean autoShow, boolean isVideo, int loadCount, ADNativeExpressListener listener) {
        try {
            // Clears the old views and container first, so re-initialising the same instance, as
            // onADClosed does, never stacks two batches. A failure here is only printed, and setup
            // still proceeds.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.isVideo = isVideo;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        // A non-positive count becomes 1, so 0 or -5 requests one ad while 3 requests three.
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;
        createAd(container);
    }

    /**
     * 在Activity内容区新建浮层容器并加载广告
     */
    private void initWithMargins(Activity activity, int width, int height, int leftMargin, int topMargin, boolean autoShow, boolean isVideo, int loadCount, ADNativeExpressListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.isVideo = isVideo;
        this.activity = activity;
        this.autoShow = autoShow;
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;
        // With no Activity the container field is left as it was, and the precondition check in
        // createAd then reports the problem and throws.
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The margins arrive in dp and go through DeUtil.dip2px before they are set on the
            // overlay's layout params.
            params.topMargin = DeUtil.dip2px(activity, topMargin);// 上下
            params.leftMargin = DeUtil.dip2px(activity, leftMargin);// 左右
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
            // Adds the overlay on top of the Activity's existing content. isWindow marks it as
            // created here, so destroy detaches it from its parent.
            this.activity.addContentView(container, params);
            isWindow = true;
        }
        createAd(container);
    }

    /**
     * 构建广告大小
     */
    private ADSize buildAdSize() {
        // Reads the current width and height fields, so a size set by setAdSize applies to ads
        // built later.
        return new ADSize(this.width, this.height);
    }

    /**
     * 获取平台原生广告ID
     */
    private String getPosId(Context context) {
        // Resolved once per instance through ADShow with argument 3. An empty result is logged and
        // not cached, so the next call asks again.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 3, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->3-> null"));
            }
        }
        return posId;
    }

    /**
     * 创建广告-异步
     */
    private void createAd(ViewGroup container) {
        // A missing Activity or container notifies the listener and then throws, which stops
        // construction. An empty slot id is only reported, and creation continues.
        checkPreconditions();
        String posId;
        if (isVideo) {
            posId = getVideoPosId(activity);
        } else {
            posId = getPosId(activity);
        }
        // The app id is looked up with the same argument as the slot id: 6 for video, 3 otherwise.
        expressAd = new NativeExpressAD(activity, buildAdSize(), ADShow.getInstance().getAppId(activity, isVideo ? 6 : 3, "GroupIndex", 1), posId, new ExpressAdListener());
        expressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // 设置什么网络环境下可以自动播放视频
                .setAutoPlayMuted(false) // 设置自动播放视频时，是否静音
                .build());
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // Hides the container until ads arrive. renderAds makes it visible again, so autoShow
        // false keeps it hidden only while loading.
        if (!autoShow) {
            setVisible(false);
        }
        // The request is not made here but posted to the container. View.postDelayed runs it on
        // the UI thread 100 ms later, after the constructor has returned.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100L);
    }

    /**
     * 将加载到的广告放入容器并渲染
     */
    private synchronized void renderAds(List<NativeExpressADView> adList) {
        // Destroys the previous batch first, so only views from this callback remain alive and
        // attached.
        releaseViews();
        try {
            // A missing Activity or container throws here and lands in the outer catch, which only
            // logs, so no success is reported.
            checkPreconditions();
            if (container != null && container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
            }
            // Clears everything left in the container, including a ScrollView or LinearLayout from
            // an earlier batch.
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // The SDK's list is copied into adViews rather than kept by reference.
            if (adViews == null) {
                adViews = adList;
            } else {
                adViews.clear();
                adViews.addAll(adList);
            }
            if (container != null) {
                LinearLayout group = null;
                // Several ads are stacked in a vertical LinearLayout, while a single ad goes
                // straight into the container. For example, 3 views give container, then group,
                // then the 3 ad views.
                if (adViews.size() > 1) {
                    group = new LinearLayout(activity);
                    group.setOrientation(LinearLayout.VERTICAL);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The overlay is sized by wrap-content inside the Activity, so stacked ads go
                    // into a ScrollView and can be scrolled. A caller's container receives the
                    // group directly.
                    if (isWindow) {
                        ScrollView sv = new ScrollView(activity);
                        container.addView(sv);
                        sv.addView(group, params);
                    } else {
                        container.addView(group, params);
                    }
                }
                for (NativeExpressADView adView : adViews) {
                    // Only these views get mediaListener.
                    if (adView.getBoundData().getAdPatternType() == 2) {// 视频广告
                        // 视频广告回调
                        adView.setMediaListener(mediaListener);
                    }
                    if (group == null) {
                        container.addView(adView);
                    } else {
                        group.addView(adView);
                    }
                    // render starts for each view after it is attached. The result arrives later
                    // through onRenderSuccess or onRenderFail.
                    adView.render();
                }
                // onSuccess fires once per batch, right after the render calls are issued and
                // before any render result is known.
                if (listener != null && expressAd != null) {
                    listener.onSuccess();
                }
            }else{
                if (listener != null && expressAd != null) {
                    listener.onError(new ADError(-1,"广告容器为null"));
                }
                // With no container the batch cannot be shown, so the listener is told and
                // everything is torn down.
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }

    /**
     * 获取平台视频原生广告ID
     */
    private String getVideoPosId(Context context) {
        if (TextUtils.isEmpty(videoPosId)) {
            videoPosId = ADShow.getInstance().getPOSID(context, 6, "GroupIndex", 1);
            if (TextUtils.isEmpty(videoPosId)) {
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->6-> null"));
            }
        }
        return videoPosId;
    }

    /**
     * 销毁广告
     */
    @Override
    public final void destroy() {
        // Releases the ad views before touching the container, so every NativeExpressADView is
        // destroyed even when container cleanup fails.
        releaseViews();
        try {
            if (container != null) {
                container.removeAllViews();
                // Only an overlay created by initWithMargins is detached from its parent, while a
                // caller's container is emptied and stays in place. The container field itself is
                // kept in both cases.
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) {
                        parent.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "destory", e);
        }
    }

    /**
     * 加载广告
     */
    @Override
    public final void loadAd(final int loadCount) {
        // 手动触发请求广告数据
        if (expressAd != null) {
            // Uses the same rule as the constructors, so a count of 0 or less requests one ad. The
            // SDK answers through ExpressAdListener.
            expressAd.loadAD(loadCount <= 0 ? 1 : loadCount);
        }
    }

    /**
     * 销毁已加载的广告视图
     */
    private synchronized void releaseViews() {
        // Every view is destroyed before clear runs, so the list references none of them
        // afterwards.
        if (adViews != null) {
            try {
                for (NativeExpressADView adView : adViews) {
                    if (adView != null) {
                        adView.destroy();
                    }
                }
                adViews.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    /**
     * 设置广告大小
     */
    @Override
    public final synchronized void setAdSize(int width, int height) {
        // Stores the size first so ads created later use it, then applies a fresh ADSize to each
        // loaded view. With no views, only the fields change.
        this.width = width;
        this.height = height;
        if (adViews != null) {
            try {
                for (NativeExpressADView adView : adViews) {
                    if (adView != null) {
                        adView.setAdSize(buildAdSize());
                    }
                }
            } catch (Exception e) {
                NSLog.e("ad", "setAdSize", e);
            }
        }
    }

    /**
     * 检查Activity、容器和广告ID，缺失时通知监听器
     */
    private void checkPreconditions() {
        // The listener is notified before the throw, so a caller gets onError even though
        // construction also fails with the exception.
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
            String posId;
            if (isVideo) {
                posId = getVideoPosId(activity);
            } else {
                posId = getPosId(activity);
            }
            // An empty slot id is reported through onError but does not throw, so createAd still
            // builds the ad with that id.
            if (posId == null || posId.length() == 0) {
                NSLog.i("ad", "不支持的广告类型");
                if (listener != null) {
                    listener.onError(new ADError(-1, "不支持的广告类型"));
                }
            }
        } catch (Throwable throwable) {
            // 以非受检方式重新抛出异常
            throw rethrow(throwable);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked Exception passes through
     * without a throws clause. The method never returns, and callers write throw rethrow(...) so
     * the compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    @Override
    public final void setVisible(boolean visible) {
        if (container != null) {
            // Uses GONE rather than INVISIBLE, so a hidden container takes no layout space.
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 广告接收事件
     */
    final class ExpressAdListener implements NativeExpressAD.NativeExpressADListener {
        /**
         * 广告加载失败，adError包含具体的错误码和错误信息
         */
        @Override
        public void onNoAD(AdError adError) {
            // Handles a failed request by passing the SDK's code and message on unchanged.
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativeexpress.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        /**
         * 广告曝光回调
         */
        @Override
        public void onADExposure(NativeExpressADView adView) {
        }

        /**
         * 广告点击回调
         */
        @Override
        public void onADClicked(NativeExpressADView adView) {
        }

        /**
         * 广告关闭回调
         */
        @Override
        public void onADClosed(NativeExpressADView adView) {
            // The listener hears every close before any cleanup, as long as the Activity is still
            // set.
            if (listener != null && activity != null) {
                listener.onClose(adView);
            }
            // With canClosed set or no Activity, the closed ad is removed; otherwise a fresh batch
            // replaces it.
            if (canClosed || activity == null) {
                try {
                    if (adViews != null) {
                        // Removing the last view tears everything down. With views left, only the
                        // closed one leaves its parent, so closing one of 3 leaves 2 shown. A view
                        // not in the list, or any exception such as a missing parent, falls back
                        // to destroy.
                        boolean hasRemove = adViews.remove(adView);
                        if (hasRemove) {
                            if (adViews.size() == 0) {
                                destroy();
                            } else {
                                ViewGroup vg = (ViewGroup) adView.getParent();
                                if (vg.getChildCount() > 0) {
                                    vg.removeView(adView);
                                } else {
                                    destroy();
                                }
                            }
                        } else {
                            destroy();
                        }
                    } else {
                        destroy();
                    }
                } catch (Exception e) {
                    try {
                        destroy();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // Re-initialises with the stored settings. An overlay is rebuilt through
                // initWithMargins, a caller's container reloads in place, and with neither
                // everything is destroyed.
                if (isWindow) {
                    try {
                        initWithMargins(activity, width, height, leftMargin, topMargin, autoShow, isVideo, loadCount, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (container != null) {
                    try {
                        initWithContainer(activity, width, height, container, autoShow, isVideo, loadCount, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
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

        /**
         * 广告离开应用回调
         */
        @Override
        public void onADLeftApplication(NativeExpressADView adView) {
        }

        @Override
        public void onADOpenOverlay(NativeExpressADView adView) {
        }

        @Override
        public void onADCloseOverlay(NativeExpressADView adView) {
        }

        /**
         * 渲染成功回调
         */
        @Override
        public void onRenderSuccess(NativeExpressADView adView) {
        }

        /**
         * 渲染失败回调
         */
        @Override
        public void onRenderFail(NativeExpressADView adView) {
            // Render failure is reported only once the ad object exists, and the failed view stays
            // in adViews and in the container.
            if (listener != null && expressAd != null) {
                listener.onError(new ADError(-1, "渲染广告失败"));
            }
            NSLog.e("ad", "adnativeexpress.onRenderFail", new Exception("渲染广告失败"));
        }

        /**
         * 可用广告数据回调
         */
        @Override
        public void onADLoaded(List<NativeExpressADView> adList) {
            // Because renderAds is synchronized, a batch arriving here does not interleave with
            // setAdSize or releaseViews.
            renderAds(adList);
        }
    }

    /**
     * One listener is shared by all video views of this instance. Only onVideoError acts, and it
     * only logs, using a generic message when error is null.
     */
    private NativeExpressMediaListener mediaListener = new NativeExpressMediaListener() {
        @Override
        public void onVideoInit(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onVideoLoading(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onVideoReady(NativeExpressADView nativeExpressADView, long videoDuration) {
        }

        @Override
        public void onVideoStart(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onVideoPause(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onVideoComplete(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onVideoError(NativeExpressADView nativeExpressADView, AdError error) {
            NSLog.e("ad", "adnativeexpress.onVideoError", error == null ? new Exception("视频播放失败") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
        }
    };
}
