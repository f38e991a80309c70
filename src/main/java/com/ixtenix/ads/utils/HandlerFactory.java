/*
 * Creates Android message handlers, bound either to the main thread's looper or to a freshly
 * started background thread.
 */
package com.ixtenix.ads.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerFactory {

    public static Handler createUiHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * A handler on a new thread of its own, named after the owner, so an owner that blocks it
     * blocks no one else.
     */
    public static Handler createHandler(Class<?> owner) {
        HandlerThread thread = new HandlerThread(owner.getSimpleName());
        // getLooper waits until the started thread has prepared its looper, so start must come
        // first.
        thread.start();
        return new Handler(thread.getLooper());
    }
}
