/*
 * Receives native ad callbacks for a SplashAdLoader and moves all follow-up work onto the main
 * looper, one runnable per outcome. Errors and no-fill are reported when the loader's isReport
 * flag is set, and both lead to the standard splash. A loaded list goes to LoadedAdRunnable for
 * rendering.
 */
package com.calvoria.ij.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

final class NativeLoadListener
        implements NativeAD.NativeAdListener {
    final SplashAdLoader loader;

    NativeLoadListener(SplashAdLoader splashAdLoader) {
        this.loader = splashAdLoader;
    }

    @Override
    public final void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        NSLog.i("ad", ("没有原生自渲染，取splash"));
        if (this.loader.isReport) {
            ReportUtil.reportRequestError(this.loader.activity, 1,
                    9, this.loader.getNativePosId(this.loader.activity), adError.getErrorMsg());
        }
        // Posting to the main looper keeps showSplash and its view work on the UI thread,
        // whichever thread delivered this callback.
        new Handler(Looper.getMainLooper()).post(new ErrorFallbackRunnable(this));
    }

    @Override
    public final void onADLoaded(List<NativeADDataRef> list) {
        new Handler(Looper.getMainLooper()).post(new LoadedAdRunnable(this, list));
    }

    /**
     * Status changes need no action here, so this callback is left empty.
     */
    @Override
    public final void onADStatusChanged(NativeADDataRef nativeADDataRef) {
    }

    @Override
    public final void onNoAD(AdError adError) {
        NSLog.i("ad", "没有原生自渲染，取splash");
        if (this.loader.isReport) {
            ReportUtil.reportRequestError(this.loader.activity, 1,
                    9, this.loader.getNativePosId(this.loader.activity), adError.getErrorMsg());
        }
        new Handler(Looper.getMainLooper()).post(new NoAdFallbackRunnable(this));
    }
}
