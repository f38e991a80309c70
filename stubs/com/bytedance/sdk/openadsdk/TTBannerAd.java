package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk, an outside ad SDK and its servers): a banner ad and its view; with a slide interval it shows the next creative each interval. */
public class TTBannerAd {
    private final FrameLayout view;
    private final String codeId;
    private AdInteractionListener listener;
    private int slides;
    private long interval;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            show();
            if (interval > 0) {
                StandIn.postDelayed(this, interval);
            }
        }
    };

    TTBannerAd(Context context, String codeId) {
        this.codeId = codeId;
        view = new FrameLayout(context);
        show();
    }

    private void show() {
        slides++;
        view.removeAllViews();
        View creative = StandIn.creative(view.getContext(), "TT banner " + codeId + " #" + slides);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(view, 3);
                }
            }
        });
        view.addView(creative, new FrameLayout.LayoutParams(-1, -1));
        if (listener != null) {
            listener.onAdShow(view, 3);
        }
    }

    public View getBannerView() {
        return view;
    }

    public void setSlideIntervalTime(int ms) {
        interval = ms;
        StandIn.cancel(slide);
        if (interval > 0) {
            StandIn.postDelayed(slide, interval);
        }
    }

    /**
     * The listener is dropped in this stub, so no download progress is reported, unlike the TT SDK
     * for app-download ads.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setBannerInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Always 3 in this stub, whatever the ad, unlike the TT SDK.
     */
    public int getInteractionType() {
        return 3;
    }
}
