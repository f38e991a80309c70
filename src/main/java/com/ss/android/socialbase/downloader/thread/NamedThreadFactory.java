/*
 * Creates pool threads named with the given prefix, a dash and a counter starting at 1, such as
 * DownloadThreadPool-cpu-fixed-1. Because daemon is true, new threads keep the daemon flag and
 * priority inherited from the creating thread.
 */
package com.ss.android.socialbase.downloader.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger();
    private final boolean daemon = true;
    private final String namePrefix;

    public NamedThreadFactory(String str) {
        this.namePrefix = str;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // The atomic counter gives distinct numbers even when threads are created concurrently.
        String str = this.namePrefix + "-" + this.threadCounter.incrementAndGet();
        Thread thread = new Thread(runnable, str);
        if (!this.daemon) {
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != 5) {
                thread.setPriority(5);
            }
        }
        return thread;
    }
}
