/*
 * Forwards check to a remote CheckerAidl. When the Binder call throws RemoteException, the
 * exception is printed rather than propagated and the answer is false.
 */
package com.ss.android.socialbase.downloader.i;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.listener.Checker;
import com.ss.android.socialbase.downloader.listener.CheckerAidl;

/**
 * 把 AIDL 侧的 {@link CheckerAidl} 适配到本地接口 {@link Checker}。
 */
final class CheckerAdapter implements Checker {

    final CheckerAidl delegate;

    CheckerAdapter(CheckerAidl checker) {
        delegate = checker;
    }

    @Override
    public boolean check() {
        boolean result = false;
        try {
            result = delegate.check();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
