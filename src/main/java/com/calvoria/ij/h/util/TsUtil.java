/*
 * Static helpers shared by the ad classes: blank-text and activity checks, a null-tolerant toast,
 * and the label for an app ad's button.
 */
package com.calvoria.ij.h.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeMediaADData;

/**
 * Small checks and toasts of the ad SDK.
 */
public final class TsUtil {
    private TsUtil() {
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty, so "  " is treated like null.
        return s == null || s.trim().length() == 0;
    }

    /**
     * True for an activity that is neither finishing nor destroyed.
     */
    public static boolean isValidActivity(Activity activity) {
        // Checks null first, so a null activity is simply invalid rather than a crash.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void showToast(Context context, String msg) {
        // A null context shows nothing instead of failing.
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /** Text of an app ad's button for the app's download status. */
    public static String getNativeADSts(int status) {
        // Statuses 1, 2, 4, 8 and 16 each get their own label; any other value, such as 0 or 3,
        // falls to the default label.
        switch (status) {
            case 1:
                return "启动";
            case 2:
                return "更新";
            case 4:
                return "下载中";
            case 8:
                return "安装";
            case 16:
                return "重新下载";
            default:
                return "下载";
        }
    }

    /**
     * Both overloads read getAPPStatus and share the mapping above, so a label changed there
     * applies to both ad types.
     */
    public static String getNativeADSts(NativeMediaADData ad) {
        return getNativeADSts(ad.getAPPStatus());
    }

    public static String getNativeADSts(NativeADDataRef ad) {
        return getNativeADSts(ad.getAPPStatus());
    }
}
