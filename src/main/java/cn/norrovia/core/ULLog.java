/*
 * Thin wrappers over android.util.Log that print only while the public isOpenLog flag is true.
 */
package cn.norrovia.core;

import android.util.Log;

/**
 * SDK的日志输出，isOpenLog为false时不输出
 */
public class ULLog {

    /**
     * Read on every call, so switching it takes effect at once.
     */
    public static boolean isOpenLog = true;

    public static void i(String tag, String msg) {
        if (isOpenLog) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isOpenLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isOpenLog) {
            Log.e(tag, msg);
        }
    }
}
