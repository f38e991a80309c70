/*
 * Loads native media ads through the SDK's NativeMediaAD and passes the raw item list to the
 * caller's listener instead of drawing it. The constructor stores the activity and listener,
 * validates them in checkPrecondition and builds the loader. Nothing is fetched until loadAd is
 * called. SDK callbacks become onLoaded or onError calls on the listener, and the remaining events
 * are only logged.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMediaList;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

public final class NativeMediaAdList extends ANativeMediaList {

    private NativeMediaAD ad;

    private String posId = "";

    private NativeMediaAdList() {
    }

    /**
     * Resolves the position id once and caches it. An empty result is logged, and the lookup is
     * repeated on the next call.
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
    public final void loadAd(int loadEveryTime) {
        // A count of zero or below is raised to 1 before it reaches the SDK.
        if (ad != null) {
            ad.loadAD(loadEveryTime <= 0 ? 1 : loadEveryTime);
        }
    }

    public NativeMediaAdList(Activity activity, ADNativeMediaListListener listener) {
        this.activity = activity;
        this.listener = listener;
        // checkPrecondition throws unchecked when activity is null, so the loader is never built.
        // An empty position id reports onError, but the loader is still created with it.
        checkPrecondition();
        String pid = resolvePosId(activity);
        ad = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 5, "GroupIndex", 1), pid, new NativeMediaListAdListener());
    }

    private final class NativeMediaListAdListener implements NativeMediaAD.NativeMediaADListener {

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedialist.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }

        @Override
        public void onADLoaded(List<NativeMediaADData> adList) {
            // The list is handed over as received; this class keeps no reference to the items.
            if (listener != null) {
                listener.onLoaded(adList);
            }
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
            // error may be null here, as the log line below also allows.
            if (listener != null && ad != null) {
                listener.onError(error == null ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            NSLog.e("ad", "adnativemedialist.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData adData) {
            NSLog.i("ad", "视频素材加载完成");
        }
    }

    /**
     * Unlike the single-view class, only activity is required here. A null activity reports
     * onError and is rethrown unchecked through sneakyThrow.
     */
    private void checkPrecondition() {
        try {
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity不能为null"));
                }
                Exception e = new Exception("Activity不能为null");
                NSLog.e("ad", "adnativecustom.precondition", e);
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


}
