package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk, an outside ad SDK and its servers): a reward video. Shown, it "plays" in a full-screen dialog for five seconds, then completes
 * and verifies the reward; the dialog's close button closes it.
 */
public class TTRewardVideoAd {
    private static final long PLAY_TIME = 5000;
    private final String codeId;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        /**
         * Never called in this stub; the TT SDK calls it when playback fails.
         */
        void onVideoError();

        void onRewardVerify(boolean verify, int amount, String name);
    }

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 3, "reward");
        }
    };

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored in this stub, so no app download progress is reported.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public int getInteractionType() {
        return 3;
    }

    public void showRewardVideoAd(Activity activity) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(activity);
        close.setText("×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StandIn.cancel(complete);
                dialog.dismiss();
                listener.onAdClose();
            }
        });
        panel.addView(close);
        View creative = StandIn.creative(activity, "TT reward video " + codeId);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdVideoBarClick();
            }
        });
        panel.addView(creative);
        dialog.setCancelable(false);
        dialog.setContentView(panel);
        dialog.show();
        listener.onAdShow();
        StandIn.postDelayed(complete, PLAY_TIME);
    }
}
