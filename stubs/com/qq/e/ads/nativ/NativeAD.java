package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;

import com.qq.e.comm.StandIn;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GDT ad SDK (com.qq.e): the older native ad loader. A position with an ad gets
 * the requested number of app ads for the caller's own views; a click starts the app's download
 * (status 4).
 */
public class NativeAD {
    private final String posId;
    private final NativeAdListener listener;

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> ads);

        void onNoAD(AdError error);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, AdError error);
    }

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!StandIn.hasAd(posId)) {
                    listener.onNoAD(StandIn.noAd(posId));
                    return;
                }
                List<NativeADDataRef> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new Ad("GDT native " + posId + " " + (i + 1)));
                }
                listener.onADLoaded(ads);
            }
        });
    }

    private final class Ad implements NativeADDataRef {
        private final String title;
        private int status;

        Ad(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return "stand-in ad";
        }

        public String getImgUrl() {
            return "";
        }

        public boolean isAPP() {
            return true;
        }

        public int getAPPStatus() {
            return status;
        }

        /**
         * This stub records nothing on exposure, unlike the SDK, which reports it.
         */
        public void onExposured(View view) {
        }

        public void onClicked(View view) {
            status = 4;
            listener.onADStatusChanged(this);
        }
    }
}
