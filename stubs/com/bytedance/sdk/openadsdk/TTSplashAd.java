package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk, an outside ad SDK and its servers): a splash ad. Its view draws its own skip control; once on screen it shows for five seconds
 * and then times over, or is skipped.
 */
public class TTSplashAd {
    private static final long SHOW_TIME = 5000;
    private final FrameLayout view;
    private AdInteractionListener listener;
    private boolean over;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            end(false);
        }
    };

    TTSplashAd(Context context, String codeId) {
        view = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // the show is reported after the caller has had the chance to set its listener
                StandIn.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdShow(view, 3);
                        }
                    }
                });
                StandIn.postDelayed(timeOver, SHOW_TIME);
            }
        };
        View creative = StandIn.creative(context, "TT splash " + codeId);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(view, 3);
                }
            }
        });
        view.addView(creative, new FrameLayout.LayoutParams(-1, -1));
        TextView skip = new TextView(context);
        skip.setText("skip");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end(true);
            }
        });
        view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
    }

    private void end(boolean skipped) {
        StandIn.cancel(timeOver);
        if (over || listener == null) {
            return;
        }
        over = true;
        if (skipped) {
            listener.onAdSkip();
        } else {
            listener.onAdTimeOver();
        }
    }

    public View getSplashView() {
        return view;
    }

    /**
     * Always 3 in this stub, whatever the ad, unlike the TT SDK.
     */
    public int getInteractionType() {
        return 3;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }
}
