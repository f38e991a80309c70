/*
 * Converts dp to pixels with the screen density, rounded: 15 dp at density 1.5 gives 22.5 + 0.5,
 * so 23.
 */
package com.calvoria.ij.h.util;

import android.content.Context;

/**
 * Screen unit conversion.
 */
public final class DeUtil {
    private DeUtil() {
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
