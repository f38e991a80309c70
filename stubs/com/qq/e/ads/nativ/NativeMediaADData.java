package com.qq.e.ads.nativ;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.StandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GDT ad SDK (com.qq.e): one native video ad of an app (pattern 2). Its video is
 * a placeholder panel bound into the caller's media view that "plays" for DURATION ms of the main
 * looper's clock; a click starts the app's download (status 4).
 */
public class NativeMediaADData {
    public static final long DURATION = 5000;
    private final String title;
    private NativeMediaAD.NativeMediaADListener listener;
    private MediaListener mediaListener;
    private boolean videoLoaded;
    private boolean bound;
    private boolean playing;
    private long progress;
    private long startedAt;
    private int appStatus;
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            playing = false;
            progress = DURATION;
            if (mediaListener != null) {
                mediaListener.onVideoComplete();
            }
        }
    };

    NativeMediaADData(String title, NativeMediaAD.NativeMediaADListener listener) {
        this.title = title;
        this.listener = listener;
    }

    public int getAdPatternType() {
        return 2;
    }

    public boolean isVideoAD() {
        return true;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return "stand-in video ad";
    }

    public String getIconUrl() {
        return "";
    }

    /**
     * Always empty in this stub, like getIconUrl and getImgList; the GDT SDK gives the served ad's
     * picture addresses.
     */
    public String getImgUrl() {
        return "";
    }

    public List<String> getImgList() {
        return new ArrayList<>();
    }

    public boolean isAPP() {
        return true;
    }

    public int getAPPStatus() {
        return appStatus;
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void preLoadVideo() {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                videoLoaded = true;
                if (listener != null) {
                    listener.onADVideoLoaded(NativeMediaADData.this);
                }
            }
        });
    }

    public void onExposured(View view) {
        if (listener != null) {
            listener.onADExposure(this);
        }
    }

    public void onClicked(View view) {
        if (listener != null) {
            listener.onADClicked(this);
            // Only the status changes here and nothing is downloaded; the GDT SDK starts a real
            // download.
            appStatus = 4;
            listener.onADStatusChanged(this);
        }
    }

    public void bindView(ViewGroup mediaView, boolean useDefaultController) {
        bound = true;
        mediaView.removeAllViews();
        mediaView.addView(StandIn.creative(mediaView.getContext(), title), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void play() {
        if (playing || progress >= DURATION) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        StandIn.postDelayed(complete, DURATION - progress);
        if (mediaListener != null) {
            mediaListener.onVideoStart();
        }
    }

    public void stop() {
        if (playing) {
            StandIn.cancel(complete);
            progress = getProgress();
            playing = false;
            if (mediaListener != null) {
                mediaListener.onVideoPause();
            }
        }
    }

    public void resume() {
        if (bound) {
            play();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getDuration() {
        return DURATION;
    }

    public long getProgress() {
        return playing ? Math.min(DURATION, progress + SystemClock.uptimeMillis() - startedAt) : progress;
    }

    /**
     * Ignored in this stub, so there is no sound to switch; the GDT SDK turns the video's volume
     * on or off.
     */
    public void setVolumeOn(boolean volumeOn) {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onScroll(int position, View view) {
    }

    public void destroy() {
        stop();
        listener = null;
        mediaListener = null;
    }
}
