/*
 * Calls AnrWorker.access$4100 and then access$5000 on the held worker, discarding any Throwable,
 * so the second call is skipped only if the first one throws.
 */
package com.ss.android.anr;

final class AnrWorker$2 implements Runnable {
    final AnrWorker worker;

    AnrWorker$2(AnrWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        try {
            AnrWorker.access$4100(worker);
            AnrWorker.access$5000(worker);
        } catch (Throwable unused) {
        }
    }
}
