/*
 * Shows one promo news page: a background creative image, an optional overlay image, a styled play
 * button and an optional video, all inside a transparent layout inflated by createView. The
 * background image is polled until its handler finishes, decoded off the main thread and applied
 * on it; only then does the overlay start loading and the play button get styled. A panoramic
 * background is scaled to the view's height and slid sideways by gyroscope or accelerometer
 * readings while the page is visible. Playback, tap, visibility and failure events are reported to
 * the NewsInteraction, and layout results go to the optional page callback.
 */
package com.ixtenix.promo.news.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatButton;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsButtonType;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.OnNewsVideoController;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

import java.util.Locale;

public class NewsPageFragment implements SensorEventListener, OnNewsVideoController {
    /**
     * Converts SensorEvent timestamps, which are in nanoseconds, to seconds in rotateImage.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    private Activity newsActivity;
    private NewsInteraction newsInteraction;
    private NewsContext newsContext;
    private NewsCreativeHandler creativeHandler;
    private OnNewsController callback;
    private OnNewsPageController pageCallback;
    private ViewGroup rootView;
    private AppCompatButton buttonPlay;
    private NewsVideoView newsVideoView;
    private ProgressBar progressBar;
    private ImageView imageViewBackground;
    private ImageView imageViewOverlay;
    private GestureDetector gestureDetector;
    /**
     * Multiplier for the play button's size and bottom margin; adjustCustomLayout sets it for
     * portrait images, and initializePlayButton applies it when it is not 1.
     */
    private float buttonPlayScale = 1.0f;
    private boolean autoAdjustView;
    private boolean viewAdjusted;
    private int adjustedWidth = 0;
    private boolean panoramicView;
    private SensorManager sensorManager;
    private boolean panoramicValidated, preferGyro, isVisible;
    /**
     * Panning state: the background's resting X, the largest allowed offset either way, the
     * current offset, and the previous sensor timestamp (0 means no earlier reading).
     */
    private float sensorTimestamp, imageViewBackgroundX, imageViewBackgroundOffsetMax, imageViewBackgroundOffset;
    /**
     * Set by pausePlayer(true) and cleared by startPlaying; it stops setUserVisibleHint from
     * resuming a video the page paused itself.
     */
    private boolean videoPaused;

    /**
     * A one-element array so the decode thread in setCreative can store its result. Background and
     * overlay decodes both write it, so it holds whichever finished last, and that bitmap is the
     * one clearView recycles.
     */
    final Bitmap[] bitmap = new Bitmap[1];

    public NewsPageFragment(Activity activity, NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler creativeHandler, OnNewsController callback) {
        this.newsActivity = activity;
        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.creativeHandler = creativeHandler;
        this.callback = callback;
        // Read once here, so a page's panoramic mode cannot change after construction.
        this.panoramicView = creativeHandler.getNewsCreativeData().isPanoramicView();
    }

