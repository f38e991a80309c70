/*
 * Keeps one notch info in a static field shared by all callers and maps it to margins by screen
 * rotation. setUlNotchInfo must run first, or getNotchSize gives only zeros.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.view.Surface;

/**
 * Holds the phone's notch info and turns it into the margins that keep a view clear of the notch.
 */
public class ULNotchPhone {
    private static ULNotchInfo ulNotchInfo;

    public static void setUlNotchInfo(ULNotchInfo info) {
        ulNotchInfo = info;
    }

    /**
     * Margins {top, left, bottom, right}: the notch height on the side where the notch stands for
     * the activity's current rotation; all zero without a notch or before the info is set.
     */
    public static int[] getNotchSize(Activity activity) {
        // A new array on each call, so callers may change it freely.
        int[] size = new int[4];
        if (ulNotchInfo == null || !ulNotchInfo.isNotchScreen()) {
            return size;
        }
        // Rotation 0 and any unlisted value put the notch on top. With a notch height of 80,
        // rotation 90 gives {0, 80, 0, 0}, 180 gives {0, 0, 80, 0} and 270 gives {0, 0, 0, 80}.
        // Only the height is used; the notch width never enters the margins.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                size[1] = ulNotchInfo.getNotchHeigh();
                break;
            case Surface.ROTATION_180:
                size[2] = ulNotchInfo.getNotchHeigh();
                break;
            case Surface.ROTATION_270:
                size[3] = ulNotchInfo.getNotchHeigh();
                break;
            default:
                size[0] = ulNotchInfo.getNotchHeigh();
                break;
        }
        return size;
    }
}
