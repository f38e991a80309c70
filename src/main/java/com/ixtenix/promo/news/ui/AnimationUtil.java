/*
 * Holds one static helper that builds a repeating scale animation and starts it on a view.
 */
package com.ixtenix.promo.news.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * View animations of the news pages.
 */
public class AnimationUtil {

    /**
     * Scales the view around its center up to the factor and back, endlessly.
     */
    public static void pulseXYInfiniteAnimationWithFactor(View view, int durationMs, float factor) {
        // Pivots at half the view's own width and height keep its center fixed. With factor 1.2
        // and 500 ms, the view grows to 120% over 500 ms and shrinks back over the next 500 ms.
        ScaleAnimation pulse = new ScaleAnimation(1f, factor, 1f, factor,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(durationMs);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }
}
