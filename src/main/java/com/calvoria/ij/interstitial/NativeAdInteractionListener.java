/*
 * Forwards user events on the native splash layout: clicks go to the controller's splash listener,
 * and clicks and shows are reported with the native codes when the controller's reporting flag is
 * on.
 */
package com.calvoria.ij.interstitial;

import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.h.util.ReportUtil;

final class NativeAdInteractionListener implements TTNativeAd.AdInteractionListener {
    /**
     * Every event reads the listener, activity, flag and native position ID through this reference
     * when the event arrives.
     */
    final NativeSplashLoadListener outer;

    NativeAdInteractionListener(NativeSplashLoadListener loadListener) {
        outer = loadListener;
    }

    @Override
    public final void onAdClicked(View view, TTNativeAd ad) {
        if (outer.controller.listener != null) {
            outer.controller.listener.onClicked();
        }

        if (outer.controller.isReport)
            ReportUtil.reportClick(outer.controller.activity, 2, 9, outer.controller.getNativePosId(outer.controller.activity));
    }

    @Override
    public final void onAdCreativeClick(View view, TTNativeAd ad) {
    }

    @Override
    public final void onAdShow(TTNativeAd ad) {
        if (outer.controller.isReport)
            ReportUtil.reportExposured(outer.controller.activity, 2, 9, outer.controller.getNativePosId(outer.controller.activity));
    }
}
