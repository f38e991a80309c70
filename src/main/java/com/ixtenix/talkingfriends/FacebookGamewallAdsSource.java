/*
 * Ad source whose instance methods do nothing or return fixed values; loadImageFromWeb is the only
 * method that does work.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class FacebookGamewallAdsSource {


    public FacebookGamewallAdsSource(Context context, String activityName) {
    }

    public void setFacebookGamewallListener(Object listener)  {
    }

    public static String getTestID(Context context) {
        return "";
    }

    boolean isInTestMode() {
        return false;
    }

    public void requestNewAds(Context context, int count) {
    }

    public List getAds() {
        return null;
    }

    public static Drawable loadImageFromWeb(String url) {
        Drawable d = null;
        // Any failure, including content that is not an InputStream and so fails the cast, leaves
        // d null and returns null.
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            d = Drawable.createFromStream(is, "src name");
        } catch (Exception e) {

        }
        return d;
    }
}
