/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer 2.9-2.11, not served here): only the
 * members that NewsVideoView calls. Playback hands on to the platform android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Shows the player's video on a TextureView under the view's own children (its controls).
 */
public class PlayerView extends FrameLayout {

    private final TextureView textureView;
    private SimpleExoPlayer player;
    private Surface surface;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Unlike ExoPlayer's PlayerView, which renders into a SurfaceView by default, this stub
        // always uses a TextureView.
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (player != null) {
                    player.setVideoSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (player != null) {
                    player.setVideoSurface(null);
                }
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Unlike ExoPlayer's PlayerView, this stub adds no built-in playback controls.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        if (player != null && surface != null) {
            player.setVideoSurface(surface);
        }
    }

    public Player getPlayer() {
        return player;
    }

    public View getVideoSurfaceView() {
        return textureView;
    }

    /**
     * This stub ignores the flag, unlike ExoPlayer, which keeps the last frame shown across player
     * resets.
     */
    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
    }

    /**
     * This stub ignores the timeout, since it has no built-in controller to hide.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }
}
