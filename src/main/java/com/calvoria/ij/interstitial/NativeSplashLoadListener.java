/*
 * Handles the result of the native ad request started by SplashAdController and turns a usable ad
 * into a full-screen splash layout. An error, an empty list or an ad without images sends the
 * controller to fallbackToSplash, which requests the SDK's own splash ad instead. On success it
 * fills an AdNativeSplash inside the controller's container, registers it with
 * NativeAdInteractionListener, shows the skip view and notifies the listener.
 */
package com.calvoria.ij.interstitial;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.view.AdNativeSplash;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

final class NativeSplashLoadListener implements TTAdNative.NativeAdListener {
    final SplashAdController controller;

    NativeSplashLoadListener(SplashAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onError(int code, String message) {
        NSLog.i("ad", "没有原生自渲染，取splashTT");
        if (controller.isReport)
            ReportUtil.reportRequestError(controller.activity, 2, 9, controller.getNativePosId(controller.activity), message);
        // Exceptions from the fallback request are printed here, so they do not escape the SDK
        // callback.
        try {
            controller.fallbackToSplash();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final void onNativeAdLoad(List<TTNativeAd> ads) {
        if (ads == null || ads.size() == 0) {
            try {
                controller.fallbackToSplash();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return;
        }

        // 取第一个非视频(5)广告
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getImageMode() != 5) {
                controller.nativeAd = ads.get(i);
                break;
            }
        }

        // Only the first image URL is shown below, so an ad with no images is treated like no ad.
        if (controller.nativeAd == null || controller.nativeAd.getImageList() == null || controller.nativeAd.getImageList().size() == 0) {
            try {
                controller.fallbackToSplash();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return;
        }

        if (controller.isReport)
            ReportUtil.reportRequestSucc(controller.activity, 2, 9, controller.getNativePosId(controller.activity));

        if (controller.adContainer != null)
            controller.adContainer.removeAllViews();


        AdNativeSplash mSplashLayout = new AdNativeSplash(controller.activity);
        controller.adContainer.addView(mSplashLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mSplashLayout.setImageScaleType(controller.isStretch);
        mSplashLayout.setSkipView(controller.skipContainer);
        mSplashLayout.setListener(controller.listener);

        if (controller.nativeAd.getAdLogo() != null) {
            mSplashLayout.setLogoImage(controller.nativeAd.getAdLogo());
        }

        // The check above guarantees the list has at least one image.
        mSplashLayout.setImage(((TTImage) controller.nativeAd.getImageList().get(0)).getImageUrl());

        int interactionType = controller.nativeAd.getInteractionType();
        switch (interactionType) {
            // 下载类广告
            case 4:
                controller.nativeAd.setActivityForDownloadApp(controller.activity);
                controller.nativeAd.setDownloadListener(controller.new AppDownloadListener());
                break;
            default:
                break;
        }

        List<View> clickViews = new ArrayList<>();
        clickViews.add(mSplashLayout);

        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(mSplashLayout);
        // The same layout is both the click view and the creative view, so taps anywhere on it go
        // to the SDK.
        controller.nativeAd.registerViewForInteraction(mSplashLayout, clickViews, creativeViews, new NativeAdInteractionListener(this));
        if (controller.skipContainer != null)
            controller.skipContainer.setVisibility(View.VISIBLE);

        // Unlike the splash path, which signals success only when the ad is shown, this path
        // signals it as soon as the layout is built.
        if (controller.listener != null && controller.activity != null) {
            controller.listener.onSuccess();
        }
    }
}
