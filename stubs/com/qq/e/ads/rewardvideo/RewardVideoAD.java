package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.StandIn;

/**
 * Stand-in for the GDT ad SDK (com.qq.e): reward video. loadAD loads an ad valid for 30 minutes
 * for a position with an ad (else onError); showAD "plays" it in a dialog for five seconds, then
 * grants the reward; the dialog's close button closes it.
 */
public class RewardVideoAD {
    private static final long PLAY_TIME = 5000;
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private long expireAt;
    private boolean shown;
    private Dialog dialog;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!StandIn.hasAd(posId)) {
                    listener.onError(StandIn.noAd(posId));
                    return;
                }
                shown = false;
                // A fixed 30 minutes in this stub; the GDT SDK takes the expiry from the ad it is
                // served.
                expireAt = SystemClock.elapsedRealtime() + 30 * 60 * 1000L;
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    public boolean hasShown() {
        return shown;
    }

    public long getExpireTimestamp() {
        return expireAt;
    }

    public void showAD() {
        if (shown || expireAt == 0 || !(context instanceof Activity)) {
            return;
        }
        shown = true;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(context);
        close.setText("×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StandIn.cancel(complete);
                dialog.dismiss();
                listener.onADClose();
            }
        });
        panel.addView(close);
        // A plain panel stands in for the video, and completion comes from the PLAY_TIME timer,
        // not from real playback.
        View creative = StandIn.creative(context, "GDT reward video " + posId);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClick();
            }
        });
        panel.addView(creative);
        dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(panel);
        dialog.show();
        listener.onADShow();
        listener.onADExpose();
        StandIn.postDelayed(complete, PLAY_TIME);
    }

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            listener.onVideoComplete();
            listener.onReward();
        }
    };
}
