/*
 * Runs on the main thread after a native ad error and falls back to the standard splash ad. Any
 * exception from showSplash is printed rather than propagated.
 */
package com.calvoria.ij.interstitial;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

final class ErrorFallbackRunnable
        implements Runnable {
    final NativeLoadListener owner;

    ErrorFallbackRunnable(NativeLoadListener nativeLoadListener) {
        this.owner = nativeLoadListener;
    }

    @Override
    public final void run() {
        try {
            this.owner.loader.showSplash();
        } catch (Exception exception) {
            ThrowableExtension.printStackTrace(exception);
        }
    }
}
