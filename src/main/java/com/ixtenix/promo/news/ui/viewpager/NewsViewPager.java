/*
 * Uses reflection to replace ViewPager's private scroller with one that scales every scroll
 * duration, and makes both touch interception and touch handling depend on one flag. Both
 * constructors install the scroller. If reflection fails, setScrollDurationFactor has no effect on
 * page scrolls, which keep their normal speed.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.ixtenix.funnetworks.util.Logger;

import java.lang.reflect.Field;

/**
 * ViewPager whose swiping can be switched off and whose page scrolls can be slowed down.
 */
public class NewsViewPager extends ViewPager {

    private boolean swipable = true;
    private ScrollerCustomDuration scroller;

    public NewsViewPager(Context context) {
        super(context);
        setScroller();
    }

    public NewsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScroller();
    }

    private void setScroller() {
        try {
            // Reuses ViewPager's own static interpolator, so only the duration changes and the
            // easing curve stays the same.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            Logger.debug("NewsViewPager", "Cannot set scroller", e);
        }
    }

    public void setViewPagerSwipable(boolean swipable) {
        this.swipable = swipable;
    }

    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.scrollFactor = factor;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While not swipable, returning false here lets child views keep their touches instead of
        // the pager taking them.
        return swipable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While not swipable, returning false stops the pager from dragging pages.
        return swipable && super.onTouchEvent(event);
    }

    private static class ScrollerCustomDuration extends Scroller {

        /**
         * A value of 1 leaves ViewPager's durations unchanged until setScrollDurationFactor sets
         * another one.
         */
        private double scrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // With factor 2, a 600 ms scroll takes 1200 ms. The int cast truncates, so factor 0.5
            // on 251 ms gives 125 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
