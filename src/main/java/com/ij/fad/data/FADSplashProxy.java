/*
 * Fetches one splash ad for a position id over HTTP and turns it into a ready-made SplashView,
 * reporting each stage to FadReporter and to the host's SplashListener. loadSplash cancels any
 * earlier request and starts AdManager2.load with responseCallback. The callback checks the HTTP
 * and body status codes, the Data object and the activity, then builds splashView and calls
 * notifySuccess. showSplash hands that view out once, starts its countdown and clears the field.
 * The outer `loaded` flag is shared with the view: a skip click sets it and stops the countdown
 * ticks.
 */
package com.ij.fad.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ij.f.d.ad.AdError2;
import com.ij.f.d.ad.SplashListener;
import com.ij.f.d.http.AdManager2;
import com.ij.f.d.http.HttpCallback;
import com.ij.f.d.http.HttpRequest;
import com.ij.f.d.http.HttpResponse;
import com.ij.fad.support.AdLog;
import com.ij.fad.support.FadReporter;
import com.ij.fad.support.ResourceFinder;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FADSplashProxy {

    public final String logTag = FADSplashProxy.class.getSimpleName();

    public int loadState = 1;

    /**
     * Built by responseCallback after a good reply and handed out by showSplash, which then clears
     * it; null before a successful load and after showing.
     */
    public SplashView splashView;

    /**
     * Read by countDownTask on every tick; true makes the task stop rescheduling itself. The skip
     * click sets it and startCountDown resets it to false.
     */
    public boolean loaded = false;

    private AdManager2 config = AdManager2.getInstance();

    public String posId;

    /**
     * The request in flight; loadSplash cancels it before starting another so a proxy keeps at
     * most one, and onFailure clears it.
     */
    public HttpRequest splashRequest;

    /**
     * Held weakly so a pending request does not keep the activity alive; it is checked again
     * before any view is built on it.
     */
    private WeakReference<Activity> activityRef;

    public SplashListener listener;

    /**
     * Supplied by the host; its text at setSkipView time becomes the prefix of the countdown
     * label, and a null skip view disables the countdown entirely.
     */
    private View skipView;

    private String info;

    /**
     * Handles the ad server reply; every path ends in exactly one of notifySuccess, notifyNoAd or
     * notifyFailure.
     */
    public HttpCallback responseCallback = new HttpCallback() {

        @Override
        public final void onResponse(HttpResponse response) {
            String body;
            // Only HTTP 200 bodies are parsed; any other status is reported as -1 "load splash fad
            // error".
            if (response.statusCode == 200) {
                body = response.body;

                try {
                    Log.i(logTag, "load splash fad:" + body);

                    JSONObject jsonObject = new JSONObject(body);
                    // The body carries its own StatusCode, which must also be 200; a missing key
                    // throws JSONException and lands in the parse-error catch below.
                    int statusCode = jsonObject.getInt("StatusCode");
                    // 校验状态码
                    if (200 != statusCode) {
                        notifyFailure(statusCode, jsonObject.getString("MsgInfo"));

                        return;
                    }

                    // optJSONObject yields null when Data is absent or not an object, which is
                    // reported as no ad (code 5004) rather than as an error.
                    JSONObject data = jsonObject.optJSONObject("Data");
                    if (data == null) {
                        notifyNoAd();

                        return;
                    }

                    FadAd adInfo = new FadAd();
                    // Every field is required: getInt or getString throws on a missing key, so one
                    // absent field turns the whole reply into "parse splash fad error".
                    adInfo.actionType = data.getInt("ActionType");
                    adInfo.actionUrl = data.getString("ActionUrl");
                    adInfo.adCode = data.getString("AdCode");
                    adInfo.desc = data.getString("AdDesc");
                    adInfo.iconUrl = data.getString("IconUrl");
                    adInfo.imgUrl = data.getString("ImgUrl");
                    adInfo.title = data.getString("Title");
                    adInfo.adType = data.getInt("AdType");

                    adInfo.activityRef = activityRef;

                    adInfo.posId = posId;

                    // The activity must still exist and not be finishing before a view is created
                    // on it; this is checked after parsing, so a bad reply still reports a parse
                    // error first.
                    if (activityRef == null || (activityRef.get() == null || activityRef.get().isFinishing())) {
                        notifyFailure(-1, "activity invalid");

                        return;
                    }

                    // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), hence the version
                    // guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activityRef.get().isDestroyed()) {
                        notifyFailure(-1, "activity invalid");
                        return;
                    }

                    // Built on the activity's context; setSkipView runs before the image request
                    // so the skip label's original text is captured while the view is being set
                    // up.
                    splashView = new SplashView(activityRef.get());
                    splashView.setSkipView(skipView);

                    splashView.setListener(listener);

                    // AQuery loads the image asynchronously, so success is reported before the
                    // picture has arrived.
                    splashView.setImage(adInfo.imgUrl);
                    splashView.setOnClickListener(adInfo);

                    // The skip view is shown as soon as the ad is ready, even before showSplash
                    // starts the countdown.
                    if (skipView != null) {
                        skipView.setVisibility(View.VISIBLE);
                    }
                    // 成功下载，上报succ
                    FadReporter.upload(null, posId, FadReporter.TOTAL_TYPE_SUCCESS);
                    notifySuccess();

                } catch (Exception e) {
                    // Any exception here, including one thrown while building the view, is
                    // reported as -1 "parse splash fad error".
                    Log.e(logTag, "解析body[" + body + "]失败", e);

                    notifyFailure(-1, "parse splash fad error");
                }
            } else {
                notifyFailure(-1, "load splash fad error");
            }
        }

        @Override
        public final void onFailure(Throwable error) {
            ThrowableExtension.printStackTrace(error);
            // Network-level failures use code -1 like the other failures; the request reference is
            // dropped afterwards.
            notifyFailure(-1, "load splash fad failure");

            splashRequest = null;
        }

    };

    /**
     * Splash layout with a full-size ad image and a logo pinned bottom-right. Both child ids come
     * from the host's R$id (via ResourceFinder) by name, so the host must define n1_t2_img and
     * n2_t2_img; AQuery later finds the children by those ids.
     */
    public final class SplashView extends RelativeLayout {
        public ImageView imageView;
        private ImageView logoView;
        AQuery query;
        SplashListener listener;
        public View skipView;
        String skipText = "";

        public Handler handler;

        /**
         * Seconds left, starting at 5; startCountDown does not reset it, so a restarted countdown
         * continues from the current value.
         */
        public int countDown = 5;
        /**
         * One tick per second: from 5 the label shows 5, then 4, 3, 2, 1, and the fifth tick
         * reaches 0, calls onTimeOver and does not reschedule, so time-over comes about five
         * seconds after startCountDown.
         */
        public Runnable countDownTask = new Runnable() {
            @Override
            public final void run() {
                // Once loaded is true (skip clicked) the tick returns without rescheduling, ending
                // the loop.
                if (!loaded) {
                    countDown--;

                    if (countDown <= 0) {
                        AdLog.log(logTag, "splash timeOver");

                        if (listener != null)
                            listener.onTimeOver();
                    } else {
                        AdLog.log(logTag, "splash countDown:" + countDown);

                        setCountDown(countDown);
                        if (handler != null)
                            handler.postDelayed(countDownTask, 1000);
                    }
                }
            }
        };

        /**
         * If initViews throws (for example an id name is not found) the error is only printed,
         * leaving a partly built view.
         */
        public SplashView(Context context) {
            super(context);
            try {
                initViews();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private SplashView(Context context, AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            try {
                initViews();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        private SplashView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            try {
                initViews();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        private SplashView(Context context, AttributeSet attrs) {
            super(context, attrs);
            try {
                initViews();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * getResourceId throws when a name is not found; the constructors catch and print it.
         */
        private void initViews() throws IllegalAccessException, NoSuchFieldException {
            imageView = new ImageView(getContext());

            int n1 = getResourceId("n1_t2_img");
            imageView.setId(n1);

            // FIT_XY stretches the ad to fill the view, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(imageView, params);

            logoView = new ImageView(getContext());
            int logoId = getResourceId("n2_t2_img");
            logoView.setId(logoId);
            LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params2.addRule(ALIGN_PARENT_BOTTOM);
            params2.addRule(ALIGN_PARENT_RIGHT);

            addView(logoView, params2);

            // Bound to this layout, so find() searches only its children.
            query = new AQuery(this);
        }

        public final void setImage(String url) {
            AdLog.log(logTag, "splash image:" + url);

            try {
                // AQuery's image(url, memCache, fileCache): the ad image skips the memory cache
                // but may be stored in the file cache.
                query.find(getResourceId("n1_t2_img")).image(url, false, true);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        private void setLogoImage(String url) {
            try {
                query.find(getResourceId("n2_t2_img")).image(url, false, true);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        private void setLogoImage(Bitmap bitmap) {
            try {
                query.find(getResourceId("n2_t2_img")).image(bitmap);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * Does nothing without a skip view, so no timer runs and onTimeOver never fires by time.
         * Handler() binds to the calling thread's Looper, so this must run on a thread that has
         * one, normally the main thread.
         */
        private void startCountDown() {

            if (skipView != null) {
                skipView.setVisibility(View.VISIBLE);
                setCountDown(countDown);

                if (handler == null) {
                    handler = new Handler();
                }
                // Cleared so a skip click from an earlier showing does not stop this countdown.
                FADSplashProxy.this.loaded = false;
                // start ticking after the first second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.post(countDownTask);
                        }
                    }
                }, 1000);
            }
        }

        /**
         * Label is the captured text, a space and the number, e.g. "Skip" and 3 give "Skip 3";
         * skip views that are not TextViews keep their content.
         */
        public final void setCountDown(int n) {
            if (skipView != null) {
                if (skipView instanceof TextView) {
                    ((TextView) skipView).setText(skipText + " " + n);
                }
            }
        }

        public final void setSkipView(View skipView) {
            this.skipView = skipView;

            if (this.skipView != null) {
                if (this.skipView instanceof TextView) {
                    skipText = ((TextView) this.skipView).getText().toString();
                }

                // Skipping stops the ticks through `loaded` and then reports onTimeOver, the same
                // callback as a natural expiry.
                this.skipView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FADSplashProxy.this.loaded = true;
                        if (listener != null) {
                            listener.onTimeOver();
                        }
                    }
                });
            }
        }

        /**
         * An overload taking a FadAd, not View.setOnClickListener; it makes only the ad image
         * clickable, not the whole layout.
         */
        public final void setOnClickListener(FadAd ad) {
            if (imageView != null) {
                imageView.setClickable(true);
                imageView.setOnClickListener(new ClickListener(ad));
            }
        }

        final class ClickListener
                implements OnClickListener {
            private FadAd adInfo;

            private ClickListener(FadAd adInfo) {
                this.adInfo = adInfo;
            }

            @Override
            public final void onClick(View view) {
                // The ad's own click handling runs first, then the host's listener is told.
                AdLog.log(logTag, "splash click");

                if (adInfo != null) {
                    adInfo.onClick();
                }

                if (listener != null) {
                    listener.onClick();
                }
            }
        }

        public final void setListener(SplashListener listener) {
            this.listener = listener;
        }

        /**
         * Uses the static ResourceFinder.idClass; when it is null, ResourceFinder falls back to
         * Resources.getIdentifier.
         */
        final int getResourceId(String name) throws IllegalAccessException, NoSuchFieldException {
            return ResourceFinder.getInstance(getContext())
                    .getResourceId(ResourceFinder.idClass, name, "id");
        }
    }


    /**
     * Stores the inputs only; no request is made until loadSplash.
     */
    public FADSplashProxy(Activity activity, View skipView, String packageName, String posId, SplashListener listener) {
        activityRef = new WeakReference<>(activity);
        this.skipView = skipView;
        this.listener = listener;
        this.info = packageName;
        this.posId = posId;

    }

    /**
     * Resets loadState to 1 and starts a new load; the result arrives later on responseCallback.
     */
    private void loadSplash() {
        loadState = 1;

        // A null or whitespace-only position id fails at once with -1, and no begin event is
        // reported.
        if (posId == null || posId.trim().length() == 0) {
            notifyFailure(-1, "pos id is null");

            return;
        }

        // Cancelling first keeps one outstanding request per proxy.
        if (splashRequest != null) {
            splashRequest.cancel();
            splashRequest = null;
        }

        AdLog.log(logTag, "load fad splash begin");

        // 发起下载,上报begin
        FadReporter.upload(null, posId, FadReporter.TOTAL_TYPE_INIT);
        splashRequest = AdManager2.load(posId, responseCallback);

    }

    /**
     * One-shot hand-off: null if nothing is loaded, otherwise the show event and onShow fire, the
     * countdown starts, and the field is cleared so a second call returns null until another load
     * succeeds.
     */
    private View showSplash() {

        if (splashView == null) {
            return null;
        }
        // 请求show
        FadReporter.upload(null, posId, FadReporter.TOTAL_TYPE_SHOW);

        if (listener != null) {
            listener.onShow();
        }

        splashView.startCountDown();

        SplashView view = splashView;

        splashView = null;

        return view;
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess();
        }

        AdLog.log(logTag, "load fad splash success");
    }

    /**
     * No ad uses code 5004, distinct from the -1 used for transport, parse and activity failures.
     */
    private void notifyNoAd() {
        if (listener != null) {
            listener.onError(new AdError2(5004, "no fad"));
        }

        // 没有广告，上报error
        FadReporter.reportError(posId, "no fad");

        Log.e(logTag, "no fad", new Exception("no fad"));
    }

    /**
     * Order is listener first, then the error report upload, then a log entry; the new Exception
     * only gives the log a stack trace of the caller.
     */
    public final void notifyFailure(int code, String error) {
        if (listener != null) {
            listener.onError(new AdError2(code, error));
        }
        // 上报error
        FadReporter.reportError(posId, error);

        Log.e(logTag, error, new Exception(error));
    }

}
