/*
 * Two no-argument callbacks; each startLoading calls exactly one of them if a listener is set.
 */
package com.quanorix;

/**
 * Result of loading the plugin, reported on the main looper.
 */
public interface LoaderListener {
    void onLoadSuccess();

    void onLoadFail();
}
