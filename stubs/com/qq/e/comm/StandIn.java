package com.qq.e.comm;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the GDT ad service (com.qq.e, an outside ad SDK and its servers). Not part of the
 * SDK's API: the stand-in's ad inventory. A position id in FILLED gets an ad (a placeholder
 * creative); any other id gets "no ad". Callbacks arrive on the main looper, as the SDK's do.
 */
public final class StandIn {
    /** Position ids that have an ad; the shipped ad configuration's GDT positions. */
    public static final Set<String> FILLED = new HashSet<>(Arrays.asList(
            "gdt-splash", "gdt-inter", "gdt-reward", "gdt-banner",
            "gdt-native", "gdt-express", "gdt-express-video", "gdt-reward-native"));

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    public static boolean hasAd(String posId) {
        return posId != null && FILLED.contains(posId);
    }

    public static AdError noAd(String posId) {
        return new AdError(5004, "no ad for position " + posId);
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long ms) {
        MAIN.postDelayed(r, ms);
    }

    public static void cancel(Runnable r) {
        MAIN.removeCallbacks(r);
    }

    /** The placeholder creative: a solid panel that names the ad. */
    public static TextView creative(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor("#FF2E7D32"));
        view.setMinHeight(120);
        return view;
    }
}
