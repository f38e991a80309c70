/*
 * Feeds hand-built HTTP responses straight into FadLoader's callback, with no network round trip,
 * and records what its AdListener receives. A well-formed answer must map every field of Data onto
 * an AdItem; a null or missing Data counts as no ad, a failing StatusCode inside the body goes to
 * onAdError with MsgInfo, and a Data without its fields or a failing HTTP status gives error -1.
 */
package com.ij.fad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ij.f.d.ad.AdError2;
import com.ij.f.d.ad.AdItem;
import com.ij.f.d.ad.AdListener;
import com.ij.f.d.http.AdManager2;
import com.ij.f.d.http.HttpResponse;
import com.ij.fad.data.FadLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FadLoader reads the FAD server's answer: an ad, no ad, an error status, a broken body. */
@RunWith(RobolectricTestRunner.class)
public class FadLoaderTest {
    /**
     * Collects the results of every answer call in one test, in call order.
     */
    private final List<String> got = new ArrayList<>();

    private void answer(int status, String body) {
        // host is a static field, so this value stays set for later tests in the same run.
        AdManager2.host = "http://127.0.0.1:18080";
        FadLoader loader = new FadLoader(Robolectric.buildActivity(Activity.class).setup().get(), "app", "pos1", new AdListener() {
            @Override
            public void onNoAd(AdError2 error) {
                got.add("no ad " + error.code + " " + error.message);
            }

            @Override
            public void onAdLoaded(List<AdItem> list) {
                AdItem ad = list.get(0);
                // All eight fields are joined by "|" so a single comparison checks the whole
                // mapping; only the first item of the list is read.
                got.add(ad.getAdCode() + "|" + ad.getTitle() + "|" + ad.getDesc() + "|" + ad.getImgUrl() + "|" + ad.getIconUrl()
                        + "|" + ad.getActionType() + "|" + ad.getActionUrl() + "|" + ad.getAdType());
            }

            @Override
            public void onAdError(AdError2 error) {
                got.add("error " + error.errorCode + " " + error.errorMsg);
            }
        });
        HttpResponse.Builder builder = new HttpResponse.Builder();
        builder.statusCode = status;
        builder.content = body;
        // Calls the loader's callback field directly, so the loader parses exactly this status and
        // body.
        loader.callback.onSuccess(new HttpResponse(builder));
    }

    @Test
    public void readsTheAd() {
        answer(200, "{\"StatusCode\":200,\"Data\":{\"ActionType\":0,\"ActionUrl\":\"http://h/a.apk\",\"AdCode\":\"c1\","
                + "\"AdDesc\":\"d\",\"IconUrl\":\"http://h/i.png\",\"ImgUrl\":\"http://h/m.png\",\"Title\":\"t\",\"AdType\":2}}");
        // AdDesc feeds getDesc, and the order in the expected string follows the joining in
        // onAdLoaded, not the JSON key order.
        assertEquals("[c1|t|d|http://h/m.png|http://h/i.png|0|http://h/a.apk|2]", got.toString());
    }

    @Test
    public void noAdErrorStatusAndBrokenAnswers() {
        // Five answers, checked together below: a null Data and a missing Data both give no ad
        // 5004; HTTP 200 with StatusCode 500 in the body gives error 500 with MsgInfo "busy"; a
        // Data holding only a Title gives the parse error; HTTP 404 with a null body gives the
        // load error.
        answer(200, "{\"StatusCode\":200,\"Data\":null}");
        answer(200, "{\"StatusCode\":200}");
        answer(200, "{\"StatusCode\":500,\"MsgInfo\":\"busy\"}");
        answer(200, "{\"StatusCode\":200,\"Data\":{\"Title\":\"t\"}}");
        answer(404, null);
        assertEquals("[no ad 5004 no fad, no ad 5004 no fad, error 500 busy, error -1 parse fad error, error -1 load fad error]",
                got.toString());
    }
}
