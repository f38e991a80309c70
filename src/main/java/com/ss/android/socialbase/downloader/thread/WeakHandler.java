/*
 * Handler that holds its listener only weakly, so pending messages do not keep the listener alive.
 * Messages are dropped once the listener has been collected.
 */
package com.ss.android.socialbase.downloader.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class WeakHandler extends Handler {
    private final WeakReference<MessageListener> listenerRef;

    public interface MessageListener {
        void onMessage(Message message);
    }

    public WeakHandler(Looper looper, MessageListener messageListener) {
        super(looper);
        this.listenerRef = new WeakReference<>(messageListener);
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        MessageListener messageListener = this.listenerRef.get();
        // A null message, or a listener already collected, is ignored.
        if (messageListener != null && message != null) {
            messageListener.onMessage(message);
        }
    }
}
