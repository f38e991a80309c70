package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk, an outside ad SDK and its servers). Not part of the SDK's API: the stand-in's ad inventory. A code id in FILLED gets an ad (a
 * placeholder creative); any other id gets error NO_AD. Callbacks arrive on the main looper.
 */
public final class StandIn {
    public static final int NO_AD = 20001;
    /** Code ids that have an ad; the shipped ad configuration's TT positions. */
    public static final Set<String> FILLED = new HashSet<>(Arrays.asList(
            "tt-splash", "tt-inter", "tt-reward", "tt-banner"));

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    static boolean hasAd(AdSlot slot) {
        return slot.codeId != null && FILLED.contains(slot.codeId);
    }

    static String noAd(AdSlot slot) {
        return "no ad for code id " + slot.codeId;
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }

    static void postDelayed(Runnable r, long ms) {
        MAIN.postDelayed(r, ms);
    }

    static void cancel(Runnable r) {
        MAIN.removeCallbacks(r);
    }

    /** The placeholder creative: a solid panel that names the ad. */
    static TextView creative(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor("#FF1565C0"));
        view.setMinHeight(120);
        return view;
    }
}
