/*
 * One-method hook, implemented by the app, for cleanup before crash reporting.
 */
package com.ixtenix.funnetworks.exceptions;

/**
 * Called by TopExceptionHandler before a crash is reported, to close what must not be left open.
 */
public interface OnTopExceptionCallback {
    void safelyCloseAndFinish();
}
