/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer 2.9-2.11, not served here): only the
 * members that NewsVideoView calls. Playback hands on to the platform android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one media source with a MediaPlayer and reports its states (ready, ended) to the
 * listeners, like ExoPlayer does.
 */
public class SimpleExoPlayer implements Player {

    private final Context context;
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private boolean prepared;
    private int state = STATE_IDLE;
    private float volume = 1f;
    private Surface surface;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Unlike ExoPlayer, where resetPosition false keeps the old position, this stub ignores
     * resetPosition and resetState and always starts a fresh MediaPlayer from the beginning.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseMediaPlayer();
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(volume, volume);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playWhenReady) {
                    mp.start();
                }
                setState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ExoPlaybackException error = new ExoPlaybackException(new Exception("MediaPlayer error " + what + "/" + extra));
                for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                    listener.onPlayerError(error);
                }
                setState(STATE_IDLE);
                return true;
            }
        });
        try {
            Uri uri = mediaSource.getUri();
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                mediaPlayer.setDataSource(uri.getPath());
            } else {
                mediaPlayer.setDataSource(context, uri);
            }
            // Unlike ExoPlayer, which reports onTimelineChanged, onTracksChanged and
            // onLoadingChanged while it prepares, this stub only ever calls onPlayerStateChanged
            // and onPlayerError.
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            ExoPlaybackException error = new ExoPlaybackException(e);
            for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                listener.onPlayerError(error);
            }
            setState(STATE_IDLE);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    @Override
    public void seekTo(long positionMs) {
        // Unlike ExoPlayer, which keeps a seek made before preparing, this stub drops it; it also
        // never calls onSeekProcessed.
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == STATE_ENDED) {
                setState(STATE_READY);
                if (playWhenReady) {
                    mediaPlayer.start();
                }
            }
        }
    }

    @Override
    public long getDuration() {
        // Unlike ExoPlayer, which returns C.TIME_UNSET while the duration is unknown, this stub
        // returns 0.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void stop() {
        if (prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
        setState(STATE_IDLE);
    }

    public void release() {
        releaseMediaPlayer();
        listeners.clear();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : new ArrayList<EventListener>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
