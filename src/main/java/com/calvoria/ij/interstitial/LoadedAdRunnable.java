/*
 * Handles a successful native ad load on the main thread. It picks the first ad whose pattern type
 * is not 2 and stores it on the loader. It then renders that ad full-size into the loader's
 * container, with the skip view, click handling and exposure reporting. When the list is null or
 * empty, or holds only pattern-type-2 ads, it falls back to the loader's showSplash.
 */
package com.calvoria.ij.interstitial;

import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.view.AdNativeSplash;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

final class LoadedAdRunnable
        implements Runnable {
    final NativeLoadListener owner;
    final List ads;

    LoadedAdRunnable(NativeLoadListener nativeLoadListener, List list) {
        this.owner = nativeLoadListener;
        this.ads = list;
    }

    @Override
    public final void run() {
        if (this.ads != null && this.ads.size() != 0) {
            // Stops at the first acceptable entry; for pattern types [2, 1, 2] the entry at index
            // 1 is chosen.
            for (int i = 0; i < this.ads.size(); ++i) {
                if (((NativeADDataRef) this.ads.get(i)).getAdPatternType() == 2) continue;
                this.owner.loader.nativeAdData = (NativeADDataRef) this.ads.get(i);
                break;
            }
            // When every entry was skipped, nativeAdData keeps its previous value, which is null
            // on a first load, so the standard splash is tried instead.
            if (this.owner.loader.nativeAdData == null) {
                try {
                    this.owner.loader.showSplash();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                if (this.owner.loader.isReport) {
                    ReportUtil.reportRequestSucc(this.owner.loader.activity, 1,
                            9, this.owner.loader.getNativePosId(this.owner.loader.activity));
                }
                // Clears whatever the container already shows so the native splash view is its
                // only child.
                if (this.owner.loader.adContainer != null) {
                    this.owner.loader.adContainer.removeAllViews();
                }
                AdNativeSplash adNativeSplash = new AdNativeSplash(this.owner.loader.activity);
                // -1 is MATCH_PARENT for both width and height, so the ad view fills the
                // container.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
                this.owner.loader.adContainer.addView(adNativeSplash, layoutParams);
                adNativeSplash.setImageScaleType(this.owner.loader.isStretch);
                adNativeSplash.setSkipView(this.owner.loader.skipContainer);
                adNativeSplash.setListener(this.owner.loader.listener);
                adNativeSplash.setImage(this.owner.loader.nativeAdData.getImgUrl());
                adNativeSplash.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                // Clicks go through the loader's inner listener, which forwards the click to this
                // ad's data and reports it under the native id.
                adNativeSplash.setOnClick(this.owner.loader.new SplashClickListener(this.owner.loader.nativeAdData));
                if (this.owner.loader.skipContainer != null) {
                    this.owner.loader.skipContainer.setVisibility(View.VISIBLE);
                }
                // The ad is marked as exposed on the container before the caller hears onSuccess.
                this.owner.loader.nativeAdData.onExposured(this.owner.loader.adContainer);
                // Success is only signalled while both a listener and the activity reference are
                // present.
                if (this.owner.loader.listener != null && this.owner.loader.activity != null) {
                    this.owner.loader.listener.onSuccess();
                }
                if (this.owner.loader.isReport) {
                    ReportUtil.reportExposured(this.owner.loader.activity, 1,
                            9, this.owner.loader.getNativePosId(this.owner.loader.activity));
                }
            }
        } else {
            // A null or empty result takes the same fallback as a list with no usable ad.
            try {
                this.owner.loader.showSplash();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
}
