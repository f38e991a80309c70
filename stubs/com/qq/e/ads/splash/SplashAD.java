package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.StandIn;

/**
 * Stand-in for the GDT ad SDK (com.qq.e): splash ad, loaded as it is created. For a position
 * with an ad it puts the placeholder creative in the container, counts five seconds down (a tick
 * a second) and is dismissed at the end or on a click of the skip view; else onNoAD.
 */
public class SplashAD {
    private static final long SHOW_TIME = 5000;
    private final SplashADListener listener;
    private long remaining = SHOW_TIME;
    private boolean dismissed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                dismiss();
                return;
            }
            listener.onADTick(remaining);
            remaining -= 1000;
            StandIn.postDelayed(this, 1000);
        }
    };

    public SplashAD(final Activity activity, final ViewGroup container, final View skipView, String appId,
                    final String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!StandIn.hasAd(posId)) {
                    SplashAD.this.listener.onNoAD(StandIn.noAd(posId));
                    return;
                }
                View creative = StandIn.creative(activity, "GDT splash " + posId);
                creative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SplashAD.this.listener.onADClicked();
                    }
                });
                container.addView(creative, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                if (skipView != null) {
                    skipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }
                SplashAD.this.listener.onADPresent();
                SplashAD.this.listener.onADExposure();
                tick.run();
            }
        });
    }

    private void dismiss() {
        StandIn.cancel(tick);
        if (!dismissed) {
            dismissed = true;
            listener.onADDismissed();
        }
    }
}
