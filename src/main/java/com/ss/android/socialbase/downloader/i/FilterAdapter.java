/*
 * Lets local code ask a remote FilterAidl: the StringListener is turned into a Binder with
 * adaptStringListener so the remote filter can call it back. A failed Binder call is printed and
 * reads as false.
 */
package com.ss.android.socialbase.downloader.i;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.listener.Filter;
import com.ss.android.socialbase.downloader.listener.FilterAidl;
import com.ss.android.socialbase.downloader.listener.StringListener;

final class FilterAdapter implements Filter {

    final FilterAidl delegate;

    FilterAdapter(FilterAidl filter) {
        delegate = filter;
    }

    @Override
    public boolean accept(StringListener notifyBy) {
        try {
            return delegate.accept(CallbackAdapters.adaptStringListener(notifyBy));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
