package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.StandIn;

/**
 * Stand-in for the GDT ad SDK (com.qq.e): interstitial. loadAD answers onADReceive for a position
 * with an ad (else onNoAD); show puts the placeholder creative with a close button in a dialog.
 */
public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private boolean loaded;
    private Dialog dialog;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                loaded = StandIn.hasAd(posId);
                if (loaded) {
                    listener.onADReceive();
                } else {
                    listener.onNoAD(StandIn.noAd(posId));
                }
            }
        });
    }

    public void show() {
        show(activity);
    }

    public void show(Activity host) {
        if (!loaded || dialog != null) {
            return;
        }
        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(host);
        close.setText("×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
                listener.onADClosed();
            }
        });
        panel.addView(close);
        // This stub shows a placeholder creative in place of a fetched ad.
        View creative = StandIn.creative(host, "GDT interstitial " + posId);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        panel.addView(creative);
        dialog = new Dialog(host);
        dialog.setCancelable(false);
        dialog.setContentView(panel);
        dialog.show();
        listener.onADOpened();
        listener.onADExposure();
    }

    public void showAsPopupWindow() {
        show(activity);
    }

    public void showAsPopupWindow(Activity host) {
        show(host);
    }

    public void destroy() {
        loaded = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
