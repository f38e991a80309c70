/*
 * Posted after a no-ad callback; it runs on the main thread and tries the standard splash ad
 * instead, printing any exception showSplash throws rather than letting it propagate.
 */
package com.calvoria.ij.interstitial;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

final class NoAdFallbackRunnable
        implements Runnable {
    final NativeLoadListener owner;

    NoAdFallbackRunnable(NativeLoadListener nativeLoadListener) {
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
