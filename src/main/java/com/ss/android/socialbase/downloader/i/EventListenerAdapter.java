/*
 * Forwards download events to a remote EventListenerAidl and drops any event whose DownloadInfo is
 * null before it reaches Binder. A RemoteException is printed and swallowed, so a failed delivery
 * is not reported to the caller.
 */
package com.ss.android.socialbase.downloader.i;

import android.os.RemoteException;

import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.listener.EventListener;
import com.ss.android.socialbase.downloader.listener.EventListenerAidl;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

final class EventListenerAdapter implements EventListener {

    final EventListenerAidl delegate;

    EventListenerAdapter(EventListenerAidl listener) {
        delegate = listener;
    }

    @Override
    public void onEvent(DownloadInfo taskInfo, DownloadException baseException, int cause) {
        try {
            // Only taskInfo is checked; a null exception is still sent.
            if (taskInfo != null) {
                delegate.onEvent(taskInfo, baseException, cause);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
