/*
 * Loads a list of native ads for the fixed "GroupIndex" target and hands them to the caller's
 * listener to render. The constructor checks the context, resolves the ids and creates the SDK
 * loader with ListAdListener. loadAd then requests ads, and results or errors come back through
 * that listener.
 */
package com.calvoria.ij.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustomList;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

public final class NativeCustomListAd extends ANativeCustomList {
    private String posId = "";
    private NativeAD nativeAd;

    private NativeCustomListAd() {
    }

    /**
     * checkPrecondition throws on a null context before the loader is created; an empty position
     * id is only reported, and the loader is still built.
     */
    public NativeCustomListAd(Context context, ADNativeCustomListListener listener) {
        this.context = context;
        this.listener = listener;
        checkPrecondition();
        String posId = getPosId(context);
        nativeAd = new NativeAD(context, ADShow.getInstance().getAppId(context, 5, "GroupIndex", 1), posId, new ListAdListener());
    }

    class ListAdListener implements NativeAD.NativeAdListener {
        @Override
        public final void onADError(NativeADDataRef ref, AdError error) {
            // Forwarded only once nativeAd is set; a null error becomes code -1 with a fixed
            // message.
            if (listener != null && nativeAd != null) {
                listener.onError((error == null) ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            NSLog.e("ad", "adnativecustomlist.onADError", (error == null) ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public final void onADLoaded(List<NativeADDataRef> data) {
            if (listener != null) {
                // The loaded list is passed on unchanged; this class keeps no reference to it.
                listener.onLoaded(data);
            }
        }

        @Override
        public final void onADStatusChanged(NativeADDataRef ref) {
            // Logs the status text unless the ad is an app ad whose status is 4.
            if (!ref.isAPP() || ref.getAPPStatus() != 4) {
                NSLog.d("ad", TsUtil.getNativeADSts(ref));
            }
        }

        @Override
        public final void onNoAD(AdError error) {
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            NSLog.e("ad", "adnativecustomlist.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }
    }

    /**
     * Cached lazily; empty results are logged and fetched again on the next call.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                NSLog.e("ad", "原生视频广告（自渲染）ID空", new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    private void checkPrecondition() {
        try {
            if (context == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Context不能为null"));
                }
                Exception error = new Exception("Context不能为null");
                NSLog.e("ad", "adnativecustomlist.precondition", error);
                throw error;
            }
            String posId = getPosId(context);
            if (posId == null || posId.length() == 0) {
                NSLog.i("ad", "不支持的广告类型");
                if (listener != null) {
                    listener.onError(new ADError(-1, "不支持的广告类型"));
                }
            }
        } catch (Throwable thrown) {
            // Lets the checked Exception escape undeclared.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void loadAd(int adCount) {
        // Zero or less is raised to one; with no loader the call does nothing.
        if (nativeAd != null) {
            nativeAd.loadAD(adCount <= 0 ? 1 : adCount);
        }
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
