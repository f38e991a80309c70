/*
 * Fetches one ad for a position and delivers it to an AdListener. loadFad checks posId, cancels
 * any request still held, reports the start and calls AdManager2.load with the shared callback.
 * The callback parses the response into a single FadAd, reports success and passes a one-item list
 * to the listener. HTTP, server, parse and transport failures all go through reportError, which
 * calls onError. A missing Data object goes through reportNoAd, which calls onFail instead.
 */
package com.ij.fad.data;

import android.app.Activity;
import android.util.Log;

import com.ij.f.d.ad.AdError2;
import com.ij.f.d.ad.AdItem;
import com.ij.f.d.ad.AdListener;
import com.ij.f.d.http.AdManager2;
import com.ij.f.d.http.HttpCallback;
import com.ij.f.d.http.HttpRequest;
import com.ij.f.d.http.HttpResponse;
import com.ij.fad.support.AdLog;
import com.ij.fad.support.FadReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FadLoader {
    public HttpRequest request;
    public final String tag = FadLoader.class.getSimpleName();
    public int loadType = 1;
    private AdManager2 adManager = AdManager2.getInstance();
    /**
     * Held weakly so the loader does not keep the activity alive; the same reference is handed to
     * each FadAd it builds.
     */
    private WeakReference<Activity> activityRef;
    private AdListener listener;
    private String adSource;
    public String posId;

    public FadLoader(Activity activity, String adSource, String posId, AdListener listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.adSource = adSource;
        this.posId = posId;
    }

    public HttpCallback callback = new HttpCallback() {
        @Override
        public final void onResponse(HttpResponse response) {
            // Two statuses are checked: the HTTP status, then the StatusCode inside the JSON body,
            // and both must be 200.
            if (response.statusCode == 200) {
                final String body = response.body;
                try {
                    AdLog.log(tag, "load fad:" + body);
                    JSONObject bodyObj = new JSONObject(body);
                    int statusCode = bodyObj.getInt("StatusCode");
                    if (200 == statusCode) {
                        final JSONObject data = bodyObj.optJSONObject("Data");
                        if (data == null) {
                            reportNoAd();
                            return;
                        }
                        FadAd fadAd = new FadAd();
                        // getInt and getString throw when a key is missing, so any absent field
                        // falls into the catch and reports -1 "parse fad error" instead of
                        // delivering a partial ad.
                        fadAd.actionType = data.getInt("ActionType");
                        fadAd.actionUrl = data.getString("ActionUrl");
                        fadAd.adCode = data.getString("AdCode");
                        fadAd.desc = data.getString("AdDesc");
                        fadAd.iconUrl = data.getString("IconUrl");
                        fadAd.imgUrl = data.getString("ImgUrl");
                        fadAd.title = data.getString("Title");
                        fadAd.adType = data.getInt("AdType");
                        fadAd.activityRef = activityRef;
                        fadAd.posId = posId;
                        List<AdItem> list = new ArrayList<>();
                        list.add(fadAd);

                        FadReporter.upload(null, posId, 1);
                        notifySuccess(list);
                    } else {
                        // A non-200 StatusCode is passed on as the error code with MsgInfo as the
                        // message; if MsgInfo is missing, the throw lands in the catch and the
                        // code becomes -1.
                        String message = bodyObj.getString("MsgInfo");
                        reportError(statusCode, message);
                    }
                } catch (Exception e) {
                    Log.e(tag, "解析body[" + body + "]失败", e);
                    reportError(-1, "parse fad error");
                }
            } else {
                reportError(-1, "load fad error");
            }
        }

        @Override
        public final void onFailure(Throwable e) {
            e.printStackTrace();
            reportError(-1, "load fad failure");
            // Cleared so a later load finds nothing to cancel.
            request = null;
        }
    };

    private void reportNoAd() {
        if (listener != null) {
            listener.onFail(new AdError2(5004, "no fad"));
        }
        FadReporter.reportError(posId, "no fad");
        Log.e(tag, "no fad", new Exception("no fad"));
    }

    private void loadFad(int loadType) {
        this.loadType = loadType;

        if (posId == null || posId.trim().length() == 0) {
            reportError(-1, "pos id is null");
            return;
        }

        // Only one request is tracked, so starting a new load cancels the previous one first.
        if (request != null) {
            request.cancel();
            request = null;
        }

        AdLog.log(tag, "load fad native begin");
        FadReporter.upload(null, posId, 0);
        request = AdManager2.load(posId, callback);
    }

    private void notifySuccess(List<AdItem> list) {
        if (listener != null) {
            listener.onSuccess(list);
        }
        AdLog.log(tag, "load fad native success");
    }

    public final void reportError(int code, String message) {
        if (listener != null) {
            listener.onError(new AdError2(code, message));
        }
        FadReporter.reportError(posId, message);
        Log.e(tag, message, new Exception(message));
    }
}
