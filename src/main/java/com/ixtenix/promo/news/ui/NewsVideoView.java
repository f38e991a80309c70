/*
 * Plays one news video with ExoPlayer inside this PlayerView: start stores the URI and listener
 * and builds the player once, restoring the saved mute choice and pushing the sound toggle below
 * any top display obstruction. Player state changes flow back to the listener: becoming ready to
 * play at the very start signals a start, and reaching the end reports a completion percentage and
 * then releases the player. The sound toggle switches between muted and 0.8 volume and saves the
 * choice; callers pause or resume through setPlayWhenReady and free the player with releasePlayer.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.OnNewsVideoController;
import com.ixtenix.promo.news.R;

public class NewsVideoView extends PlayerView {
    private static final String TAG = "NewsVideoViewNew";
    private static final String VIDEO_NEWS_GROUP = "NewsHelper.VideoNews";
    /**
     * Sound counts as on when this key has never been saved.
     */
    private static final String VIDEO_NEWS_SOUND_PREF = "soundPreference";
    private SimpleExoPlayer player;
    private OnNewsVideoController onNewsVideoController;
    private String videoUri;
    private AppCompatImageView soundToggle;
    private SharedPreferences prefs;
    /**
     * Lets getPlayerCompleteRate still report 100 after the player has been released at the end.
     */
    private boolean videoCompleted;

    public NewsVideoView(Context context) {
        super(context);
    }

    public NewsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A call while a player exists only replaces the URI and listener; the new URI is not loaded.
     */
    public void start(String videoUri, OnNewsVideoController onNewsVideoController) {
        this.videoUri = videoUri;
        this.onNewsVideoController = onNewsVideoController;
        if (player == null) {
            initializePlayer();
        }
    }

    private void initializePlayer() {
        Logger.debug(TAG, "Initializing video view player");

        prefs = getContext().getSharedPreferences(VIDEO_NEWS_GROUP, Context.MODE_PRIVATE);

        // Keeps the last frame visible while the player is reset.
        setKeepContentOnPlayerReset(true);

        soundToggle = findViewById(R.id.news_image_sound);

        player = ExoPlayerFactory.newSimpleInstance(getContext());
        // With sound on the player keeps its default volume; muted sets it to 0.
        if (prefs.getBoolean(VIDEO_NEWS_SOUND_PREF, true)) {
            soundToggle.setImageResource(R.drawable.news_sound_on);
        } else {
            soundToggle.setImageResource(R.drawable.news_sound_off);
            player.setVolume(0f);
        }
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Start is reported only at a 0 percent position, so resuming mid-video does not
                // report it again.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    if (getPlayerCompleteRate() == 0f) {
                        onNewsVideoController.onVideoStarted();
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    // The rate is read while the player still exists, which gives the real
                    // percentage, before the flag is set and the player released.
                    onNewsVideoController.onVideoCompleted(getPlayerCompleteRate());
                    videoCompleted = true;
                    releasePlayer();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        soundToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSoundVolume();
            }
        });

        setPlayer(player);
        // A timeout of 0 keeps the playback controls from hiding on their own.
        setControllerShowTimeoutMs(0);
        handleObstructions();

        MediaSource videoSource = buildMediaSource(Uri.parse(videoUri));
        // Both flags reset position and state, so playback starts from the beginning.
        player.prepare(videoSource, true, true);
    }

    /**
     * Progressive media read through extractors, with a user agent built from the
     * "videoNewsPlayer" label.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return new ExtractorMediaSource.Factory(
                new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "videoNewsPlayer")))
                .setExtractorsFactory(new DefaultExtractorsFactory()).
                        createMediaSource(uri);
    }

    private void handleObstructions() {
        DisplayObstructionsInfo displayObstructionsInfo = DisplayObstructionsHelper.getDisplayObstructionsInfo();
        if (displayObstructionsInfo != null) {
            // Only the top margin moves, to the safe-area top; left insets are not applied here.
            if (displayObstructionsInfo.hasObstructions()) {
                int safeAreaTop = DisplayObstructionsHelper.getSafeAreaTop();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) soundToggle.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, safeAreaTop, layoutParams.rightMargin, layoutParams.bottomMargin);
                soundToggle.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The saved preference, not the player's volume, decides the direction; unmuting sets 0.8, not
     * full volume, and nothing changes when there is no player.
     */
    private void toggleSoundVolume() {
        SharedPreferences prefs = getContext().getSharedPreferences(VIDEO_NEWS_GROUP, Context.MODE_PRIVATE);
        boolean isSoundOn = prefs.getBoolean(VIDEO_NEWS_SOUND_PREF, true);
        if (player != null) {
            if (isSoundOn) {
                //mute from current state
                player.setVolume(0);
                //save current state
                prefs.edit().putBoolean(VIDEO_NEWS_SOUND_PREF, false).apply();
                soundToggle.setImageResource(R.drawable.news_sound_off);
            } else {
                //Unmute
                player.setVolume(0.8f);
                //save current state
                prefs.edit().putBoolean(VIDEO_NEWS_SOUND_PREF, true).apply();
                soundToggle.setImageResource(R.drawable.news_sound_on);
            }
        }
    }

    /**
     * Percentage of the position over the duration, e.g. 15000 ms of 60000 gives 25; with no
     * player it is 100 after completion, else 0.
     */
    public float getPlayerCompleteRate() {
        float rate = 0f;
        if (player != null) {
            long duration = player.getDuration();
            rate = 1f * player.getCurrentPosition() / duration * 100;
        } else if (videoCompleted) {
            rate = 100;
        }
        return rate;
    }

    /**
     * Clearing the field makes setPlayWhenReady and the sound toggle do nothing, and lets a later
     * start build a new player.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }


}
