/*
 * Maps the retry number to a wait in milliseconds: 3 s, 15 s and 30 s for retries one to three, 5
 * minutes after that, and no wait for zero or below.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.RetryDelayStrategy;

public final class RetryDelayProvider implements RetryDelayStrategy {
    @Override
    public final long getRetryDelay(int retryCount, int maxRetryCount) {
        if (retryCount == 1) {
            return 3000L;
        }
        if (retryCount == 2) {
            return 15000L;
        }
        if (retryCount == 3) {
            return 30000L;
        }
        if (retryCount > 3) {
            return 300000L;
        }
        return 0L;
    }
}
