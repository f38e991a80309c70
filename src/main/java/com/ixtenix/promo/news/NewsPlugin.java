/*
 * Central coordinator of the promotional news feature for one Activity: it creates and wires three
 * parallel families of objects (auto, manual and interstitial news), each with a manager, data
 * parser, creative data parser, interaction and event reporter, all sharing one grid data proxy
 * and one image handler pool. Calls made before initNews are remembered in pending flags and
 * replayed once wiring is done. Opening news always follows the same path: a full-screen dialog is
 * created or reused, handed to the family's soft view helper, and that helper's showInternal
 * override inflates the pager into the dialog. Closing runs back through onNewsClosed, which tears
 * down the pager and dialog and then notifies the optional controller.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.promo.news.auto.AutoNewsCreativeDataParser;
import com.ixtenix.promo.news.auto.AutoNewsDataParser;
import com.ixtenix.promo.news.auto.AutoNewsEventReporter;
import com.ixtenix.promo.news.auto.AutoNewsInteraction;
import com.ixtenix.promo.news.auto.AutoNewsManager;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageCachePool;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.interstitial.InterstitialNewsCreativeDataParser;
import com.ixtenix.promo.news.interstitial.InterstitialNewsDataParser;
import com.ixtenix.promo.news.interstitial.InterstitialNewsEventReporter;
import com.ixtenix.promo.news.interstitial.InterstitialNewsInteraction;
import com.ixtenix.promo.news.interstitial.InterstitialNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsCreativeDataParser;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsDataParser;
import com.ixtenix.promo.news.manual.ManualNewsEventReporter;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsPlacementPolicy;
import com.ixtenix.promo.news.ui.NewsPagerController;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class NewsPlugin implements EventListener, OnNewsController {

    private static final String TAG = "NewsPlugin";

    /**
     * Host Activity; used as the context for every reporter and manager, as the dialog owner and
     * as the inflater source.
     */
    protected Activity main;
    /**
     * Becomes true only at the end of initNews, after every object is created, wired and
     * initialised; until then lifecycle calls are deferred through the pending flags below.
     */
    protected boolean newsEnabled;
    /**
     * Set when onGridReady arrives before initNews; cleared inside onGridReady once it actually
     * runs.
     */
    protected boolean pendingGridReady;
    /**
     * Set when onFirstSceneInit arrives before the grid data reporter exists; initNews clears it
     * and replays the call.
     */
    protected boolean firstSceneInitPending;
    /**
     * Set when onAppResume detects a new session before initNews; initNews clears it and replays
     * onNewSession.
     */
    protected boolean newSessionPending;

    protected NewsGridDataProxy newsGridDataProxy;
    protected GridDataEventReporter gridDataEventReporter;

    protected AutoNewsManager autoNewsManager;
    protected AutoNewsDataParser autoNewsDataParser;
    protected AutoNewsCreativeDataParser autoNewsCreativeDataParser;
    protected AutoNewsInteraction autoNewsInteraction;
    protected AutoNewsEventReporter autoNewsEventReporter;

    protected ManualNewsManager manualNewsManager;
    protected ManualNewsDataParser manualNewsDataParser;
    protected ManualNewsCreativeDataParser manualNewsCreativeDataParser;
    protected ManualNewsInteraction manualNewsInteraction;
    protected ManualNewsEventReporter manualNewsEventReporter;

    protected InterstitialNewsManager interstitialNewsManager;
    protected InterstitialNewsDataParser interstitialNewsDataParser;
    protected InterstitialNewsCreativeDataParser interstitialNewsCreativeDataParser;
    protected InterstitialNewsInteraction interstitialNewsInteraction;
    protected InterstitialNewsEventReporter interstitialNewsEventReporter;

    protected PromoCreativeImageHandlerPool promoCreativeImageHandlerPool;
    protected PromoCreativeImageCachePool promoCreativeImageCachePool;

    /**
     * Optional host callback; every use is null-checked, so initNews(bqTracker) runs with no
     * callbacks at all.
     */
    protected OnNewsPluginController controller;

    protected NewsPagerController newsPager;
    protected View newsPagerLayout;
    /**
     * The one dialog shared by all three news families; openNewsDialog reuses it while it is still
     * showing and onNewsClosed dismisses and drops it.
     */
    private Dialog shownDialog;

    /**
     * Button handler last reported to the controller, compared by reference in onButtonUpdate so
     * an unchanged button is not reported twice.
     */
    protected ManualNewsButtonHandler currentButtonHandler;

    protected AutoNewsSoftViewHelper autoNewsSoftViewHelper;
    protected ManualNewsSoftViewHelper manualNewsSoftViewHelper;
    protected InterstitialNewsSoftViewHelper interstitialNewsSoftViewHelper;

    protected NewsHelper newsHelper;

    protected BigQueryTracker bqTracker;

    /**
     * Listeners are registered here, before initNews, so onEvent and the methods it calls must
     * cope with managers and helpers that are still null.
     */
    public NewsPlugin(Activity main) {
        this.main = main;
        newsEnabled = false;
        pendingGridReady = false;
        newsHelper = new NewsHelper(this.main);

        // Six event ids are subscribed; onEvent below acts on -10, -26, -23 and -24 and only logs
        // -1 and -2.
        EventBus.getInstance().addListener(-10, this);
        EventBus.getInstance().addListener(-1, this);
        EventBus.getInstance().addListener(-2, this);
        EventBus.getInstance().addListener(-26, this);
        EventBus.getInstance().addListener(-23, this);
        EventBus.getInstance().addListener(-24, this);
    }

    /**
     * Dispatches bus events by id. -23 queries both managers and passes the auto ready flag and
     * the manual placements ready string to the controller; -24 expects a Boolean payload and
     * forwards it, ignoring a null payload; -26 passes its payload to onButtonUpdate without
     * forcing.
     */
    @Override
    public void onEvent(int eventId, Object eventData) {
        switch (eventId) {
            case -10:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_BACK_PRESSED called");
                onBackPressed();
                break;

            case -1:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_RESUME called");
                break;

            case -2:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_PAUSE called");
                break;

            case -26:
                Logger.debug(TAG, "MANUAL_NEWS_BUTTON_READY called");
                onButtonUpdate(eventData, false);
                break;

            case -23: {
                Logger.debug(TAG, "NEWS_READY called");

                if (autoNewsManager != null) {
                    boolean ready = autoNewsManager.isNewsReady();
                    if (controller != null) {
                        controller.onAutoNewsReady(ready);
                    }
                }

                if (manualNewsManager != null) {
                    String placementsS = manualNewsManager.getPlacementsReadyStateString();
                    if (controller != null) {
                        controller.onManualNewsReady(placementsS);
                    }
                }

                break;
            }

            case -24: {
                Logger.debug(TAG, "NEWS_PENDING called");

                if (eventData != null) {
                    // Unboxing cast: a payload that is not a Boolean throws ClassCastException
                    // here.
                    boolean pending = (Boolean) eventData;
                    if (controller != null) {
                        controller.onAutoNewsPending(pending);
                    }
                }
                break;
            }
        }
    }

    /**
     * Tears down whatever news was shown and then tells the controller. The manual family also
     * hides its helper and forces a button refresh, because the shown news may have changed which
     * button is recommended next.
     */
    @Override
    public void onNewsClosed(final NewsManager newsManager) {
        Logger.debug(TAG, "onNewsClosed, manual: '%s'", newsManager);

        boolean delayed = false;

        if (newsManager instanceof ManualNewsManager) {
            // Captured before hide() because the manual hideImpl override resets the non-classic
            // flag to false. When it is true, the controller is told 250 ms later instead of at
            // once.
            delayed = manualNewsInteraction.isNonClassicEnabled();
            manualNewsSoftViewHelper.hide();
            onButtonUpdate(null, true);

        } else if (newsManager instanceof AutoNewsManager) {
            autoNewsSoftViewHelper.hide();

        } else if (newsManager instanceof InterstitialNewsManager) {
            interstitialNewsSoftViewHelper.hide();
        }

        // Detaches the pager layout from the dialog window's content before the references are
        // dropped, so a later openNews starts from a fresh layout.
        if (newsPagerLayout != null && newsPagerLayout.getParent() != null) {
            ((ViewGroup) newsPagerLayout.getParent()).removeView(newsPagerLayout);
        }
        newsPager = null;
        newsPagerLayout = null;

        // dismiss can throw, for example if the owning window is already gone; the failure is only
        // logged so the rest of the teardown still runs.
        if (shownDialog != null) {
            try {
                shownDialog.dismiss();

            } catch (Exception e) {
                Logger.debug(TAG, "Failed to dismiss dialog", e);
            }
        }

        // All three helpers are cleared, not only the one that was closed, since they all receive
        // the same shared dialog.
        manualNewsSoftViewHelper.setDialog(null);
        autoNewsSoftViewHelper.setDialog(null);
        interstitialNewsSoftViewHelper.setDialog(null);
        shownDialog = null;

        if (delayed) {
            // new Handler() binds to the calling thread's Looper, so the delayed controller call
            // runs on that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        controller.onNewsClosed(newsManager);
                    }
                }
            }, 250);

        } else {
            if (controller != null) {
                controller.onNewsClosed(newsManager);
            }
        }
    }

    /**
     * Forwards the click to the family's interaction, adding the Activity so it can act on it.
     */
    @Override
    public void onNewsCreativeClicked(NewsInteraction interaction, NewsContext newsContext,
            NewsCreativeHandler handler) {
        interaction.clicked(newsContext, handler, main);
    }

    /**
     * Variant with no controller; host callbacks are then skipped and the auto manager's
     * clear-news-shown setting keeps its default.
     */
    public void initNews(BigQueryTracker bqTracker) {
        initNews(null, bqTracker);
    }

    /**
     * Must be called once before any open* or fetch method. Order matters: createObjects must
     * build everything before applyProperties wires it, and initObjects initialises the managers
     * only after wiring.
     */
    public void initNews(OnNewsPluginController controller, BigQueryTracker bqTracker) {
        this.controller = controller;
        this.bqTracker = bqTracker;

        Logger.debug(TAG, "init news started");

        createObjects();
        applyProperties();
        initObjects();

        // Set before replaying pending work, because onGridReady and onFirstSceneInit check it and
        // would otherwise defer again.
        newsEnabled = true;

        // Replay order is session, then grid ready, then first scene. For example, onAppResume
        // starting a session plus onGridReady before init makes initNews call onNewSession and
        // then newsGridDataProxy.onGridReady.
        if (newSessionPending) {
            newSessionPending = false;
            onNewSession();
        }
        if (pendingGridReady) {
            onGridReady();
        }
        if (firstSceneInitPending) {
            firstSceneInitPending = false;
            onFirstSceneInit();
        }

        // The plugin becomes reachable through NewsProvider only after it is fully wired and
        // initialised.
        NewsProvider.setNewsPlugin(this);
    }

    /**
     * Before initNews this only records the request; initNews calls it again, and this time it
     * clears the flag and reaches the proxy.
     */
    public void onGridReady() {
        if (newsEnabled) {
            pendingGridReady = false;
            Logger.debug(TAG, "onGridReady");
            newsGridDataProxy.onGridReady();

        } else {
            Logger.debug(TAG, "onGridReady pending");
            pendingGridReady = true;
        }
    }

    /**
     * Unlike the other pending flags, this one is cleared by initNews rather than here.
     */
    public void onFirstSceneInit() {
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onFirstSceneInit();

        } else {
            firstSceneInitPending = true;
        }
    }

    /**
     * The grid reporter hears about the resume before the session check, so its resume event comes
     * first in a new session.
     */
    public void onAppResume() {
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppResume();
        }

        // newsHelper.startSession returning true marks a new session; before initNews the
        // onNewSession work is deferred through newSessionPending.
        boolean newSession = newsHelper.startSession();
        if (newSession) {
            if (newsEnabled) {
                onNewSession();
            } else {
                newSessionPending = true;
            }
        }

        if (newsPager != null) {
            newsPager.onResume();
        }
    }

    /**
     * The pager pauses first, then the grid reporter is told with the quitting flag.
     */
    public void onAppPause(boolean quitting) {

        if (newsPager != null) {
            newsPager.onPause();
        }

        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppPause(quitting);
        }
        // The session is not ended when quitting.
        if (!quitting) {
            newsHelper.endSession();
        }
    }

    /**
     * Lets the auto manager and grid reporter reset per-session state; both calls are null-checked
     * because this can run before createObjects.
     */
    protected void onNewSession() {
        if (autoNewsManager != null) {
            autoNewsManager.onNewSession();
        }

        if (gridDataEventReporter != null) {
            gridDataEventReporter.onNewSession();
        }
    }

    /**
     * Only instantiates; the three event reporters get the Activity context here, and all other
     * links are set in applyProperties.
     */
    public void createObjects() {
        newsGridDataProxy = new NewsGridDataProxy();
        gridDataEventReporter = new GridDataEventReporter();

        autoNewsManager = new AutoNewsManager();
        autoNewsDataParser = new AutoNewsDataParser();
        autoNewsCreativeDataParser = new AutoNewsCreativeDataParser();
        autoNewsInteraction = new AutoNewsInteraction();
        autoNewsEventReporter = new AutoNewsEventReporter();
        autoNewsEventReporter.setContext(main);

        manualNewsManager = new ManualNewsManager();
        manualNewsDataParser = new ManualNewsDataParser();
        manualNewsCreativeDataParser = new ManualNewsCreativeDataParser();
        manualNewsInteraction = new ManualNewsInteraction();
        manualNewsEventReporter = new ManualNewsEventReporter();
        manualNewsEventReporter.setContext(main);

        interstitialNewsManager = new InterstitialNewsManager();
        interstitialNewsDataParser = new InterstitialNewsDataParser();
        interstitialNewsCreativeDataParser = new InterstitialNewsCreativeDataParser();
        interstitialNewsInteraction = new InterstitialNewsInteraction();
        interstitialNewsEventReporter = new InterstitialNewsEventReporter();
        interstitialNewsEventReporter.setContext(main);

        promoCreativeImageCachePool = new PromoCreativeImageCachePool();
        promoCreativeImageHandlerPool = new PromoCreativeImageHandlerPool();

        Logger.debug(TAG, "init news: objects created");
    }

    /**
     * Shared objects: the three managers and event reporters all use the one newsGridDataProxy,
     * the managers share one image handler pool, and that pool is backed by the single cache pool.
     */
    protected void applyProperties() {
        newsGridDataProxy.setGridDataEventReporter(gridDataEventReporter);
        newsGridDataProxy.setContext(main);

        gridDataEventReporter.setBigQueryTracker(bqTracker);
        gridDataEventReporter.setContext(main);

        autoNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsManager.setNewsDataParser(autoNewsDataParser);
        autoNewsManager.setNewsEventReporter(autoNewsEventReporter);
        autoNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        autoNewsManager.setContext(main);
        // The clear-news-shown setting comes from the controller, so with no controller the auto
        // manager keeps its own default.
        if (controller != null) {
            autoNewsManager.setClearNewsShown(controller.onAutoNewsResetOnStart());
        }

        autoNewsDataParser.setCreativeDataParser(autoNewsCreativeDataParser);

        autoNewsInteraction.setNewsManager(autoNewsManager);
        autoNewsInteraction.setNewsEventReporter(autoNewsEventReporter);

        autoNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsEventReporter.setBigQueryTracker(bqTracker);

        manualNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsManager.setNewsDataParser(manualNewsDataParser);
        manualNewsManager.setNewsEventReporter(manualNewsEventReporter);
        manualNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        manualNewsManager.setContext(main);

        manualNewsDataParser.setCreativeDataParser(manualNewsCreativeDataParser);

        manualNewsInteraction.setNewsManager(manualNewsManager);
        manualNewsInteraction.setNewsEventReporter(manualNewsEventReporter);

        manualNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsEventReporter.setBigQueryTracker(bqTracker);

        interstitialNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        interstitialNewsManager.setNewsDataParser(interstitialNewsDataParser);
        interstitialNewsManager.setNewsEventReporter(interstitialNewsEventReporter);
        interstitialNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        // The interstitial manager also gets its parser through a typed setter besides the general
        // setNewsDataParser.
        interstitialNewsManager.setInterstitialNewsDataParser(interstitialNewsDataParser);
        interstitialNewsManager.setContext(main);

        interstitialNewsDataParser.setCreativeDataParser(interstitialNewsCreativeDataParser);

        interstitialNewsInteraction.setNewsManager(interstitialNewsManager);
        interstitialNewsInteraction.setNewsEventReporter(interstitialNewsEventReporter);

        interstitialNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        interstitialNewsEventReporter.setBigQueryTracker(bqTracker);

        promoCreativeImageHandlerPool.setCachePool(promoCreativeImageCachePool);

        Logger.debug(TAG, "init news: properties set");
    }

    /**
     * Builds the three soft view helpers as anonymous subclasses that close over this plugin's
     * fields, then runs the init of the reporter, proxy and managers; it relies on applyProperties
     * having run first.
     */
    protected void initObjects() {

        manualNewsSoftViewHelper = new ManualNewsSoftViewHelper(main, R.id.news_view_pager) {

            // Inside showInternal, the non-classic flag and placement id (set by the helper, for
            // example through showNonClassic) are copied to the interaction before the pager
            // opens.
            @Override
            protected void showInternal() {
                super.showInternal();
                manualNewsInteraction.setNonClassicEnabled(nonClassicEnabled);
                manualNewsInteraction.setPlacementId(placementId);

                // openNews needs shownDialog, so this only works after openNewsDialog succeeded
                // and the dialog was handed to the helper; on failure the controller sees a close
                // followed by a cancel.
                boolean opened = openNews(manualNewsManager, manualNewsInteraction);
                if (!opened) {
                    if (controller != null) {
                        controller.onNewsClosed(manualNewsManager);
                        controller.onNewsCanceled();
                    }
                }
            }

            // Resets the interaction's non-classic flag and placement so the next classic open
            // starts clean; onNewsClosed depends on reading the flag before this runs.
            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
                manualNewsInteraction.setNonClassicEnabled(false);
                manualNewsInteraction.setPlacementId(null);
            }
        };
        autoNewsSoftViewHelper = new AutoNewsSoftViewHelper(main, R.id.news_view_pager) {

            @Override
            protected void showInternal() {
                super.showInternal();
                boolean opened = openNews(autoNewsManager, autoNewsInteraction);
                if (!opened) {
                    if (controller != null) {
                        controller.onNewsClosed(autoNewsManager);
                        controller.onNewsCanceled();
                    }
                }
            }

            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
            }
        };

        interstitialNewsSoftViewHelper = new InterstitialNewsSoftViewHelper(main, R.id.news_view_pager) {

            @Override
            protected void showInternal() {
                super.showInternal();

                boolean opened = openNews(interstitialNewsManager, interstitialNewsInteraction);
                if (!opened) {
                    if (controller != null) {
                        controller.onNewsClosed(interstitialNewsManager);
                        controller.onNewsCanceled();
                    }

                    // The interstitial helper also reports the failure to NewsProvider, matching
                    // the other failure paths of openInterstitialNews.
                    NewsProvider.showFailed();
                }
            }

            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
            }

        };

        // Order is reporter, proxy, then the three managers, so the managers start after the
        // shared proxy and reporter are ready.
        gridDataEventReporter.init();
        newsGridDataProxy.init();
        autoNewsManager.init();
        manualNewsManager.init();
        interstitialNewsManager.init();

        Logger.debug(TAG, "init news: objects initialized");
    }

    // open news, potentially using empty placement
    public void openManualNews() {
        // Requires the manual manager to be ready; if it is not, or the dialog cannot be opened,
        // the controller gets onNewsClosed then onNewsCanceled and nothing is shown.
        Logger.debug(TAG, "openManualNews");
        if (manualNewsManager != null && manualNewsManager.isNewsReady()) {

            // A click on the current button is reported only when there is a button handler with
            // creative data, so opening with no visible button reports no click.
            if (manualNewsInteraction != null && currentButtonHandler != null
                    && currentButtonHandler.getCreativeData() != null) {
                manualNewsInteraction.buttonClicked(currentButtonHandler);
            }

            boolean res = openNewsDialog();

            if (!res) {
                if (controller != null) {
                    controller.onNewsClosed(manualNewsManager);
                    controller.onNewsCanceled();
                }

            } else {
                manualNewsSoftViewHelper.setDialog(shownDialog);
                manualNewsSoftViewHelper.show();
            }
        } else {
            if (controller != null) {
                controller.onNewsClosed(manualNewsManager);
                controller.onNewsCanceled();
            }
        }
    }

    // open news, using explicit placement
    public void openManualNewsOnPlacement(String placement) {
        // Same flow as openManualNews, but the helper opens in non-classic mode for the given
        // placement and no button click is reported.
        Logger.debug(TAG, "openManualNewsOnPlacement '%s'", placement);

        if (manualNewsManager != null && manualNewsManager.isNewsReady()) {

            String placementId = placement;
            if (openNewsDialog()) {
                manualNewsSoftViewHelper.setDialog(shownDialog);
                manualNewsSoftViewHelper.showNonClassic(placementId);
            } else if (controller != null) {
                controller.onNewsClosed(manualNewsManager);
                controller.onNewsCanceled();
            }
        } else {
            if (controller != null) {
                controller.onNewsClosed(manualNewsManager);
                controller.onNewsCanceled();
            }
        }
    }

    public void openAutoNews() {
        Logger.debug(TAG, "openAutoNews");
        // A successful open hands the shared dialog to the auto helper before show(), since its
        // showInternal override reads shownDialog through openNews.
        if (autoNewsManager != null && autoNewsManager.isNewsReady()) {

            boolean res = openNewsDialog();

            if (!res) {
                if (controller != null) {
                    controller.onNewsClosed(autoNewsManager);
                    controller.onNewsCanceled();
                }

            } else {
                autoNewsSoftViewHelper.setDialog(shownDialog);
                autoNewsSoftViewHelper.show();

                if (controller != null) {
                    // Once auto news is on screen, the controller is told it is no longer ready,
                    // so it is not offered again while shown.
                    controller.onAutoNewsReady(false);
                }
            }
        } else {
            if (controller != null) {
                controller.onNewsClosed(autoNewsManager);
                controller.onNewsCanceled();
            }
        }
    }

    /**
     * Interstitial results go to NewsProvider: adShowSuccess when the dialog opens, showFailed
     * otherwise. When the manager is not ready, only showFailed is sent and the controller is not
     * called.
     */
    public void openInterstitialNews() {
        Logger.debug(TAG, "openAutoNews");
        if (interstitialNewsManager != null && interstitialNewsManager.isNewsReady()) {

            boolean res = openNewsDialog();

            if (!res) {
                if (controller != null) {
                    controller.onNewsClosed(interstitialNewsManager);
                    controller.onNewsCanceled();
                }

                NewsProvider.showFailed();

            } else {
                interstitialNewsSoftViewHelper.setDialog(shownDialog);
                interstitialNewsSoftViewHelper.show();

                NewsProvider.adShowSuccess();
            }
        } else {
            NewsProvider.showFailed();
        }
    }

    /**
     * Checks helpers in a fixed priority (manual, auto, then interstitial) and lets the first
     * shown one handle the press. Returns true when consumed; before initNews it always returns
     * false.
     */
    public boolean onBackPressed() {
        if (newsEnabled) {
            if (manualNewsSoftViewHelper != null && manualNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by manual news");
                manualNewsSoftViewHelper.onBackPressed();
                return true;

            } else if (autoNewsSoftViewHelper != null && autoNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by auto news");
                autoNewsSoftViewHelper.onBackPressed();
                return true;

            } else if (interstitialNewsSoftViewHelper != null
                    && interstitialNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by interstitial news");
                interstitialNewsSoftViewHelper.onBackPressed();
                return true;
            }
        }

        Logger.debug(TAG, "Back pressed not handled");
        return false;
    }

    public void manualNewsButtonShown() {

    }

    /**
     * Inflates a fresh pager layout, wraps it in a NewsPagerController and adds it full-size to
     * the shared dialog's window. It needs a dialog from openNewsDialog; with no dialog the call
     * throws, the exception is caught and false is returned.
     */
    protected boolean openNews(NewsManager manager, NewsInteraction newsInteraction) {
        boolean res = false;

        if (manager != null && manager.isNewsReady()) {
            try {
                Logger.debug(TAG, "Start to open news");
                // Inflated with a null parent because the view is attached to the dialog window
                // with explicit MATCH_PARENT params just below.
                newsPagerLayout = main.getLayoutInflater().inflate(R.layout.news_view_pager, null);
                newsPager = new NewsPagerController(main, this, newsPagerLayout, newsInteraction);

                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                shownDialog.getWindow().addContentView(newsPagerLayout, lp);

                res = true;
                Logger.debug(TAG, "Done open news");

            } catch (Exception e) {
                Logger.debug(TAG, "Failed to open news", e);
            }

        } else {
            Logger.debug(TAG, "Failed to open news, not ready");
        }

        return res;
    }

    /**
     * Returns true when a dialog is showing afterwards. A dialog that is still showing is reused
     * without change; any exception during creation dismisses the dialog and yields false.
     */
    protected boolean openNewsDialog() {
        boolean result = false;

        try {
            if (shownDialog == null || !shownDialog.isShowing()) {
                shownDialog = new ImmersiveDialog(main,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                    @Override
                    public void onBackPressed() {
                        // The dialog is not cancelable, so back presses inside it are routed to
                        // the plugin's own priority handling.
                        NewsPlugin.this.onBackPressed();
                    }

                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        super.onWindowFocusChanged(hasFocus);
                        // On KitKat and newer, each time focus returns the dialog copies the owner
                        // Activity's system UI visibility flags, so the full-screen dialog keeps
                        // the Activity's immersive state.
                        if (hasFocus && getOwnerActivity() != null
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            getWindow().getDecorView().setSystemUiVisibility(
                                    getOwnerActivity().getWindow().getDecorView()
                                            .getSystemUiVisibility());
                        }
                    }
                };
                shownDialog.setContentView(R.layout.soft_view_placeholder);
                // Non-cancelable together with the onBackPressed override means the dialog only
                // closes through onNewsClosed.
                shownDialog.setCancelable(false);
                shownDialog.setOwnerActivity(main);
                shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Swallow the search key
                        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                    }
                });
                // Colour 0 is fully transparent ARGB, so only the pager content is drawn over the
                // Activity.
                shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                shownDialog.show();
            }

            // Also reached when an existing showing dialog is reused, so callers cannot tell a new
            // dialog from a reused one.
            result = true;

        } catch (Exception e) {
            Logger.debug(TAG, "Failed to open dialog", e);

            if (shownDialog != null) {
                shownDialog.dismiss();
            }
        }

        return result;
    }

    /**
     * Picks the button to offer for manual news and reports its image and effect to the
     * controller. force is true only from onNewsClosed, where the handler argument is null but the
     * recommendation must still be refreshed.
     */
    protected void onButtonUpdate(Object buttonHandler, boolean force) {
        if (manualNewsInteraction == null) {
            return;
        }

        // A null payload from the bus clears the button and tells the controller to hide it,
        // without asking the manager.
        if (buttonHandler == null && !force) {
            currentButtonHandler = null;
            if (controller != null) {
                controller.onManualNewsBtnUpdate(null, null);
            }
            return;
        }

        // The button comes from the manager's current context, not from the argument, which here
        // only decides whether to recompute.
        NewsContext newsContext = manualNewsInteraction.getNewsManager().getCurrentNewsContext();
        ManualNewsData newsData = (newsContext == null) ? null
                : (ManualNewsData) newsContext.getData();

        // When the news data has a placement policy that lacks DEFAULT, no default button is
        // shown; a null policy counts as allowed.
        if ((newsData != null) && (newsData.getPlacementPolicy() != null)
                && !(newsData.getPlacementPolicy().contains(ManualNewsPlacementPolicy.DEFAULT))) {
            // check if we need news button on default placement
            Logger.debug(TAG, "Default placement not enabled");
            if (controller != null) {
                controller.onManualNewsBtnUpdate(null, null);
            }
            return;

        }

        ManualNewsButtonHandler handler = (newsContext == null) ? null
                : manualNewsInteraction.getRecommendedUpcomingButtonHandler(newsContext);

        // Reference comparison: the same handler object returned again causes no controller call
        // and no second buttonShown report.
        if (handler == currentButtonHandler) {
            Logger.debug(TAG, "Same button handler");
        } else {
            currentButtonHandler = handler;
            Logger.debug(TAG, "New button handler");

            if (currentButtonHandler == null) {
                if (controller != null) {
                    controller.onManualNewsBtnUpdate(null, null);
                }
            } else {
                Logger.debug(TAG, "New non-null button handler");

                // "default" is passed when the handler has no cached image file; otherwise the
                // cache file path is passed.
                String buttonImg = "default";
                String buttonEffect = handler.getCreativeData().getButtonEffect();

                // The image bytes are decoded only as a check; the controller gets the file path,
                // not the bitmap.
                if (currentButtonHandler.getButtonImageHandler() != null
                        && currentButtonHandler.getButtonImageHandler().getCache().getFilePath() != null) {
                    buttonImg = currentButtonHandler.getButtonImageHandler().getCache().getFilePath();

                    try {
                        Bitmap gridBitmap = UnscaledBitmapLoader
                                .decodeByteArray(currentButtonHandler.getButtonImageData());
                        // A null decode result is reported as a texture load failure and the
                        // button falls back to "default" with the same effect, skipping
                        // buttonShown.
                        if (gridBitmap == null) {
                            manualNewsInteraction.buttonTextureLoadFailed(newsContext,
                                    currentButtonHandler);
                            if (controller != null) {
                                controller.onManualNewsBtnUpdate("default", buttonEffect);
                            }
                            return;
                        }
                    } catch (Exception ex) {
                        // Exceptions and Errors such as running out of memory are only logged, and
                        // the code goes on to report the file path as if the decode had passed.
                        Logger.debug(TAG, "buttonTextureLoadFailed {0}", ex);
                    } catch (Error ex) {
                        Logger.debug(TAG, "buttonTextureLoadFailed {0}", ex);
                    }

                }
                // buttonShown is reported only when a controller exists to display the button.
                if (controller != null) {
                    controller.onManualNewsBtnUpdate(buttonImg, buttonEffect);
                    manualNewsInteraction.buttonShown(currentButtonHandler);
                }
            }
        }
    }

    /**
     * interstitialNewsManager is only created by createObjects, so this must follow initNews.
     */
    public void fetchInterstitialNews() {
        interstitialNewsManager.fetchInterstitial();
    }

    /**
     * Null until initNews has run createObjects.
     */
    public ManualNewsInteraction getManualNewsInteraction() {
        return manualNewsInteraction;
    }
}
