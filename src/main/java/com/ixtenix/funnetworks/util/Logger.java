/*
 * Routes all output through one private log method that pulls out a trailing Throwable, formats
 * the message and picks the tag. The debug switch is a single static flag shared by every thread.
 * Tags come from createTag or default to "O7".
 */
package com.ixtenix.funnetworks.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * printf-style logging over android.util.Log. Calls come as (tag, format, args...) or, without a
 * tag, as (format, args...); a Throwable as the last argument is logged with its stack trace.
 * Debug, info and verbose output is written only while debug logging is on; warnings and errors
 * always are.
 */
public class Logger {
    private static final String DEFAULT_TAG = "O7";

    /**
     * volatile so that switching it on one thread takes effect for logging calls on other threads
     * without locking.
     */
    private static volatile boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isErrorEnabled() {
        return true;
    }

    public static String createTag(Class<?> c) {
        return c.getSimpleName();
    }

    /**
     * Example: createTag(Util.class, "net") gives "Util/net".
     */
    public static String createTag(Class<?> c, String name) {
        return c.getSimpleName() + "/" + name;
    }

    public static void verbose(String tag, String format, Object... args) {
        if (debugEnabled) log(Log.VERBOSE, tag, format, args);
    }

    public static void verbose(String format, Object... args) {
        verbose(DEFAULT_TAG, format, args);
    }

    /**
     * A call whose first two arguments are Strings binds here, not to the untagged form:
     * debug("Loaded %s", name) with a String name logs name under the tag "Loaded %s".
     */
    public static void debug(String tag, String format, Object... args) {
        if (debugEnabled) log(Log.DEBUG, tag, format, args);
    }

    public static void debug(String format, Object... args) {
        debug(DEFAULT_TAG, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        if (debugEnabled) log(Log.INFO, tag, format, args);
    }

    public static void info(String format, Object... args) {
        info(DEFAULT_TAG, format, args);
    }

    public static void warning(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void warning(String format, Object... args) {
        warning(DEFAULT_TAG, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    public static void error(String format, Object... args) {
        error(DEFAULT_TAG, format, args);
    }

    private static void log(int priority, String tag, String format, Object... args) {
        // The Throwable stays in args, so the format receives it too, and String.format ignores
        // surplus arguments. Example: error(TAG, "Save of %s failed", file, e) logs the formatted
        // line, a newline, then e's stack trace.
        Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String message = String.valueOf(format);
        // With no args the text is never parsed, so a literal "%" prints unchanged. With args, a
        // format mismatch leaves the raw text.
        if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (IllegalFormatException e) {
                // a message that is not a format string is logged as it is
            }
        }
        if (t != null) {
            message = message + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, message);
    }
}
