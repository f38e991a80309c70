/*
 * Drives a full-screen paged news overlay inside an activity: the constructor reads the current
 * news context's creative handlers and, if there are any, builds the pager, the dot indicator and
 * the close and arrow controls in that order, then reports the overlay as opened; with none it
 * only removes the layout. The pager starts near the middle of the adapter's looped page range,
 * and each page change checks the matching indicator dot. Touch and click listeners animate
 * presses, page left or right, or close the overlay; closing releases video, detaches the layout
 * and notifies the interaction and callback. The adapter reports each primary page through
 * onPrimaryPage, which resizes the pager, scales the controls once and starts playback, and the
 * pause and resume hooks pause or resume that page's video.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsInfo;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPagerAdapter;

import java.util.HashMap;
import java.util.List;

public class NewsPagerController implements View.OnClickListener, View.OnTouchListener, OnNewsViewController {
    /**
     * Static, and replaced with a new empty map by every constructor call, so all instances share
     * it and only the map from the latest controller survives; nothing in this class reads or
     * writes entries.
     */
    public static HashMap<String, Boolean> creativeErrors;
    private NewsViewPager viewPager;
    private Activity activity;
    private NewsInteraction newsInteraction;
    private View newsPagerLayout;
    private List<NewsCreativeHandler> list;
    private OnNewsController callback;
    private NewsContext newsContext;
    private NewsViewPagerAdapter newsViewPagerAdapter;
    private RadioButton[] arrayRadioButton;
    private Animation scaleOutAnimation;
    private NewsPageFragment newsPageFragment;
    private boolean videoClickEnabled;
    private AppCompatImageView imageAdLabel;
    private AppCompatImageView imageClose;
    private AppCompatImageView imageArrowLeft;
    private AppCompatImageView imageArrowRight;
    /**
     * Read from a bool resource; together with the news data's landscape flag it decides
     * landscapeSpecialMode.
     */
    private boolean landscapeMark;
    /**
     * True only when the landscape mark is set and the news data is not in landscape mode; it dims
     * the background, hides the arrows at first, changes control scaling and stops touches on the
     * pager from closing it.
     */
    private boolean landscapeSpecialMode;
    /**
     * Makes scaleControls a one-time step, so later primary pages do not shrink the controls
     * again.
     */
    private boolean hasScaled;

    public NewsPagerController(Activity activity, OnNewsController callback, View newsPagerLayout, NewsInteraction newsInteraction) {
        this.activity = activity;
        this.newsPagerLayout = newsPagerLayout;
        this.newsInteraction = newsInteraction;
        this.callback = callback;
        landscapeMark = this.activity.getResources().getBoolean(R.bool.promoNewsLandscapeMark);
        creativeErrors = new HashMap<>();
        newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();
        list = newsContext.getPreparer().getCreativeHandlers();
        // With a null or empty handler list no views are initialized, so the image fields stay
        // null, and opened is never reported.
        if (list != null && !list.isEmpty()) {
            landscapeSpecialMode = landscapeMark && !newsContext.getData().isLandscapeMode();
            if(landscapeSpecialMode) {
                newsPagerLayout.setOnTouchListener(this);
                newsPagerLayout.setBackgroundColor(Color.BLACK);
                // The opacity string is a fraction from 0 to 1 scaled to an alpha from 0 to 255,
                // e.g. "0.5" gives 127; a non-numeric string throws NumberFormatException.
                newsPagerLayout.getBackground().setAlpha((int) (Float.parseFloat(this.activity.getString(R.string.promoNewsLandscapeOpacity)) * 255));
            }
            // Order matters: the indicator reads the adapter created by initializeViewPager, and
            // the navigation controls change swiping on the viewPager set there.
            initializeViewPager(this.newsPagerLayout);
            initializeViewPagerIndicator(this.newsPagerLayout);
            initializeNavigationControls(this.newsPagerLayout);
            // The same listener is also attached to the layout in non-classic mode; onTouch then
            // closes the overlay when the touched view has the news_view_pager id, unless in
            // landscape special mode.
            if (this.newsInteraction.isNonClassicEnabled()) {
                this.newsPagerLayout.setOnTouchListener(this);
            }
            this.newsInteraction.opened(newsContext);
        } else {
            Logger.debug("NewsVideoView", "no handlers");
            removeView();
        }
    }

    /**
     * Creates the adapter, shows or hides the ad label, attaches the adapter and schedules the
     * choice of start page.
     */
    private void initializeViewPager(final View newsPagerLayout) {
        boolean swipingEnabled = newsContext.getData().isSwipingEnabled();
        newsViewPagerAdapter = new NewsViewPagerAdapter(this.activity, newsInteraction, newsContext, list, callback);
        imageAdLabel = newsPagerLayout.findViewById(R.id.image_ad_label);
        // Both branches register this controller for onPrimaryPage; only with the landscape mark
        // is auto-adjust also set, to the special-mode flag.
        if (landscapeMark) {
            newsViewPagerAdapter.setViewCallback(this);
            newsViewPagerAdapter.setAutoAdjustView(landscapeSpecialMode);
        } else {
            newsViewPagerAdapter.setViewCallback(this);
        }
        if (newsContext.getData().isShowAdLabel()) {
            imageAdLabel.setVisibility(View.VISIBLE);
        } else {
            imageAdLabel.setVisibility(View.GONE);
        }
        viewPager = newsPagerLayout.findViewById(R.id.view_pager_news);
        viewPager.setAdapter(newsViewPagerAdapter);
        // Runs later on the view's message queue, after this setup code has finished, rather than
        // immediately.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Start is the midpoint of the looped range; for example 3 items with a loop count
                // of 10 give 15.
                int initialPageLooped = newsViewPagerAdapter.getItems().size() * NewsViewPagerAdapter.LOOPS_COUNT / 2;
                NewsCreativeHandler upcomingCreativeHandler = newsInteraction.getUpcomingCreativeHandler(newsContext);
                List<NewsCreativeHandler> listAdapter = newsViewPagerAdapter.getItems();
                for (int i = 0; i < listAdapter.size(); i++) {
                    // Handlers are matched with equals; the first match that stays within getCount
                    // shifts the start by its index, and with no match the start stays at the
                    // midpoint.
                    if (listAdapter.get(i).equals(upcomingCreativeHandler)) {
                        if (initialPageLooped + i < newsViewPagerAdapter.getCount()) {
                            // move the initial page to the upcoming creative
                            initialPageLooped += i;
                            break;
                        }
                    }
                }
                // The static flag is set before the jump to the start page.
                NewsViewPagerAdapter.IS_INITIALIZED = true;
                viewPager.setCurrentItem(initialPageLooped, false);
            }
        });
        viewPager.setViewPagerSwipable(swipingEnabled);
        viewPager.setScrollDurationFactor(4.0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps the looped position back to an item index; the bounds check keeps it inside
                // the indicator array.
                int realPosition = newsViewPagerAdapter.getRealPosition(position);
                if (realPosition < arrayRadioButton.length) {
                    arrayRadioButton[realPosition].setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


    }

    /**
     * One non-clickable radio button per item in a horizontal RadioGroup, so the group keeps
     * exactly one dot checked and only page changes move it.
     */
    private void initializeViewPagerIndicator(View newsPagerLayout) {
        int nrOfViews = newsViewPagerAdapter.getItems().size();
        arrayRadioButton = new RadioButton[nrOfViews];
        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        VectorDrawableCompat indicatorOn = VectorDrawableCompat.create(activity.getResources(), R.drawable.indicator_on, activity.getTheme());
        VectorDrawableCompat indicatorOff = VectorDrawableCompat.create(activity.getResources(), R.drawable.indicator_off, activity.getTheme());
        for (int i = 0; i < nrOfViews; i++) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(activity);
            radioButton.setClickable(false);
            StateListDrawable stateListDrawable = this.getStateListDrawable(indicatorOn, indicatorOff);
            radioButton.setButtonDrawable(stateListDrawable);
            arrayRadioButton[i] = radioButton;
            radioGroup.addView(radioButton);
            // The gap goes after every dot but the last: 16 dp for 5 or more dots, otherwise 24
            // dp, converted by density, e.g. 24 at density 2.0 gives 48 px.
            if (i < nrOfViews - 1) {
                int margin = nrOfViews >= 5 ? 16 : 24;
                float scale = this.activity.getResources().getDisplayMetrics().density;
                // The cast works because addView on a RadioGroup gives the child RadioGroup layout
                // params.
                RadioGroup.LayoutParams layoutParameter = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
                layoutParameter.rightMargin = (int) (margin * scale);
                radioButton.setLayoutParams(layoutParameter);
            }
        }
        // Assumes the adapter has at least one item; with none, index 0 throws.
        arrayRadioButton[0].setChecked(true);
        LinearLayout layoutIndicator = (LinearLayout) newsPagerLayout.findViewById(R.id.view_pager_indicator);
        layoutIndicator.addView(radioGroup);
    }

    /**
     * Checked dots show the active image and unchecked dots the inactive one; each button gets its
     * own list while the two vector drawables are shared.
     */
    private StateListDrawable getStateListDrawable(Drawable activeImage, Drawable inactiveImage) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, activeImage);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, inactiveImage);
        return stateListDrawable;
    }

    private void initializeNavigationControls(final View newsPagerLayout) {
        // A single animation instance is shared by the close button and both arrows and started on
        // press in onTouch.
        this.scaleOutAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.navigation_scale_in);
        imageClose = newsPagerLayout.findViewById(R.id.image_close);
        imageClose.setOnTouchListener(this);
        imageClose.setOnClickListener(this);
        imageArrowLeft = newsPagerLayout.findViewById(R.id.image_arrow_left);
        imageArrowLeft.setOnTouchListener(this);
        imageArrowLeft.setOnClickListener(this);
        imageArrowRight = newsPagerLayout.findViewById(R.id.image_arrow_right);
        imageArrowRight.setOnTouchListener(this);
        imageArrowRight.setOnClickListener(this);
        if(landscapeSpecialMode) {
            imageArrowLeft.setVisibility(View.GONE);
            imageArrowRight.setVisibility(View.GONE);
        }
        // The close button appears after 2000 ms, or after 500 ms when the news manager is a
        // ManualNewsManager.
        long imageCloseDelay = 2000L;
        if (newsInteraction.getNewsManager() instanceof ManualNewsManager) {
            imageCloseDelay = 500;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageClose.setVisibility(View.VISIBLE);
            }
        }, imageCloseDelay);
        // With a single creative the arrows and dots stay hidden and swiping is forced off,
        // overriding the data setting; otherwise the arrows appear after 1000 ms, even in special
        // mode where they were just hidden.
        if (list.size() <= 1) {
            imageArrowLeft.setVisibility(View.GONE);
            imageArrowRight.setVisibility(View.GONE);
            newsPagerLayout.findViewById(R.id.view_pager_indicator).setVisibility(View.GONE);
            viewPager.setViewPagerSwipable(false);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageArrowLeft.setVisibility(View.VISIBLE);
                    imageArrowRight.setVisibility(View.VISIBLE);
                }
            }, 1000L);
        }
        DisplayObstructionsInfo displayObstructionsInfo = DisplayObstructionsHelper.getDisplayObstructionsInfo();
        if (displayObstructionsInfo != null) {
            if (displayObstructionsInfo.hasObstructions()) {
                int safeAreaTop = DisplayObstructionsHelper.getSafeAreaTop();
                int safeAreaLeft = DisplayObstructionsHelper.getSafeAreaLeft();
                // A top inset pushes the close button down; a left inset moves the left arrow only
                // when there is no top inset, so the two are never applied together.
                if (safeAreaTop > 0) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageClose.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin, safeAreaTop, layoutParams.rightMargin, layoutParams.bottomMargin);
                    imageClose.setLayoutParams(layoutParams);
                } else if (safeAreaLeft > 0) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageArrowLeft.getLayoutParams();
                    layoutParams.setMargins(safeAreaLeft, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
                    imageArrowLeft.setLayoutParams(layoutParams);
                }
            }
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.image_close) {
            closeNewsPager();
        } else if (view.getId() == R.id.image_arrow_left) {
            // The arrows are disabled for 300 ms so rapid taps do not queue several page moves;
            // stepping by one moves through the looped range.
            temporaryDisableNavigationControls();
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else if (view.getId() == R.id.image_arrow_right) {
            temporaryDisableNavigationControls();
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else if (view.getId() == R.id.player_view) {
            this.handleVideoClick();
        }
    }

    private void temporaryDisableNavigationControls() {
        imageArrowLeft.setEnabled(false);
        imageArrowRight.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageArrowLeft.setEnabled(true);
                imageArrowRight.setEnabled(true);
            }
        }, 300L);
    }

    /**
     * Returns false for the three controls so their click listeners still fire, and true for the
     * pager id, which consumes the touch.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        View onTouchView = null;
        boolean touched = true;
        if (view.getId() == R.id.image_close) {
            onTouchView = imageClose;
        } else if (view.getId() == R.id.image_arrow_left) {
            onTouchView = imageArrowLeft;
        } else if (view.getId() == R.id.image_arrow_right) {
            onTouchView = imageArrowRight;
        } else if (view.getId() == R.id.news_view_pager) {
            if (!landscapeSpecialMode) {
                this.closeNewsPager();
            }
            return touched;
        }
        if (onTouchView != null) {
            // Pressing starts the scale animation, and release or cancel clears it, so the control
            // returns to normal size.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchView.startAnimation(scaleOutAnimation);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                onTouchView.clearAnimation();
            }
        }
        return false;
    }

    /**
     * The player is released first, then the layout is detached and the fragment cleared, then
     * closed is reported; the adapter field is dropped before the callback runs.
     */
    public void closeNewsPager() {
        if (newsContext.getData().isVideoMode() && newsPageFragment != null) {
            newsPageFragment.releasePlayer(true);
        }
        removeView();
        if (newsPageFragment != null) {
            newsPageFragment.clearView();
        }
        newsInteraction.closed(newsContext);
        newsViewPagerAdapter = null;
        if (callback != null) {
            callback.onNewsClosed(newsInteraction.getNewsManager());
        }
    }

    /**
     * Detaches only if the placeholder exists in the activity; images are cleared only once the
     * controls were initialized, which imageClose being non-null stands for.
     */
    private void removeView() {
        ViewGroup rootView = activity.findViewById(R.id.softViewPlaceholder);
        if (rootView != null) {
            rootView.removeView(newsPagerLayout);
            if (imageClose != null) {
                imageArrowLeft.setImageDrawable(null);
                imageArrowRight.setImageDrawable(null);
                imageClose.setImageDrawable(null);
                imageAdLabel.setImageDrawable(null);
            }
        }
    }

    /**
     * The interaction decides between closing outright and only pausing the current video page.
     */
    public void onPause() {
        if (newsInteraction != null) {
            if (newsInteraction.shouldCloseOnPause(newsContext)) {
                closeNewsPager();
            } else if (newsContext != null && newsContext.getData().isVideoMode() && newsPageFragment != null) {
                newsPageFragment.pausePlayer(false);
            }
        }
    }

    public void onResume() {
        if (newsContext != null && newsContext.getData().isVideoMode() && newsPageFragment != null) {
            // pausePlayer(true) here resumes the video on return, mirroring the false passed on
            // pause; it is skipped until a primary page has been set.
            newsPageFragment.pausePlayer(true);
        }
    }

    /**
     * Panoramic pages hide the arrows and scale controls by 0.8, or by the landscape factor in
     * special mode; other pages with a positive adjusted width take that width and the landscape
     * factor; otherwise, outside special mode, the pager goes back to MATCH_PARENT with 0.8.
     */
    @Override
    public void onPrimaryPage(NewsPageFragment newsPageFragment) {
        if(newsPageFragment != null && newsPageFragment.isPanoramicView()) {
            imageArrowLeft.setVisibility(View.GONE);
            imageArrowRight.setVisibility(View.GONE);
            if (!landscapeSpecialMode) {
                this.scaleControls(0.8f);
            } else {
                float adjustedScale = Float.parseFloat(activity.getString(R.string.promoNewsLandscapeScaleFactor));
                this.scaleControls(adjustedScale);
            }
        } else if (newsPageFragment != null && viewPager != null) {
            int widthDP = newsPageFragment.getAdjustedWidth();
            if (widthDP > 0) {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(viewPager.getLayoutParams());
                layoutParams.width = widthDP;
                viewPager.setLayoutParams(layoutParams);
                float adjustedScale = Float.parseFloat(activity.getString(R.string.promoNewsLandscapeScaleFactor));
                this.scaleControls(adjustedScale);
                // The arrows were hidden at setup in special mode and reappear here only when
                // there is more than one creative.
                if(landscapeSpecialMode && list.size() > 1) {
                    imageArrowLeft.setVisibility(View.VISIBLE);
                    imageArrowRight.setVisibility(View.VISIBLE);
                }
            } else {
                if (!landscapeSpecialMode) {
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(viewPager.getLayoutParams());
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    viewPager.setLayoutParams(layoutParams);
                    this.scaleControls(0.8f);
                    if (list.size() > 1) {
                        imageArrowLeft.setVisibility(View.VISIBLE);
                        imageArrowRight.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // A null fragment keeps the previous primary page; a new one is stored for pause, resume
        // and close, and started.
        if (newsPageFragment != null) {
            this.newsPageFragment = newsPageFragment;
            newsPageFragment.startPlaying();
        }
    }

    /**
     * The close button gets 0.1 less than the others, e.g. 0.8 gives about 0.7; only the first
     * call has any effect.
     */
    protected void scaleControls(float scale) {
        if(!hasScaled) {
            this.scaleView(imageClose, (float)(scale - 0.1));
            this.scaleView(imageArrowLeft, scale);
            this.scaleView(imageArrowRight, scale);
            LinearLayout layoutIndicator = (LinearLayout) newsPagerLayout.findViewById(R.id.view_pager_indicator);
            this.scaleView(layoutIndicator, scale);
            this.hasScaled = true;
        }
    }

    /**
     * Only fixed positive sizes are scaled, so MATCH_PARENT, WRAP_CONTENT and 0 are left alone;
     * the compound assignment truncates, e.g. 48 by 0.7 gives 33. The view must have
     * ConstraintLayout params or the cast throws.
     */
    protected void scaleView(View view, float scale) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if(params.width > 0 && params.height > 0) {
            params.width *= scale;
            params.height *= scale;
            view.setLayoutParams(params);
        }
    }

    /**
     * When enabled, blocks further video clicks for 300 ms, then enables them again.
     */
    private void handleVideoClick() {
        if (videoClickEnabled) {
            videoClickEnabled = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoClickEnabled = true;
                }
            }, 300L);
        }
    }
}
