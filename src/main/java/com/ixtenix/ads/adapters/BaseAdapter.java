/*
 * Base class for ad provider adapters that keeps each provider's settings and runs its fetch, load
 * and show cycle, while subclasses supply newGridParams, fetch(Activity) and show(Activity).
 * Provider callbacks may arrive on any thread. They are posted to mUiHandler and then passed on to
 * the selector callback, the open/close callback, the event handler and the summary handler. An
 * atomic counter pairs a fetch with its outcome: fetch raises it to 1, and whichever of load
 * success, load failure or timeout first brings it back to 0 is the only one reported. Later
 * arrivals are logged and dropped. Grid params are parsed from JSON into the subclass's params
 * class, and checkGridParams reports any public field left null.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7ShowFailStatus;
import com.ixtenix.ads.interfaces.O7VideoCompleteCallback;
import com.ixtenix.ads.models.AdProviderGridPayload;
import com.ixtenix.ads.selectors.AdSelectorCallback;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * T is the subclass's grid params type; getGridParams creates it lazily through newGridParams, and
 * setGridParams fills it from JSON.
 */
public abstract class BaseAdapter<T extends BaseAdapter.GridParams> implements Adapter<T>{

    /**
     * Static and not final, so the "-13plus" suffix added by enableIBAMode changes the tag for
     * every adapter in the process, not just this one.
     */
    private static String TAG = Logger.createTag(BaseAdapter.class);

    private final String mGridName;
    private final O7AdType mAdType;
    private final Context mApplicationContext;
    private GridParams mGridParams;
    /**
     * Stays -1 until setGridIndex is called.
     */
    private int mGridIndex = -1;
    private int mFingerprint = 999;
    private boolean mIsSetupDone;
    private AdSelectorCallback mFetchCallback;
    private BaseEventHandler mEventHandler;
    private AdSummaryEventHandler mAdSummaryEventHandler;
    private boolean mIsTestMode;
    private boolean mIsDebugMode;
    private Integer mTimeoutSeconds;
    /**
     * Every provider callback below is posted through this handler, so replacing it with
     * setUiHandler changes the thread those callbacks run on.
     */
    private Handler mUiHandler = HandlerFactory.createUiHandler();
    protected long mShowStartTime;
    private long mLoadStartTime;
    private long mLoadEndTime;
    private FingerprintPayload mPayload;
    /**
     * Reset to false by each accepted fetch and set only by a timeout that brings the guard to
     * zero.
     */
    private boolean timeoutCalled;
    private boolean mIBAMode;
    private boolean mIsIBAFiltersPassed = false;
    private AgeGateInfo mAgeGateInfo;
    /**
     * Set by show(Activity, AdOpenCloseCallback); while it is null, the show, click, close and
     * soft pause/resume events are only logged.
     */
    AdOpenCloseCallback mAdOpenCloseCallback;
    private O7ShowFailStatus mShowStatus;
    private String mCoppaDynamic = null;
    private float mHBFloorPrice = 0.0f;
    private AdProviderGridPayload.Ext mHBExtension = null;

    /**
     * Stays null unless setContentRatingInterval receives a non-empty map.
     */
    private Map<String, List<Integer>> contentRatingInterval = null;
    /**
     * Reset by every fetch; show uses it so a banner is shown at most once per fetch.
     */
    private int mShownCount;

    /**
     * Counts pending operations: 0 when idle, 1 while a fetch awaits its result;
     * resetOperationCount forces it back to 0.
     */
    private final AtomicInteger mOperationCountGuard = new AtomicInteger();

    private AdNetworkName networkName = AdNetworkName.NONE;
    private String mAdProviderBEIdentifier;

    /**
     * -1 until setAdProviderAgeLimit stores a provider limit.
     */
    private int adProviderAgeLimit = -1;

    public static abstract class GridParams implements NonObfuscatable {
        @Override
        public String toString() {
            return getClass().getName() + "{" + getParams() + "}@" + hashCode();
        }

        protected String getParams(){
            return "";
        }
    }

    public BaseAdapter(Context context, String gridName, O7AdType adType) {
        // Only the application context is kept, so the adapter holds no reference to the context
        // passed in here.
        mApplicationContext = context.getApplicationContext();
        mGridName = gridName;
        mAdType = adType;
    }

