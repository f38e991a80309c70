/*
 * Forwards calculate to a remote ProgressAidl and returns its int. When the Binder call throws
 * RemoteException, the exception is printed and 0 is returned instead.
 */
package com.ss.android.socialbase.downloader.i;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.downloader.ProgressCalculator;
import com.ss.android.socialbase.downloader.listener.ProgressAidl;

final class ProgressAdapter implements ProgressCalculator {

    final ProgressAidl delegate;

    ProgressAdapter(ProgressAidl progress) {
        delegate = progress;
    }

    @Override
    public int calculate(long totalBytes) {
        try {
            return delegate.calculate(totalBytes);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
