/*
 * Forwards getSpeed, with both int arguments in order, to a remote SpeedProviderAidl. A
 * RemoteException is printed and 0 is returned, so a failed call looks like a speed of zero.
 */
package com.ss.android.socialbase.downloader.i;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.downloader.SpeedProvider;
import com.ss.android.socialbase.downloader.listener.SpeedProviderAidl;

final class SpeedAdapter implements SpeedProvider {

    final SpeedProviderAidl delegate;

    SpeedAdapter(SpeedProviderAidl stub) {
        delegate = stub;
    }

    @Override
    public long getSpeed(int preSpeedTime, int ct) {
        try {
            return delegate.getSpeed(preSpeedTime, ct);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
