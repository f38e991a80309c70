/*
 * Routes messages on the monitor's background looper into AnrMonitor.notifyAnr: code 100 is passed
 * with no detail, and code 200 is passed with the string the message carries.
 */
package com.ss.android.anr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class AnrMessageHandler extends Handler {
    private final AnrMonitor monitor;

    public AnrMessageHandler(AnrMonitor monitor, Looper looper) {

        super(looper);
        this.monitor = monitor;
    }

    @Override
    public final void handleMessage(Message msg) {

        switch (msg.what) {
            case 100:
                monitor.notifyAnr(100, null);
                break;
            case 200:
                // Code 200 expects msg.obj to be a String; any other type throws
                // ClassCastException here.
                String anrCallInfo = (String) msg.obj;
                monitor.notifyAnr(200, anrCallInfo);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