    public void setup(Activity context) {
        // override
    }

    public void setEventHandler(BaseEventHandler baseEventHandler) {
        mEventHandler = baseEventHandler;
    }

    public void setUiHandler(Handler uiHandler) {
        mUiHandler = uiHandler;
    }

    public String getName() {
        return mGridName;
    }

    /**
     * Called lazily by getGridParams; setGridParams also uses the resulting instance's class as
     * the JSON target type.
     */
    protected abstract T newGridParams();

    /**
     * Only proceeds when the guard goes from 0 to 1. If an earlier operation is still pending, the
     * count rises past 1, this call only logs, and the count stays raised until an outcome or
     * resetOperationCount lowers it.
     */
    public void fetch(Activity context, AdSelectorCallback callback) {
        mShownCount = 0;
        if (mOperationCountGuard.incrementAndGet() == 1) {
            // Callback, timeout flag and start time are set before the subclass fetch starts,
            // because the load callbacks and getLoadTimeMs read them.
            mFetchCallback = callback;
            timeoutCalled = false;
            mLoadStartTime = System.currentTimeMillis();
            fetch(context);

            if(mEventHandler != null){
                mEventHandler.fetchCalled(this);
            }else{
                Logger.error(TAG, "Event handler is null");
            }

            if(mAdSummaryEventHandler != null){
                mAdSummaryEventHandler.onRequest(getAdType(), getName());
            }
        } else {
            Logger.error(TAG, "Wrong method operation call order. Doing nothing. Operation call count is: %s", mOperationCountGuard.get());
        }
    }

    /**
     * The subclass starts the provider load here and reports its result through onAdLoadSuccess or
     * onAdLoadFailed, which lower the guard.
     */
    public abstract void fetch(Activity context);

    @Override
    public boolean isForceIBAFilters() {
        return false;
    }

    @Override
    public boolean isIBAFiltersPassed() {
        return mIsIBAFiltersPassed;
    }

    public void setIBAFiltersPassed(boolean iBAFiltersPassed) {
        mIsIBAFiltersPassed = iBAFiltersPassed;
    }

    public void setCoppaDynamic(String coppaDynamic) {
        mCoppaDynamic = coppaDynamic;
    }

    public String getCoppaDynamic() {
        return mCoppaDynamic;
    }

    public float getHBFloorPrice() {
        return mHBFloorPrice;
    }

    public void setHBFloorPrice(float stf) {
        mHBFloorPrice = stf;
    }

    public AdProviderGridPayload.Ext getHBExtension() {
        return mHBExtension;
    }

    public void setHBExtension(AdProviderGridPayload.Ext ext) {
        mHBExtension = ext;
    }

    /**
     * Reports the skip to the event handler without touching the operation guard; the debug line
     * is written only when a handler is set.
     */
    public void skipFetch(AdapterSkipReason reason){
        if(mEventHandler != null){
            mEventHandler.onSkipped(this, reason);
            Logger.debug(TAG, "Skipping ad provider: '%s' for reason: '%s' / '%s'",getName(), reason.name(), reason);
        }else{
            Logger.error(TAG, "Event handler is null");
        }
    }

    public void show(Activity context, AdOpenCloseCallback adOpenCloseCallback) {
        // For banners the post-increment lets only the first call through: after a fetch the count
        // is 0, so the call proceeds and the count becomes 1, and a second call sees 1 and
        // returns. Other ad types never increment it.
        if (getAdType() == O7AdType.BANNER && mShownCount++ != 0) {
            return;
        }
        mShowStartTime = System.currentTimeMillis();
        // The callback is stored before the subclass show runs, so show events the provider
        // reports can reach it.
        mAdOpenCloseCallback = adOpenCloseCallback;
        show(context);
        if(mEventHandler != null){
            mEventHandler.showCalled(this);
        }
    }

    public abstract void show(Activity context);

    public void hide() {
        // override
    }

    /**
     * Counts as the fetch outcome only when it brings the guard to 0. Trace: fetch 0→1, timeout
     * 1→0 reports, and a late onAdLoadSuccess then goes 0→-1 and is dropped. If the load result
     * came first, the timeout is the one that logs.
     */
    public void timeout() {
        if(mOperationCountGuard.decrementAndGet() == 0){

            timeoutCalled = true;

            if(mEventHandler != null){
                mEventHandler.timeoutCalled(this);
            }
        }else{
            Logger.error(TAG, "Wrong method operation call order. Doing nothing. Operation call count is: %s", mOperationCountGuard.get());
        }
    }

