/*
 * Wraps a NewsPlugin for one Activity, forwarding lifecycle events to it and gating when auto or
 * manual news may be opened. The class also acts as the plugin's controller: readiness and close
 * callbacks update local flags and are relayed to an optional O7CrossPromoController. At most one
 * news view is shown at a time, because both show methods refuse while either showing flag is set
 * and onNewsClosed is what clears them.
 */
package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPlugin;
import com.ixtenix.promo.news.OnNewsPluginController;
import com.ixtenix.promo.news.interstitial.InterstitialNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsManager;

public class O7CrossPromo implements OnNewsPluginController {

    protected final String TAG = getClass().getSimpleName();

    protected final Activity activity;
    protected final EventTracker eventTracker;

    protected O7CrossPromoController crossPromoController;
    protected final NewsPlugin newsPlugin;

    /**
     * Set only through the plugin callbacks below; both start false.
     */
    protected boolean autoNewsReady;
    protected boolean manualNewsReady;

    /**
     * Mutually exclusive in practice: each is set only by a show method that first checks both are
     * false.
     */
    protected boolean autoNewsShowing;
    protected boolean manualNewsShowing;
    protected String manualNewsButtonPath;

    protected O7CrossPromo(Activity activity, EventTracker eventTracker, O7CrossPromoController crossPromoController) {
        this.activity = activity;
        this.eventTracker = eventTracker;
        this.crossPromoController = crossPromoController;

        newsPlugin = new NewsPlugin(this.activity);
        // With no controller the plugin is never initialised, so no readiness callbacks arrive and
        // both show methods keep returning false.
        if (crossPromoController != null) {
            newsPlugin.initNews(this, this.eventTracker.getBQTracker());
        }
    }

    protected void onResume() {
        newsPlugin.onAppResume();
    }

    protected void onPause() {
        newsPlugin.onAppPause(false);
    }

    /**
     * Differs from onPause only in passing true to the plugin.
     */
    protected void onDestroy() {
        newsPlugin.onAppPause(true);
    }

    protected boolean onBackPressed() {
        return newsPlugin.onBackPressed();
    }

    protected void onGridReady() {
        newsPlugin.onGridReady();
    }

    protected boolean isAutoNewsReady() {
        return autoNewsReady;
    }

    protected boolean isManualNewsReady() {
        return manualNewsReady;
    }

    protected boolean showAutoNews() {
        // Opens only when news is ready, the device is online and no news of either kind is
        // already showing; returns whether it opened.
        if (autoNewsReady && Util.isOnline(activity) && !autoNewsShowing && !manualNewsShowing) {
            newsPlugin.openAutoNews();
            autoNewsShowing = true;
            return true;
        }

        return false;
    }

    /**
     * Same gate as showAutoNews, sharing both showing flags, so manual and auto news never
     * overlap.
     */
    protected boolean showManualNews() {
        if (manualNewsReady && Util.isOnline(activity) && !autoNewsShowing && !manualNewsShowing) {
            newsPlugin.openManualNews();
            manualNewsShowing = true;
            return true;
        }

        return false;
    }

    /**
     * Null when manual news is not ready, empty when the plugin asked for the default button,
     * otherwise the image path.
     */
    protected String getManualNewsButtonPath() {
        return manualNewsButtonPath;
    }

    // NEWS PLUGIN CONTROLLER:

    @Override
    public void onAutoNewsReady(boolean autoNewsReady) {
        // The flag is stored before the controller is told, so the controller can call
        // showAutoNews from inside its callback.
        this.autoNewsReady = autoNewsReady;
        if (crossPromoController != null) {
            crossPromoController.onAutoNewsReady(this.autoNewsReady);
        }
    }

    @Override
    public void onAutoNewsPending(boolean autoNewsPending) {

    }

    @Override
    public void onManualNewsBtnUpdate(String btnImagePath, String effect) {
        // Any non-empty path counts as ready; for example "default" sets ready and stores "",
        // while null or "" clears both.
        this.manualNewsReady = btnImagePath != null && btnImagePath.length() > 0;
        if (manualNewsReady) {
            if ("default".equals(btnImagePath)) {
                manualNewsButtonPath = "";
            } else {
                manualNewsButtonPath = btnImagePath;
            }
        } else {
            manualNewsButtonPath = null;
        }

        if (crossPromoController != null) {
            crossPromoController.onManualNewsReady(this.manualNewsReady);
        }
    }

    @Override
    public void onNewsClosed(NewsManager newsManager) {
        // Interstitial news is treated as manual news, so closing it clears manualNewsShowing and
        // reports onManualNewsClosed.
        boolean isManualNews = newsManager instanceof ManualNewsManager || newsManager instanceof InterstitialNewsManager;
        if (isManualNews) {
            manualNewsShowing = false;
        } else {
            autoNewsShowing = false;
        }

        if (crossPromoController != null) {
            if (isManualNews) {
                crossPromoController.onManualNewsClosed();
            } else {
                crossPromoController.onAutoNewsClosed();
            }
        }
    }

    @Override
    public void onNewsCanceled() {

    }

    @Override
    public void onManualNewsReady(String newsSelector) {

    }

    @Override
    public boolean onAutoNewsResetOnStart() {
        // Only the extended controller can ask for a reset; with a plain controller or none the
        // answer is false.
        if (crossPromoController != null && crossPromoController instanceof O7CrossPromoControllerExtended) {
            return ((O7CrossPromoControllerExtended) crossPromoController).onAutoNewsResetOnStart();
        }

        return false;
    }
}
