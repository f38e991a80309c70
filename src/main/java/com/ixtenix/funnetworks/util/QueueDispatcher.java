/*
 * Lazily starts one named HandlerThread and queues Runnables on its looper, so posted work runs
 * one item at a time in post order.
 */
package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread that runs posted work in order.
 */
public class QueueDispatcher {
    private static QueueDispatcher instance;

    private final Handler handler;

    private QueueDispatcher() {
        HandlerThread thread = new HandlerThread("QueueDispatcher");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * synchronized so that racing first calls create only one thread. The shown code never quits
     * that thread.
     */
    public static synchronized QueueDispatcher getInstance() {
        if (instance == null) {
            instance = new QueueDispatcher();
        }
        return instance;
    }

    public void post(Runnable r) {
        handler.post(r);
    }
}
