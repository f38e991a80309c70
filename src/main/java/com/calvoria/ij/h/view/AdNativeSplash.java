/*
 * Shows a full-screen splash from a native ad, with the ad's picture, a small platform logo at the
 * bottom right and an optional skip view. Attaching to a window starts a one-second tick that
 * reports the time left to the listener. Detaching pauses the countdown. The countdown ends
 * through dismiss, which fires onDismissed at most once.
 */
package com.calvoria.ij.h.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.util.DeUtil;

/**
 * Splash built from a native ad: the ad's picture over the whole container and the platform's
 * logo. Once on screen it counts down five seconds, telling the listener each second, and is
 * dismissed at the end or when the skip view is clicked.
 */
public class AdNativeSplash extends FrameLayout {
    private static final long SHOW_TIME = 5000;
    private final ImageView imageView;
    private final ImageView logoView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADSplashListener listener;
    /**
     * Not reset on detach, so reattaching resumes from where the count stopped.
     */
    private long remaining = SHOW_TIME;
    private boolean dismissed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // From 5000 the listener gets onTick with 5000, 4000, 3000, 2000 and 1000. The sixth
            // run sees 0 and dismisses, about five seconds after attach.
            if (remaining <= 0) {
                dismiss();
                return;
            }
            if (listener != null) {
                listener.onTick(remaining);
            }
            remaining -= 1000;
            handler.postDelayed(this, 1000);
        }
    };

    public AdNativeSplash(Context context) {
        super(context);
        imageView = AdNative1Image2Text.newImage(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        logoView = new ImageView(context);
        LayoutParams logoParams = new LayoutParams(DeUtil.dip2px(context, 30), DeUtil.dip2px(context, 14));
        logoParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT;
        addView(logoView, logoParams);
    }

    public void setImageScaleType(boolean stretch) {
        // FIT_XY stretches the picture to the view and may distort it; CENTER_CROP keeps its
        // aspect and crops the overflow.
        imageView.setScaleType(stretch ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
    }

    public void setSkipView(View skipView) {
        if (skipView != null) {
            // This replaces any click listener the skip view already had. A null skip view is
            // ignored, and the splash then ends only by its countdown.
            skipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public void setListener(ADSplashListener listener) {
        this.listener = listener;
    }

    public void setImage(String url) {
        AdNative1Image2Text.loadImage(imageView, url);
    }

    public void setLogoImage(String url) {
        AdNative1Image2Text.loadImage(logoView, url);
    }

    public void setLogoImage(Bitmap logo) {
        logoView.setImageBitmap(logo);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void dismiss() {
        // Removing the tick first means a skip also stops the countdown. The dismissed flag keeps
        // a skip followed by the end of the countdown from firing onDismissed twice.
        handler.removeCallbacks(tick);
        if (!dismissed) {
            dismissed = true;
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }
}
