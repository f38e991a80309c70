package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk, an outside ad SDK and its servers): the ad loader. A code id with an ad gets its ad, any other the error NO_AD.
 */
public class TTAdNative {
    private final Context context;

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface InteractionAdListener {
        void onError(int code, String message);

        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerAd(final AdSlot slot, final BannerAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.hasAd(slot)) {
                    listener.onBannerAdLoad(new TTBannerAd(context, slot.codeId));
                } else {
                    listener.onError(StandIn.NO_AD, StandIn.noAd(slot));
                }
            }
        });
    }

    public void loadNativeAd(final AdSlot slot, final NativeAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.hasAd(slot)) {
                    List<TTNativeAd> ads = new ArrayList<>();
                    for (int i = 0; i < slot.adCount; i++) {
                        ads.add(new TTNativeAd("TT native " + slot.codeId));
                    }
                    listener.onNativeAdLoad(ads);
                } else {
                    listener.onError(StandIn.NO_AD, StandIn.noAd(slot));
                }
            }
        });
    }

    public void loadInteractionAd(final AdSlot slot, final InteractionAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.hasAd(slot)) {
                    listener.onInteractionAdLoad(new TTInteractionAd(slot.codeId));
                } else {
                    listener.onError(StandIn.NO_AD, StandIn.noAd(slot));
                }
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.hasAd(slot)) {
                    listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot.codeId));
                    // onRewardVideoCached follows the load at once in this stub, since nothing is
                    // downloaded; the TT SDK calls it once the video file is cached.
                    listener.onRewardVideoCached();
                } else {
                    listener.onError(StandIn.NO_AD, StandIn.noAd(slot));
                }
            }
        });
    }

    /**
     * timeoutMs is ignored and onTimeout is never called in this stub; the TT SDK calls onTimeout
     * when no splash ad has loaded within that time.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.hasAd(slot)) {
                    listener.onSplashAdLoad(new TTSplashAd(context, slot.codeId));
                } else {
                    listener.onError(StandIn.NO_AD, StandIn.noAd(slot));
                }
            }
        });
    }
}
