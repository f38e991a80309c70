package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.StandIn;

/**
 * Stand-in for the GDT ad SDK (com.qq.e): the SDK's banner view. loadAD shows a placeholder
 * creative for a position with an ad (else onNoAD); with a refresh interval set, it loads again
 * every interval.
 */
public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private int refresh;
    private int loads;
    private boolean destroyed;

    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            if (!StandIn.hasAd(posId)) {
                listener.onNoAD(StandIn.noAd(posId));
                return;
            }
            removeAllViews();
            loads++;
            // This stub shows a local placeholder view in place of an ad fetched from the network.
            View creative = StandIn.creative(getContext(), "GDT banner " + posId + " #" + loads);
            creative.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onADClicked();
                }
            });
            addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onADReceive();
            listener.onADExposure();
            if (refresh > 0) {
                StandIn.postDelayed(this, refresh * 1000L);
            }
        }
    };

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void setRefresh(int seconds) {
        refresh = seconds;
        StandIn.cancel(load);
        if (refresh > 0 && loads > 0) {
            StandIn.postDelayed(load, refresh * 1000L);
        }
    }

    public void loadAD() {
        StandIn.cancel(load);
        StandIn.post(load);
    }

    public void destroy() {
        destroyed = true;
        StandIn.cancel(load);
    }
}
