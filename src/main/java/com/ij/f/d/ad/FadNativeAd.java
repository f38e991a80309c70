/*
 * Starts native ad loads through a FadLoader built in the constructor. load stores the load type
 * on the loader, cancels any request it still holds, logs, and reports event 0 for the position.
 * It then keeps the new AdManager2 request, whose result goes to the loader's callback. A blank or
 * null position id reports error -1 instead and sends nothing.
 */
package com.ij.f.d.ad;

import android.app.Activity;

import com.ij.fad.data.FadLoader;
import com.ij.f.d.http.AdManager2;
import com.ij.fad.support.AdLog;
import com.ij.fad.support.FadReporter;

public final class FadNativeAd {
    private FadLoader adLoader;

    public FadNativeAd(Activity activity, String posId, String tag, AdListener adListener) {
        this.adLoader = new FadLoader(activity, posId, tag, adListener);
    }

    public final void load(int loadType) {
        if(this.adLoader != null) {
            FadLoader loader = this.adLoader;
            loader.loadType = loadType;
            if(loader.posId != null && loader.posId.trim().length() != 0) {
                if(loader.request != null) {
                    loader.request.cancel();
                    loader.request = null;
                }

                AdLog.log(loader.tag, "load fad native begin");
                FadReporter.upload(null, loader.posId, 0);
                loader.request = AdManager2.request(loader.posId, loader.callback);
            } else {
                loader.reportError(-1, "pos id is null");
            }
        }

    }
}
