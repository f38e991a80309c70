package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk, an outside ad SDK and its servers): an interaction (interstitial) ad, shown in a dialog with a close button. */
public class TTInteractionAd {
    private final String codeId;
    private AdInteractionListener listener;

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdDismiss();

        void onAdShow();
    }

    TTInteractionAd(String codeId) {
        this.codeId = codeId;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Always 3 in this stub, whatever the ad; the TT SDK reports each ad's own interaction type.
     */
    public int getInteractionType() {
        return 3;
    }

    /**
     * Ignored in this stub, so no app download progress is reported, unlike the TT SDK.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void showInteractionAd(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(activity);
        close.setText("×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onAdDismiss();
                }
            }
        });
        panel.addView(close);
        View creative = StandIn.creative(activity, "TT interstitial " + codeId);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        panel.addView(creative);
        dialog.setCancelable(false);
        dialog.setContentView(panel);
        dialog.show();
        if (listener != null) {
            listener.onAdShow();
        }
    }
}
