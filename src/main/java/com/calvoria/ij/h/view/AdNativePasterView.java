/*
 * Draws a black video-paster frame whose children are the media area, a count-down label at top
 * right and a close button at top left. One main-thread handler drives a single tick chain that
 * shares the bound ad data and the close delay. While the video plays, the label shows the time
 * left in the video. Otherwise the label counts down the delay and then shows the close button.
 * Binding a video hooks its start, complete and error events to restart the tick, show the button
 * and forward each event to the paster listener.
 */
package com.calvoria.ij.h.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.util.DeUtil;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

/**
 * Base of the video pasters: the ad's picture, or its video in mediaView, with a count-down and a
 * close button (buttonView). A bound video counts down its remaining seconds and shows the close
 * button when it ends; otherwise the close button shows after the close delay.
 */
public abstract class AdNativePasterView extends FrameLayout {
    public FrameLayout mediaView;
    public View mTextCountDown;
    public TextView buttonView;
    private NativeMediaADData adData;
    /**
     * The close delay in seconds left; -1 means no timer, so the button waits for the video to end
     * or fail.
     */
    private int closeIn = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            TextView countDown = (TextView) mTextCountDown;
            if (adData != null && adData.isPlaying()) {
                // The remaining milliseconds are rounded up to whole seconds, e.g. duration 15000
                // and progress 12300 give (2700 + 999) / 1000 = 3, shown as "3s". The close delay
                // is not decremented while the video plays.
                countDown.setText((adData.getDuration() - adData.getProgress() + 999) / 1000 + "s");
            } else if (closeIn > 0) {
                // The label shows the value first and then decrements it. A delay of 3 shows "3s",
                // "2s" and "1s" a second apart, and the button appears on the fourth tick.
                countDown.setText(closeIn-- + "s");
            } else {
                // A negative delay ends the chain without touching the label; onVideoStart or
                // setDelayShowClosed starts it again.
                if (closeIn == 0) {
                    countDown.setText("");
                    buttonView.setVisibility(VISIBLE);
                }
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    public AdNativePasterView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        mediaView = new FrameLayout(context);
        mediaView.setVisibility(GONE);
        // The 200dp height is only a start; setMediaViewLayoutParams replaces it.
        addView(mediaView, new LayoutParams(LayoutParams.MATCH_PARENT, DeUtil.dip2px(context, 200)));
        TextView countDown = new TextView(context);
        countDown.setId(generateViewId());
        countDown.setTextColor(Color.WHITE);
        addView(countDown, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        mTextCountDown = countDown;
        buttonView = new TextView(context);
        buttonView.setId(generateViewId());
        buttonView.setText("╳");
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setTextColor(Color.WHITE);
        buttonView.setBackgroundColor(Color.parseColor("#80000000"));
        buttonView.setVisibility(GONE);
        addView(buttonView, new LayoutParams(DeUtil.dip2px(context, 28), DeUtil.dip2px(context, 28), Gravity.TOP | Gravity.LEFT));
    }

    /** The picture or video keeps 16:9 of the width upright and fills the screen's height sideways. */
    public void setMediaViewLayoutParams(int orientation) {
        int width = getResources().getDisplayMetrics().widthPixels;
        // Integer arithmetic truncates, e.g. a width of 1080 px gives 1080 * 9 / 16 = 607 px.
        int height = orientation == Configuration.ORIENTATION_LANDSCAPE ? LayoutParams.MATCH_PARENT : width * 9 / 16;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child except the label and the close button is resized, so media views a
            // subclass adds are resized too.
            if (child != mTextCountDown && child != buttonView) {
                child.getLayoutParams().height = height;
                child.requestLayout();
            }
        }
    }

    /** Shows the close button after s seconds (0 now); a negative delay waits for the video's end. */
    public void setDelayShowClosed(int s) {
        closeIn = s;
        if (s >= 0) {
            // The pending tick is removed before posting so that only one chain runs; two chains
            // would each decrement the delay and count down twice as fast.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    public void bindMediaView(NativeMediaADData data, boolean autoPlay, boolean volumeOn, boolean useDefaultController,
                              final ADNativeMediaPasterListener listener) {
        // The listener is called without a null check, so callers must pass one.
        adData = data;
        mediaView.setVisibility(VISIBLE);
        // The video is bound and its listener set before play, so the start event reaches this
        // listener.
        data.bindView(mediaView, useDefaultController);
        data.setVolumeOn(volumeOn);
        data.setMediaListener(new MediaListener() {
            @Override
            public void onVideoStart() {
                handler.removeCallbacks(tick);
                // The tick restarts on every start, including after a pause, so the label tracks
                // the video's progress again.
                handler.post(tick);
                listener.onPlayStart();
            }

            @Override
            public void onVideoPause() {
                listener.onPlayStop();
            }

            @Override
            public void onVideoComplete() {
                ((TextView) mTextCountDown).setText("");
                buttonView.setVisibility(VISIBLE);
                listener.onPlayComplete();
            }

            @Override
            public void onVideoError(AdError error) {
                buttonView.setVisibility(VISIBLE);
                listener.onPlayError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        });
        if (autoPlay) {
            data.play();
        }
    }

    public void playResume() {
        // Before bindMediaView these calls do nothing.
        if (adData != null) {
            adData.resume();
        }
    }

    public void playStop() {
        if (adData != null) {
            adData.stop();
        }
    }
}