    public View createView(final LayoutInflater layoutInflater, ViewGroup container) {
        rootView = (ViewGroup) layoutInflater.inflate(R.layout.news_page, container, false);
        rootView.setBackgroundColor(Color.TRANSPARENT);
        // The new page is added to the container right away, before the creatives load.
        container.addView(rootView);

        // With any of these three missing, the page stays an empty transparent layout with no
        // touch handling, images or player.
        if (newsInteraction != null && newsContext != null && creativeHandler != null) {
            gestureDetector = new GestureDetector(newsActivity,new SingleTapConfirm());
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch goes to the gesture detector, and returning true keeps the rest
                    // of the gesture coming here, so only SingleTapConfirm decides what counts as
                    // a click.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            buttonPlay = (AppCompatButton) rootView.findViewById(R.id.button_play);
            initializeProgressBar();
            initializeCreatives();
            // Must follow initializeCreatives, because initializePlayer hides imageViewBackground,
            // which that method looks up.
            initializePlayer();
        }

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initializePlayer() {
        newsVideoView = (NewsVideoView) rootView.findViewById(R.id.player_view);
        // Video is used only when the creative has a URL and its video handler reports ready;
        // otherwise the static images stay visible.
        if (creativeHandler.getNewsCreativeData().getVideoUrl() != null && creativeHandler.getVideoHandler().isReady()) {
            newsVideoView.setVisibility(View.VISIBLE);
            imageViewBackground.setVisibility(View.INVISIBLE);
            newsVideoView.start(creativeHandler.getVideoUriString(), this);
            // The video view receives its own touches, so it forwards them to the shared detector
            // as well, letting taps on the video open the creative too.
            newsVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    public void releasePlayer(boolean userInteraction) {
        if (newsVideoView != null) {
            // A close is reported only when the release comes from the user and a ready video was
            // present, with the completion rate truncated to an int.
            if (userInteraction && creativeHandler.getVideoHandler() != null && creativeHandler.getVideoHandler().isReady()) {
                newsInteraction.videoClosed(newsContext, (int) newsVideoView.getPlayerCompleteRate(), creativeHandler);
            }
            newsVideoView.releasePlayer();
        }
    }

    public void pausePlayer(boolean hasVideoPaused) {
        if (newsVideoView != null) {
            if (hasVideoPaused) {
                videoPaused = true;
                // The static creative is swapped back in only when the player draws into a
                // TextureView; with any other surface the page's views are left as they are.
                if (newsVideoView.getVideoSurfaceView() instanceof TextureView) {
                    imageViewBackground.setVisibility(View.VISIBLE);
                    buttonPlay.setVisibility(View.VISIBLE);
                    if (creativeHandler.getOverlayImageHandler() != null) {
                        imageViewOverlay.setVisibility(View.VISIBLE);
                    }
                    newsVideoView.setVisibility(View.INVISIBLE);
                }
            } else {
                // Stops playback and leaves videoPaused unchanged, so a later visibility change
                // can resume the video.
                newsVideoView.setPlayWhenReady(false);
            }
        }
    }

    public void startPlaying() {
        if (newsVideoView != null && creativeHandler.getVideoHandler() != null && creativeHandler.getVideoHandler().isReady()) {
            // Runs initializePlayer again so the video view is visible and restarted, then rewinds
            // to the start and hides the button and overlay before playing.
            initializePlayer();
            videoPaused = false;
            newsVideoView.getPlayer().seekTo(0);
            imageViewOverlay.setVisibility(View.INVISIBLE);
            buttonPlay.setVisibility(View.INVISIBLE);
            newsVideoView.setPlayWhenReady(true);
        }
    }

    private void initializeProgressBar() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Tints the spinner white; it stays visible until setImageBitmap hides it.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(newsActivity,R.color.white), PorterDuff.Mode.SRC_ATOP);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initializePlayButton() {
        // Defaults are used for any button type the switch does not list: the LILA style with
        // white text.
        int buttonResource = R.style.LilaButton;
        int textColor = R.color.white;

        switch (creativeHandler.getNewsCreativeData().getButtonType()) {
            case SKY:
                buttonResource = R.style.SkyButton;
                textColor = R.color.button_text_style_sky;
                break;
            case BLUE:
                buttonResource = R.style.BlueButton;
                break;
            case BLUE_WHITE:
                buttonResource = R.style.BlueWhiteButton;
                break;
            case BLUE_GRADIENT:
                buttonResource = R.style.BlueGradientButton;
                break;
            case BLUE_RED:
                buttonResource = R.style.BlueRedButton;
                break;
            case DEEP_BLUE:
                buttonResource = R.style.DeepBlueButton;
                break;
            case DARK_BLUE:
                buttonResource = R.style.DarkBlueButton;
                break;
            case NAVY_BLUE:
                buttonResource = R.style.NavyBlueButton;
                break;
            case PINK:
                buttonResource = R.style.PinkButton;
                break;
            case PINK_WHITE:
                buttonResource = R.style.PinkWhiteButton;
                break;
            case LILA:
                buttonResource = R.style.LilaButton;
                break;
            case VIOLET:
                buttonResource = R.style.VioletButton;
                break;
            case VIOLET_WHITE:
                buttonResource = R.style.VioletWhiteButton;
                break;
            case RED:
                buttonResource = R.style.RedButton;
                break;
            case LIGHT_RED:
                buttonResource = R.style.LightRedButton;
                break;
            case BORDEAUX:
                buttonResource = R.style.BordeauxButton;
                break;
            case WINE:
                buttonResource = R.style.WineButton;
                break;
            case YELLOW:
                buttonResource = R.style.YellowButton;
                textColor = R.color.button_text_style_yellow;
                break;
            case GOLD:
                buttonResource = R.style.GoldButton;
                textColor = R.color.button_text_style_gold;
                break;
            case WHITE:
                buttonResource = R.style.WhiteButton;
                textColor = R.color.button_text_style_white;
                break;
            case WHITE_RED:
                buttonResource = R.style.WhiteRedButton;
                textColor = R.color.button_text_style_white_red;
                break;
            case WHITE_BLACK:
                buttonResource = R.style.WhiteBlackButton;
                textColor = R.color.button_text_style_white_black;
                break;
            case GREY:
                buttonResource = R.style.GreyButton;
                textColor = R.color.button_text_style_grey;
                break;
            case ORANGE:
                buttonResource = R.style.OrangeButton;
                break;
            case GREEN:
                buttonResource = R.style.GreenButton;
                break;
            case TOM_GREEN:
                buttonResource = R.style.TomGreenButton;
                break;
            case BLACK:
                buttonResource = R.style.BlackButton;
                break;
            case NO_BUTTON:
                // -1 marks "no style"; the check below then removes the button background instead
                // of creating a themed drawable.
                buttonResource = -1;
                textColor = R.color.button_text_style_nobutton;
                break;
        }

        String playButtonText = creativeHandler.getNewsCreativeData().getButtonText();
        // The chosen style becomes this wrapper's theme, so the shared button_default vector
        // drawable is drawn in that style's colours.
        ContextThemeWrapper drawableContext = new ContextThemeWrapper(newsActivity,buttonResource);

        // A missing style, or null or empty text, leaves a bare button with no background; its
        // visibility is still set by the checks below.
        if (buttonResource == -1 || playButtonText == null || playButtonText.isEmpty()) {
            buttonPlay.setBackground(null);
        } else {
            buttonPlay.setText(playButtonText);

            if (newsActivity != null) {

                // The bold font is applied only if Util.loadCustomFont returns one; otherwise the
                // button keeps its current typeface.
                Typeface buttonFont  = Util.loadCustomFont(newsActivity.getString(R.string.button_play_bold_typeface),newsActivity.getAssets());
                if (buttonFont != null) {
                    buttonPlay.setTypeface(buttonFont);
                }
                buttonPlay.setTextColor(ContextCompat.getColor(newsActivity,textColor));

                Drawable drawable = VectorDrawableCompat.create(newsActivity.getResources(),R.drawable.button_default, drawableContext.getTheme());
                buttonPlay.setBackground(drawable);

            }
        }

        if (creativeHandler.getNewsCreativeData().getButtonType() != NewsButtonType.NO_BUTTON) {
            buttonPlay.setVisibility(View.VISIBLE);
        }

        // A ready video always hides the button at first, even after the line above showed it; it
        // comes back when the video pauses or completes.
        if (creativeHandler.getVideoHandler() != null && creativeHandler.getVideoHandler().isReady()) {
            buttonPlay.setVisibility(View.INVISIBLE);
        }

        // Example: a scale of 0.8 with a bottom margin of 40 px makes the margin 32 px, so the
        // shrunken button keeps its place relative to the bottom edge.
        if (buttonPlayScale != 1.0f) {
            buttonPlay.setScaleX(buttonPlayScale);
            buttonPlay.setScaleY(buttonPlayScale);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) buttonPlay.getLayoutParams();
            layoutParams.bottomMargin *= buttonPlayScale;
            buttonPlay.setLayoutParams(layoutParams);
        }

        // The pulse starts whatever the button's type or visibility.
        AnimationUtil.pulseXYInfiniteAnimationWithFactor(buttonPlay, 400, 1.15f);
    }

    private void initializeCreatives() {
        imageViewBackground = (ImageView) rootView.findViewById(R.id.image_creative);
        imageViewOverlay = (ImageView) rootView.findViewById(R.id.image_title);

        // With no background handler the default artwork is used and a load failure may be
        // reported; otherwise loading is asynchronous.
        PromoCreativeImageHandler imageHandler = creativeHandler.getBackgroundImageHandler();
        if (imageHandler == null) {
            setDefaultCreative(imageViewBackground,false);
        } else {
            checkIfCreativeIsDone(imageViewBackground,imageHandler,false);
        }
    }

    private void checkIfCreativeIsDone(final ImageView imageView, final PromoCreativeImageHandler h, final boolean overlayImage) {

        // The Handler is tied to the calling thread's Looper; the callers here run on the main
        // thread, so the polling runs there too.
        final Handler handler = new Handler();

        if (!h.isDone()) {

            // Checks every 500 ms until the handler is done, with no limit on the number of
            // checks; then the ready check picks real or default artwork.
            handler.postDelayed(new Runnable(){
                public void run() {
                    if (!h.isDone()) {
                        handler.postDelayed(this, 500);
                    } else {
                        checkIfCreativeIsReady(imageView,h,overlayImage);
                    }
                }
            }, 500);

        } else {
            checkIfCreativeIsReady(imageView,h,overlayImage);
        }

    }

    private void checkIfCreativeIsReady(ImageView imageView, PromoCreativeImageHandler h, boolean overlayImage) {

        // Done but not ready falls back to the default artwork, which may report a load failure.
        if (!h.isReady()) {
            setDefaultCreative(imageView,overlayImage);
        } else {
            setCreative(imageView,h,overlayImage);
        }

    }

    private void setCreative(final ImageView imageView, final PromoCreativeImageHandler handler, final boolean overlayImage) {

        // A new ConstraintSet holds only the overlay's constraints: full width between the
        // parent's left and right edges, natural height, pinned to the top, centre or bottom; any
        // other position is placed at the top.
        if (overlayImage) {

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.constrainHeight(imageView.getId(), ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainWidth(imageView.getId(), ConstraintSet.MATCH_CONSTRAINT);

            switch (creativeHandler.getNewsCreativeData().getOverlayImagePosition()) {
                case TOP:
                    constraintSet.connect(imageView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    break;
                case CENTER:
                    constraintSet.connect(imageView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                    break;
                case BOTTOM:
                    constraintSet.connect(imageView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                    break;
                default:
                    constraintSet.connect(imageView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                    constraintSet.connect(imageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    break;
            }

            constraintSet.applyTo((ConstraintLayout) rootView);
        }

        // Decoding runs on a new thread to keep the main thread responsive; any failure, including
        // running out of memory, leaves the result null so the default artwork is used.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bitmap[0] = UnscaledBitmapLoader.decodeByteArray(handler.getImageData());
                } catch (Throwable e) {
                    Logger.debug("setCreative '%s'",e);
                    bitmap[0] = null;
                }

                // Results are handed back only while an activity is held, since views may only be
                // changed on the main thread.
                if (newsActivity != null) {
                    newsActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap[0] != null) {
                                // Only the background of a panoramic page is scaled for panning;
                                // overlays and other backgrounds are set as decoded.
                                if (!overlayImage && panoramicView) {
                                    adjustAndSetImageBitmap(imageView,bitmap[0]);
                                } else {
                                    setImageBitmap(imageView,bitmap[0]);
                                }

                                if (!overlayImage) {
                                    // Must come before initializePlayButton so that
                                    // buttonPlayScale is set for portrait images before the button
                                    // is sized.
                                    adjustCustomLayout(imageView,bitmap[0]);

                                    // The overlay starts loading only after the background has
                                    // been applied, so the two images never load at the same time.
                                    PromoCreativeImageHandler handler = creativeHandler.getOverlayImageHandler();
                                    if (handler != null) {
                                        checkIfCreativeIsDone(imageViewOverlay,handler,true);
                                    }

                                    // Panoramic pages skip button setup here.
                                    if (!panoramicView) {
                                        initializePlayButton();
                                    }
                                }
                                if (!overlayImage) {
                                    checkAndPostCustomWidth();
                                }
                                if (!overlayImage) {
                                    // Runs once the background is in place; if the page is visible
                                    // and the image is panoramic, sensor panning starts now.
                                    validatePanoramic();
                                }
                            } else {
                                setDefaultCreative(imageView,overlayImage);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private void setDefaultCreative(ImageView imageView, boolean overlayImage) {

        if (!overlayImage) {
            if (newsActivity != null) {
                // The landscape default is used when the resource flag is on and the view is not
                // auto-adjusted; each choice has a zh-CN variant.
                boolean landscapeMarkEnabled = newsActivity.getResources().getBoolean(R.bool.promoNewsLandscapeMark);

                int drawableResource = R.drawable.default_promo_creative;
                if (isZhCnLocale()) {
                    drawableResource = R.drawable.default_promo_creative_cn;
                }
                if (landscapeMarkEnabled && !autoAdjustView) {
                    drawableResource = R.drawable.default_promo_creative_l;
                    if (isZhCnLocale()) {
                        drawableResource = R.drawable.default_promo_creative_l_cn;
                    }
                }

                Drawable imageResource = ContextCompat.getDrawable(newsActivity, drawableResource);

                // The cast assumes the default drawables are bitmap drawables; the bitmap is
                // measured for layout adjustment before it is shown.
                adjustCustomLayout(imageView,((BitmapDrawable) imageResource).getBitmap());
                setImageBitmap(imageView,((BitmapDrawable) imageResource).getBitmap());
            }

            // With default artwork the play button is removed from layout and any overlay image is
            // cleared.
            buttonPlay.setVisibility(View.GONE);

            try {
                imageViewOverlay.setImageBitmap(null);
            } catch (Throwable e) {
                Logger.debug("ImageViewOverlay '%s%",e);
            }

            checkAndPostCustomWidth();
        }

        // Overlay failures skip the image handling above and only reach this report.
        if (canAddEvent(creativeHandler.getNewsCreativeData().getId(), overlayImage)) {
            newsInteraction.textureLoadFailed(newsContext,creativeHandler,overlayImage);
        }
    }

    /**
     * Trace for one id: the first failure is recorded with its overlay flag and reported; another
     * failure with the same flag returns false; one with the other flag returns true but does not
     * change the record, so each later failure with that flag is reported too.
     */
    private boolean canAddEvent(String id, boolean overlayImage) {
        boolean canAdd = true;
        if (NewsPagerController.creativeErrors.get(id) == null) {
            NewsPagerController.creativeErrors.put(id,overlayImage);
        } else {
            boolean imageAdded = NewsPagerController.creativeErrors.get(id);
            if (imageAdded != overlayImage) {
                canAdd = true;
            } else {
                canAdd = false;
            }
        }
        return canAdd;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);

        // With a ready video the image stays loaded but hidden, ready to be shown again when
        // playback pauses or completes.
        if (creativeHandler.getVideoHandler() != null && creativeHandler.getVideoHandler().isReady()) {
            imageView.setVisibility(View.INVISIBLE);
        }

        // Whichever image arrives first, background or default, ends the loading spinner.
        progressBar.setVisibility(View.GONE);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            isVisible = true;
            // Panning and the shown event happen whenever the page becomes visible, so returning
            // to a page reports shown again.
            validatePanoramic();
            newsInteraction.shown(newsContext,creativeHandler);
            if (!videoPaused) {
                // Resumes playback unless pausePlayer(true) paused it; becoming hidden always
                // stops playback but does not unregister the sensors.
                newsVideoView.setPlayWhenReady(true);
            }
        } else {
            isVisible = false;
            newsVideoView.setPlayWhenReady(false);
        }
    }

    /**
     * Identifies the page by its root view, in the style of a pager adapter's view lookup.
     */
    public boolean isViewFromObject(View view) {
        return view == rootView;
    }

    @Override
    public void onVideoStarted() {
        newsInteraction.videoStarted(newsContext, creativeHandler);
    }

    @Override
    public void onVideoCompleted(float value) {

        // Completion is reported only at 100 or more, so a rate of 99.5 reports nothing, but the
        // views below still switch back.
        if (value >= 100) {
            newsInteraction.videoCompleted(newsContext, (int) value, creativeHandler);
        }

        if (newsVideoView.getVideoSurfaceView() instanceof TextureView) {
            imageViewBackground.setVisibility(View.VISIBLE);
            // Unlike pausePlayer, the play button returns only when an overlay handler exists.
            if (creativeHandler.getOverlayImageHandler() != null) {
                imageViewOverlay.setVisibility(View.VISIBLE);
                buttonPlay.setVisibility(View.VISIBLE);
            }
            newsVideoView.setVisibility(View.INVISIBLE);
        }
    }

    private void handleVideoClickEvent() {
        // A tap counts as a video click only while a ready video is on screen; it pauses playback
        // and reports the completion rate truncated to an int.
        if (newsVideoView != null && creativeHandler.getVideoHandler() != null && creativeHandler.getVideoHandler().isReady() && newsVideoView.getVisibility() == View.VISIBLE) {
            newsVideoView.setPlayWhenReady(false);
            newsInteraction.videoClicked(newsContext, (int) newsVideoView.getPlayerCompleteRate(), creativeHandler);
        }
    }

    /**
     * onSingleTapConfirmed is called only once GestureDetector has ruled out a double tap, so a
     * double tap does not open the creative twice.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (callback != null) {
                callback.onNewsCreativeClicked(newsInteraction, newsContext, creativeHandler);
                // The creative click is reported before the video is paused and its click
                // reported.
                NewsPageFragment.this.handleVideoClickEvent();
            }
            return true;
        }

    }

    protected void adjustCustomLayout(ImageView imageView, Bitmap bitmapDrawable) {
        if (autoAdjustView) {
            // Only portrait bitmaps, narrower than tall, are adjusted: the image view shrinks to
            // the bitmap's width and the play button gets the scale factor from resources.
            if (bitmapDrawable.getWidth() < bitmapDrawable.getHeight()) {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(imageView.getLayoutParams());
                layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;

                imageView.setLayoutParams(layoutParams);

                // The factor is stored as a string resource and parsed here; a value that does not
                // parse as a float throws.
                float factorNumber = Float.parseFloat(newsActivity.getString(R.string.promoNewsLandscapeScaleFactor));
                buttonPlayScale = factorNumber;
                viewAdjusted = true;
            }
        }
    }

    protected void checkAndPostCustomWidth() {
        final NewsPageFragment fragment = this;
        if (viewAdjusted) {
            Handler handler = new Handler();
            // The width is read in a posted Runnable instead of right away, so it is taken after
            // the new layout params have had a chance to apply; the page callback then gets the
            // adjusted width.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adjustedWidth = imageViewBackground.getWidth();
                    if (pageCallback != null) {
                        pageCallback.onCreativeSet(fragment);
                    }
                }
            });
        }
    }

    public int getAdjustedWidth() {
        return adjustedWidth;
    }

    public void setPageCallback(OnNewsPageController pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void setAutoAdjustView(boolean autoAdjustView) {
        this.autoAdjustView = autoAdjustView;
    }

    protected boolean isZhCnLocale() {
        // True only when both the country is CN and the language is zh, ignoring case.
        return Locale.getDefault().getCountry().equalsIgnoreCase("CN") && Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
    }

    private void validatePanoramic() {
        // Nothing happens until the page is both panoramic and visible; this is called both from
        // setUserVisibleHint and after the background loads, so whichever comes last starts
        // panning.
        if (panoramicView && isVisible) {
            // Only a background scaled by adjustAndSetImageBitmap carries this tag; default
            // artwork on a panoramic page ends any panning instead.
            if (imageViewBackground.getTag() == "panoramic") {
                // Unregisters any earlier listener and restores the resting X first, so repeated
                // calls do not register twice or start from a shifted position.
                invalidatePanoramic();

                if (sensorManager == null) {
                    sensorManager = (SensorManager) newsActivity.getSystemService(Context.SENSOR_SERVICE);
                    if (sensorManager == null) {
                        return;
                    }
                    // The gyroscope is preferred when present; with neither feature the method
                    // returns before panning starts.
                    preferGyro = newsActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
                    if (!(preferGyro || newsActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))) {
                        return;
                    }
                }

                if (preferGyro) {
                    // The sensor types match the checks in onSensorChanged.
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
                } else {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                }

                // The current X becomes the resting point, and the offset and timestamp reset so
                // the first reading only sets a baseline.
                imageViewBackgroundX = imageViewBackground.getX();
                imageViewBackgroundOffset = 0;
                sensorTimestamp = 0;

                if (pageCallback != null) {
                    pageCallback.onPanoramicCreativeSet(this);
                }

                // From here onSensorChanged moves the image; invalidatePanoramic clears the flag.
                panoramicValidated = true;
            } else {
                invalidatePanoramic();
            }
        }
    }

    public void invalidatePanoramic() {
        // Does nothing unless panning is active, so calling it again is harmless.
        if (panoramicValidated) {
            panoramicValidated = false;
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            imageViewBackground.setX(imageViewBackgroundX);
        }
    }

    private void adjustAndSetImageBitmap(final ImageView imageView, final Bitmap bm) {
        imageView.setTag("panoramic");
        // Children are not clipped, so the wider scaled image can extend past the page while it
        // pans.
        rootView.setClipChildren(false);

        // The view's size is read here, when the decoded bitmap arrives. If layout has not
        // happened yet, the height is 0, so scaling waits for the next layout pass.
        int imageViewHeight = imageView.getHeight();
        int imageViewWidth = imageView.getWidth();
        // The listener removes itself before retrying, so it runs once, after the first layout
        // change.
        if (imageViewHeight == 0) {
            imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    adjustAndSetImageBitmap(imageView, bm);
                }
            });
            return;
        }

        int originalImageWidth = bm.getWidth();
        int originalImageHeight = bm.getHeight();

        // Example: a 2000x1000 bitmap in a 600x1000 view gives ratio 2.0, a 2000x1000 scaled
        // bitmap and a maximum offset of |2000 - 600| / 2 = 700 px either way.
        float ratio = (float)originalImageWidth / originalImageHeight;

        int bitmapWidth = (int)(imageViewHeight * ratio);
        int bitmapHeight = imageViewHeight;

        imageViewBackgroundOffsetMax = (float) Math.abs(bitmapWidth - imageViewWidth) / 2.0f;

        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, bitmapWidth, bitmapHeight, true);
            setImageBitmap(imageView, scaledBitmap);
        } catch (Throwable e) {
            Logger.debug("adjustAndSetImageBitmap '%s%",e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (panoramicValidated) {
            // A gyroscope event's values[1] is the rotation rate around the device's y axis in
            // rad/s; an accelerometer event's values[0] is the acceleration along x in m/s². Each
            // has its own dead zone.
            if (preferGyro && event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                rotateImage(event.values[1], event.timestamp, 0.005f);
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                rotateImage(event.values[0], event.timestamp, 0.25f);
            }
        }
    }

    private void rotateImage(float rotationAngle, long timestamp, float sensitivity) {
        // Readings no larger than the dead zone do not move the image but still update the
        // timestamp, so the next step covers only the time since the last reading.
        if (sensorTimestamp != 0 && Math.abs(rotationAngle) > sensitivity) {
            final float dT = (timestamp - sensorTimestamp) * NS2S;
            // Example: a gyroscope rate of 0.1 rad/s over 0.02 s gives 0.1 x 0.02 x 7.5 x 57.30,
            // about 0.86 px of shift.
            float offset = (float) (rotationAngle * dT * 7.5 * 180.0f / Math.PI);
            // The offset is clamped to plus or minus the maximum from adjustAndSetImageBitmap, so
            // the image edge never moves into view.
            if (imageViewBackgroundOffset + offset > imageViewBackgroundOffsetMax) {
                imageViewBackgroundOffset = imageViewBackgroundOffsetMax;
            } else if (imageViewBackgroundOffset + offset < -imageViewBackgroundOffsetMax) {
                imageViewBackgroundOffset = -imageViewBackgroundOffsetMax;
            } else {
                imageViewBackgroundOffset+=offset;
            }
            if (imageViewBackground != null) {
                imageViewBackground.setX(imageViewBackgroundX + imageViewBackgroundOffset);
            }
        }
        sensorTimestamp = timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing.
    }

    public boolean isPanoramicView() {
        return panoramicView;
    }

    public void clearView() {
        // Removes the page's views, drops the drawables and recycles the last decoded bitmap; the
        // view must not draw that bitmap again after this.
        rootView.removeAllViews();
        imageViewBackground.setImageDrawable(null);
        imageViewOverlay.setImageDrawable(null);
        buttonPlay.setBackgroundDrawable(null);

        if(bitmap[0] != null) {
            bitmap[0].recycle();
        }
    }
}
