/*
 * Keeps one process-wide record of the screen cutout's safe insets, switched by the remote config:
 * null clears it, and any other string captures the insets at that moment. The config's content is
 * never parsed. Callers read the insets through getters that give 0 while the record is off.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Holds the display obstructions of the game activity. The grid's remote config switches it on
 * (a config) and off (null); with it on, the insets come from the window's display cutout.
 */
public class DisplayObstructionsHelper {

    private static DisplayObstructionsInfo info;

    public static void initDisplayObstructionsOnRemoteConfigChange(Activity activity, String configJson) {
        if (configJson == null) {
            info = null;
            return;
        }
        int top = 0;
        int left = 0;
        if (Build.VERSION.SDK_INT >= 28) {
            // Root insets are null until the decor view is attached, and cutouts exist only from
            // API 28 on. Both cases store zero insets, leaving the info present but without
            // obstructions.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                top = cutout.getSafeInsetTop();
                left = cutout.getSafeInsetLeft();
            }
        }
        info = new DisplayObstructionsInfo(top, left);
    }

    public static DisplayObstructionsInfo getDisplayObstructionsInfo() {
        return info;
    }

    public static int getSafeAreaTop() {
        return info == null ? 0 : info.getSafeAreaTop();
    }

    public static int getSafeAreaLeft() {
        return info == null ? 0 : info.getSafeAreaLeft();
    }
}
