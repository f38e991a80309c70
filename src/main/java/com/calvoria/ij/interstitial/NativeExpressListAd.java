/*
 * Loads template-rendered native ads for a list and hands their views to the caller instead of
 * placing them. The constructor checks the Context, resolves the app and slot ids and builds one
 * NativeExpressAD with ListAdListener, at full width and automatic height. Nothing is requested
 * until loadAd is called. onADLoaded stores the batch in ads and passes the views to the listener,
 * and destory later destroys that stored batch.
 */
package com.calvoria.ij.interstitial;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeExpressListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeExpressList;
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
 * 模板渲染-列表
 */
public final class NativeExpressListAd extends ANativeExpressList {
    /**
     * Built once in the constructor and reused for every loadAd call.
     */
    private NativeExpressAD expressAd;
    private String posIdKey = "NativeExpressPosID";
    private String videoPosIdKey = "NativeExpressSupportVideoPosID";

    /**
     * Holds only the latest batch. onADLoaded replaces the reference, so destory reaches just the
     * most recent views.
     */
    private List<NativeExpressADView> ads;
    private String posId = "";
    private String videoPosId = "";

    /**
     * 重载
     */
    public NativeExpressListAd(Context context, boolean isVideo, ADNativeExpressListListener listener) {
        try {
            this.context = context;
            this.listener = listener;
            this.isVideo = isVideo;
            checkPreconditions();
            // isVideo picks both ids, argument 6 for video and 3 otherwise, matching the lookups
            // in checkPreconditions.
            expressAd = new NativeExpressAD(context, buildAdSize(), ADShow.getInstance().getAppId(context, this.isVideo ? 6 : 3, "GroupIndex", 1), isVideo ? getVideoPosId(context) : getPosId(context), new ListAdListener());
            expressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // 设置什么网络环境下可以自动播放视频
                    .setAutoPlayMuted(false) // 设置自动播放视频时，是否静音
                    .build());
            expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        } catch (Throwable throwable) {
            // 以非受检方式重新抛出异常
            throw rethrow(throwable);
        }
    }

    /**
     * 重载
     */
    private NativeExpressListAd() {
    }

    /**
     * 构建广告大小
     */
    private static ADSize buildAdSize() {
        // Views fill their parent's width and take their height from content, which is why this
        // class keeps no width or height.
        return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
    }

    /**
     * 获取平台原生广告ID
     */
    private String getPosId(Context context) {
        // Cached after the first non-empty lookup. An empty result is logged and looked up again
        // on the next call.
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 3, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->3-> null"));
            }
        }
        return posId;
    }

    /**
     * 获取平台视频原生广告ID
     */
    private String getVideoPosId(Context context) {
        // Follows the same caching rule as getPosId, using argument 6.
        if (TextUtils.isEmpty(videoPosId)) {
            videoPosId = ADShow.getInstance().getPOSID(context, 6, "GroupIndex", 1);
            if (TextUtils.isEmpty(videoPosId)) {
                NSLog.e("ad", "原生广告（模板）ID空", new Exception("1->6-> null"));
            }
        }
        return videoPosId;
    }

    /**
     * 检查Context和广告ID，缺失时通知监听器
     */
    private void checkPreconditions() {
        try {
            // A null Context notifies the listener and then throws, so the constructor fails
            // before expressAd is built.
            if (context == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Context不能为null"));
                }
                Exception e = new Exception("Context不能为null");
                NSLog.e("ad", "adnativeexpresslist.precondition", e);
                throw e;
            }
            String posId;
            if (isVideo) {
                posId = getVideoPosId(context);
            } else {
                posId = getPosId(context);
            }
            // An empty id is reported but not thrown, so the constructor still creates the ad with
            // it.
            if (posId == null || posId.length() == 0) {
                NSLog.i("ad", "不支持的广告类型");
                if (listener != null) {
                    listener.onError(new ADError(-1, "不支持的广告类型"));
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public final synchronized void destory() {
        // Destroys every view of the stored batch and empties the list, keeping the list object. A
        // second call, or a call with nothing stored, does nothing.
        if (ads != null) {
            try {
                for (NativeExpressADView ad : ads) {
                    if (ad != null) {
                        ad.destroy();
                    }
                }
                ads.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    @Override
    public final void loadAd(int loadCount) {
        // 手动触发请求广告数据
        if (expressAd != null) {
            // A count of 0 or less becomes a request for one ad.
            expressAd.loadAD(loadCount <= 0 ? 1 : loadCount);
        }
    }
    /**
     * Rethrows any Throwable without declaring it, because T is inferred as unchecked at the call
     * site. It always throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable e )throws T
    {
        throw (T) e;
    }
    final class ListAdListener implements NativeExpressAD.NativeExpressADListener {
        /**
         * 广告加载失败，adError包含具体的错误码和错误信息
         */
        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativeexpresslist.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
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
            // Only forwards the closed view, so removing it from the list is left to the listener.
            // The view stays in ads until destory.
            if (listener != null && context != null) {
                listener.onClosed(adView);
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
            // Render failure is only logged, and the listener is not told.
            NSLog.e("ad", "adnativeexpresslist.onRenderFail", new Exception("渲染广告失败"));
        }

        /**
         * 可用广告数据回调
         */
        @Override
        public void onADLoaded(List<NativeExpressADView> adList) {
            // Stored even when there is no listener, so destory can still release the views.
            ads = adList;
            if (listener != null) {
                List<View> views = new ArrayList<>();
                for (NativeExpressADView adView : adList) {
                    // Views of pattern type 2 get mediaListener before being handed over. The list
                    // passed to onLoaded keeps the SDK's order.
                    if (adView.getBoundData().getAdPatternType() == 2) {// 视频广告
                        // 视频广告回调
                        adView.setMediaListener(mediaListener);
                    }
                    views.add(adView);
                }
                listener.onLoaded(views);
            }
        }
    }

    /**
     * Only onVideoError acts. It logs the code and message, or a generic text when error is null.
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
            NSLog.e("ad", "adnativeexpresslist.onVideoError", error == null ? new Exception("视频播放失败") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
        }

        @Override
        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
        }
    };
}