    public boolean isTimeoutCalled() {
        return timeoutCalled;
    }

    public String getAdProviderBEIdentifier() {
        return mAdProviderBEIdentifier;
    }

    public void setAdProviderBEIdentifier(String adProviderBEIdentifier) {
        mAdProviderBEIdentifier = adProviderBEIdentifier;
    }

    public long getLoadTimeMs(){
        // Elapsed time since the last accepted fetch started.
        return System.currentTimeMillis() - mLoadStartTime;
    }

    public long getTimeSinceLoadedMs(){
        // Elapsed time since the last reported load success, which sets mLoadEndTime.
        return System.currentTimeMillis() - mLoadEndTime;
    }

    public long getShowTimeMs(){
        return System.currentTimeMillis() - mShowStartTime;
    }

    public long getStoredTimeMs() {
        // Returns the current wall-clock time, not a duration.
        return System.currentTimeMillis();
    }

    public boolean isSetupDone() {
        return mIsSetupDone;
    }

    public void markSetupDone(){
        mIsSetupDone = true;
    }


    public int getGridIndex() {
        return mGridIndex;
    }

    public void setGridIndex(int gridIndex){
        mGridIndex = gridIndex;
    }

    public void onPause(Activity context) {
        // override
    }

    public void onResume(Activity context) {
        // override
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public O7AdType getAdType(){
        return mAdType;
    }

    public void setTimeoutOverride(int timeoutSeconds){
        mTimeoutSeconds = timeoutSeconds;
    }

    /**
     * Null means no override has been set.
     */
    public Integer getTimeoutOverride(){
        return mTimeoutSeconds;
    }

    @Override
    public String toString() {
        return "BaseAdapter{" +
                "name='" + mGridName + '\'' +
                ", adType=" + mAdType +
                '}';
    }

    public void softPause() {
        // This reference is captured for the O7AdInfo built in the posted task; the callback field
        // is read when the task runs, not when it is posted.
        BaseAdapter adapter = this;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.warning(TAG, "%s softPause called, mAdopenCloseCallback is null = %s", getName(), mAdOpenCloseCallback == null);
                if (mAdOpenCloseCallback != null) {
                    mAdOpenCloseCallback.softPause(new O7AdInfo(adapter.getAdType(), adapter));
                }
            }
        });
    }

    public void softResume() {
        BaseAdapter adapter = this;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.warning(TAG, "%s softResume called, mAdopenCloseCallback is null = %s", getName(), mAdOpenCloseCallback == null);
                if (mAdOpenCloseCallback != null) {
                    mAdOpenCloseCallback.softResume(new O7AdInfo(adapter.getAdType(), adapter));
                }
            }
        });
    }

    /**
     * The guard is checked inside the posted task, so the counter is compared on the handler
     * thread in posting order against timeout and other load callbacks.
     */
    public void onAdLoadSuccess(){

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mOperationCountGuard.decrementAndGet() == 0){
                    Logger.debug(TAG, "%s Load success", getName());

                    // Set before the selector callback runs, so getTimeSinceLoadedMs is already
                    // valid inside it.
                    mLoadEndTime = System.currentTimeMillis();
                    mFetchCallback.adLoadSuccess(getName());
                    if(mEventHandler != null){
                        mEventHandler.onAdLoadSuccessCalled(BaseAdapter.this);
                    }
                    if (mAdSummaryEventHandler != null){
                        mAdSummaryEventHandler.onLoad(getAdType(), getName());
                    }
                }else{
                    Logger.warning(TAG , "%s Got callback after timeout has been reached. Doing nothing. Operation call count is: %s", getName(), mOperationCountGuard.get());
                }
            }
        });
    }

    /**
     * Same guard rule as load success, but no summary event is sent for a failure.
     */
    public void onAdLoadFailed(final O7LoadStatus failReason){

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mOperationCountGuard.decrementAndGet() == 0){
                    Logger.warning(TAG, "%s Load failed", getName());
                    mFetchCallback.adLoadFailed(getName());

                    if(mEventHandler != null){
                        mEventHandler.onAdLoadFailCalled(BaseAdapter.this, failReason);
                    }
                }else{
                    Logger.warning(TAG , "%s Got callback after timeout has been reached. Doing nothing. Operation call count is: %s", getName(), mOperationCountGuard.get());
                }
            }
        });
    }

    /**
     * Show results are dispatched only after show() has registered an open/close callback; the
     * event handler and summary handler are skipped when it is missing.
     */
    public void onAdShowSuccess(){

        mUiHandler.post(new Runnable(){
            @Override
            public void run(){
                if(mAdOpenCloseCallback != null){
                    mAdOpenCloseCallback.onAdShown(BaseAdapter.this);

                    if(mEventHandler != null){
                        mEventHandler.onAdShowSuccessCalled(BaseAdapter.this);
                    }

                    if(mAdSummaryEventHandler != null){
                        mAdSummaryEventHandler.onImpression(getAdType(), getName());
                    }
                }else{
                    Logger.warning(TAG, "%s Got callback from ad provider but no listener is registered. Doing nothing", getName());
                }
            }
        });
    }

    public void onAdShowFail(){

        mUiHandler.post(new Runnable(){
            @Override
            public void run(){
                if(mAdOpenCloseCallback != null){
                    mAdOpenCloseCallback.onAdShownFail(getAdType());

                    if(mEventHandler != null){
                        mEventHandler.onAdShowFailCalled(BaseAdapter.this);
                    }
                }else{
                    Logger.warning(TAG, "%s Got callback from ad provider but no listener is registered. Doing nothing", getName());
                }
            }
        });
    }

    public void onAdClicked(){

        mUiHandler.post(new Runnable(){
            @Override
            public void run(){
                if(mAdOpenCloseCallback != null){
                    mAdOpenCloseCallback.onAdClicked(BaseAdapter.this);

                    if(mEventHandler != null){
                        mEventHandler.onAdClickCalled(BaseAdapter.this);
                    }

                    if (mAdSummaryEventHandler != null){
                        mAdSummaryEventHandler.onClick(getAdType(), getName());
                    }
                }else{
                    Logger.warning(TAG, "%s Got callback from ad provider but no listener is registered. Doing nothing", getName());
                }
            }
        });
    }

    /**
     * Sets IBA mode, tags the shared log tag once, and records the network name; returns this so
     * calls can be chained.
     */
    public BaseAdapter enableIBAMode(AdNetworkName networkName){

        mIBAMode = true;

        if (!TAG.endsWith("-13plus")) {
            TAG += "-13plus";
        }

        setNetworkName(networkName);
        return this;
    }

    public boolean isIBAMode() {
        return mIBAMode;
    }

    public void setAgeGateInfo(AgeGateInfo ageGateInfo) {
        mAgeGateInfo = ageGateInfo;
    }

    public AgeGateInfo getAgeGateInfo(){
        return mAgeGateInfo;
    }

    public void setTestMode(boolean isTestMode){
        mIsTestMode = isTestMode;
    }

    public boolean isTestMode(){
        return mIsTestMode;
    }

    public void setDebugMode(boolean isDebugMode){
        mIsDebugMode = isDebugMode;
    }

    public boolean isDebugMode(){
        return mIsDebugMode;
    }

    public void onAdClosed(final boolean isReward){

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mAdOpenCloseCallback != null ){
                    mAdOpenCloseCallback.onAdClosed(BaseAdapter.this, isReward);

                    if(mEventHandler != null) {
                        mEventHandler.onAdClosedCalled(BaseAdapter.this, isReward);
                    }

                    // Reward events go to the summary handler and to the process-wide video
                    // complete callback, which is fetched from its static getter on each use.
                    if(isReward) {

                        if(mAdSummaryEventHandler != null) {
                            mAdSummaryEventHandler.onReward(getAdType(), getName());
                        }

                        if(O7VideoCompleteCallback.getVideoCompleteCallback() != null){
                            O7VideoCompleteCallback.getVideoCompleteCallback().onVideoCompleted(BaseAdapter.this);
                        }
                    }
                }else{
                    Logger.warning(TAG, "%s Got callback from ad provider but no listener is registered. Doing nothing", getName());
                }
            }
        });
    }

    public int getFingerPrint(){
        return mFingerprint;
    }

    public BaseAdapter setFingerPrint(int val){
        mFingerprint = val;
        return this;
    }

    public FingerprintPayload getPayload(){
        return mPayload;
    }

    public void setTimestampAndPayload(){
        // Each call replaces the payload with a new instance; clearTimestampAndPayload drops it
        // again.
        mPayload = new FingerprintPayload();
    }

    public void clearTimestampAndPayload(){
        mPayload = null;
    }

    public void setGridParams(String gridParamsString) {
        // A null or empty string clears the params, so the next getGridParams builds fresh
        // defaults. Otherwise the JSON is parsed into the class of the current params, and
        // getGridParams creates a default instance first if none exists.
        try {
            if(gridParamsString == null || gridParamsString.equals("")){

                mGridParams = null;
            }else{
                mGridParams = Util.JSONStringToObj(gridParamsString, getGridParams().getClass());
            }

            Logger.debug(TAG,"Setting dynamic grid params for %s %s" , this, mGridParams);
        } catch (IOException e) {
            // On a parse failure, mGridParams keeps whatever getGridParams left there: the
            // previous params or a fresh default.
            Logger.error(TAG, "Error in setting dynamic grid params for %s %s", this, gridParamsString, e);
        }
    }

    public T getGridParams(){
        // Lazily created on first access; the cast is unchecked and relies on the params being
        // built by newGridParams or parsed into that instance's class.
        if(mGridParams == null){
            mGridParams = newGridParams();
        }

        return (T) mGridParams;
    }

    public void resetOperationCount(){
        // Must not run on the UI thread; forcing the guard back to 0 lets the next fetch pass its
        // check no matter what was still pending.
        Util.ensureNotUiThread();
        mOperationCountGuard.set(0);
    }

    public AdNetworkName getNetworkName() {
        return networkName;
    }

    public BaseAdapter setNetworkName(AdNetworkName networkName) {
        this.networkName = networkName;
        return this;
    }

    public void setAdProviderAgeLimit(int adProviderAgeLimit) {
        this.adProviderAgeLimit = adProviderAgeLimit;
    }

    public int getAdProviderAgeLimit(){
        return adProviderAgeLimit;
    }

    /**
     * Any failure while reading the field, such as an access error, counts as a null value.
     */
    private boolean isGridParamsNull(T gridParams, Field field) {
        try{

            return field.get(gridParams) == null;
        }catch (Exception e){
            return true;
        }
    }

    /**
     * Checks only public fields, inherited ones included, and stops at the first null. Example:
     * with params a="x" and b=null, it logs b and returns false. Returns true when no public field
     * is null or when there are no params.
     */
    public boolean checkGridParams() {
        T gridParams = getGridParams();
        if (gridParams != null) {
            Field[] fields = gridParams.getClass().getFields();
            boolean result = true;
            for (Field field : fields) {
                if (isGridParamsNull(gridParams, field)) {
                    result = false;
                    if (Logger.isErrorEnabled()) {
                        Logger.error(TAG,
                                "Grid parameter with the name '%s' for provider %s is null. Please check BE configuration!",
                                field.getName(),
                                getName());
                    }
                    break;
                }
            }
            return result;
        }
        return true;
    }

    public O7ShowFailStatus getShowStatus() {
        // A status that was never set is reported as OTHER.
        return mShowStatus == null ? O7ShowFailStatus.OTHER : mShowStatus;
    }

    public void setShowFailStatus(O7ShowFailStatus status) { this.mShowStatus = status; }

    public void setAdSummaryEventHandler(AdSummaryEventHandler adSummaryEventHandler) { this.mAdSummaryEventHandler = adSummaryEventHandler; }

    public boolean skipRequest(){
        return false;
    }

    public void setContentRatingInterval(Map<String, List<Integer>> contentRatingIntervalJson) {
        // A null or empty map is ignored and any earlier intervals are kept.
        if (contentRatingIntervalJson != null && contentRatingIntervalJson.size() > 0) {
            contentRatingInterval = contentRatingIntervalJson;
        } else {
            Logger.debug(TAG, "ContentRatingIntervalJson empty");
        }
    }

    public Map<String, List<Integer>> getContentRatingInterval(){
        return contentRatingInterval;
    }
}
