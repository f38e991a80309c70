/*
 * Drives a splash ad through a FADSplashProxy. load sets the proxy's load state to 1, cancels any
 * request it still holds, reports event 0, and starts a new AdManager2 request answered through
 * the proxy's response callback. A blank or null position id goes to notifyFailure with -1
 * instead. getSplashContainer hands out the view the proxy has prepared: it reports event 3, calls
 * onShow, shows the skip view and starts the countdown. It then clears the proxy's reference, so a
 * second call returns null until a new view is prepared.
 */
package com.ij.f.d.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ij.fad.data.FADSplashProxy;
import com.ij.f.d.http.AdManager2;
import com.ij.fad.support.AdLog;
import com.ij.fad.support.FadReporter;

public final class FadSplash {
    public FADSplashProxy proxy;
    private SplashListener listener;

    public FadSplash(Activity activity, View logoView, String posId, String tag, SplashListener listener) {
        this.listener = listener;
        this.proxy = new FADSplashProxy(activity, logoView, posId, tag, listener);
    }

    public ViewGroup getSplashContainer() {
        FADSplashProxy.SplashView splashView;
        if(this.proxy != null) {
            FADSplashProxy proxy = this.proxy;
            if(proxy.splashView != null) {
                FadReporter.upload(null, proxy.posId, 3);
                if(proxy.listener != null) {
                    proxy.listener.onShow();
                }

                // starts the count down before the view is handed out
                FADSplashProxy.SplashView view = proxy.splashView;
                if(view.skipView != null) {
                    view.skipView.setVisibility(View.VISIBLE);
                    // Displays the view's current countDown value at once; the next tick is posted
                    // below after one second.
                    view.setCountDown(view.countDown);
                    if(view.handler == null) {
                        view.handler = new Handler();
                    }

                    proxy.loaded = false;
                    // The Handler binds to the calling thread's Looper, so this must run on a
                    // thread that has one, such as the main thread.
                    new Handler().postDelayed(view.countDownTask, 1000L);
                }
            }

            splashView = proxy.splashView;
            proxy.splashView = null;
        } else {
            splashView = null;
        }

        return splashView;
    }

    public void load() {
        if(this.proxy != null) {
            FADSplashProxy proxy = this.proxy;
            proxy.loadState = 1;
            if(proxy.posId != null && proxy.posId.trim().length() != 0) {
                if(proxy.splashRequest != null) {
                    proxy.splashRequest.cancel();
                    proxy.splashRequest = null;
                }

                AdLog.log(proxy.logTag, "load fad splash begin");
                FadReporter.upload(null, proxy.posId, 0);
                proxy.splashRequest = AdManager2.request(proxy.posId, proxy.responseCallback);
            } else {
                proxy.notifyFailure(-1, "pos id is null");
            }
        }

    }
}
