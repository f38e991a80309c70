/*
 * Helpers for server-to-server ads: one resolves where a template file lives in app-private
 * storage, and the others fire tracking URLs as GET requests. Each URL is sent on its own new
 * thread, so the fire methods return at once and outcomes are only logged. Tracker arrays are sent
 * one URL at a time through fireURL.
 */
package com.ixtenix.ads.utils.s2s;

import android.content.Context;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;

import java.io.File;
import java.io.IOException;

public class S2SUtil {

    private static final String TAG = Logger.createTag(S2SUtil.class);

    /**
     * Only resolves the file path under files/com.ixtenix.s2s; the file itself is neither created
     * nor opened. Throws IOException when the folder does not exist and could not be made.
     */
    public static File setTemplateFile(Context context, String templateId) throws IOException {
        File folder = new File(context.getFilesDir(), "com.ixtenix.s2s");
        // mkdirs returns false when the folder already exists, so its result is ignored and
        // isDirectory decides success instead.
        folder.mkdirs();
        if (!folder.isDirectory()) {
            throw new IOException("Couldn't create folder " + folder);
        } else {
            return new File(folder, templateId);
        }
    }

    /**
     * The userAgent argument is ignored; the request uses FunNetworks.getUserAgent() and takes its
     * timeout from config.ad.connectionEstablishedTimeoutMilliseconds, cast to int.
     */
    public static void fireURL(final String url, @SuppressWarnings("unused") final String userAgent, final BaseConfig config) {

        if (url == null) {
            Logger.debug(TAG, "fireURL, not firing, url == null");
            return;
        } else {
            // A new thread is started for every URL, and nothing from it returns to the caller.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    Logger.debug(TAG, "fireURL, url = %s", url);
                    MyHttpResponse httpResp = null;

                    try {
                        httpResp = RESTClient.getResponse(url.toString(), null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
                                new StringBuilder(), (int) config.ad.connectionEstablishedTimeoutMilliseconds, null);
                        Logger.debug(TAG, "statusLine = %s", httpResp.getResponseCode());
                    } catch (Exception e) {
                        // Every exception is caught and logged only at debug level, so a failed
                        // request leaves no other trace.
                        Logger.debug(TAG, "", e);
                    } finally {
                        // Closing in finally releases the connection even when reading the
                        // response code throws.
                        if (httpResp != null) {
                            httpResp.closeConnection();
                        }
                    }
                }
            }).start();
        }
    }

    public static void fireImpressionTrackers(String[] impressionTrackers, String userAgent, BaseConfig config) {
        // A null array fires nothing, and null entries inside it are dropped by fireURL's null
        // check.
        if (impressionTrackers != null) {
            for (String s : impressionTrackers) {
                S2SUtil.fireURL(s, userAgent, config);
            }
        }
    }

    public static void fireClickTrackers(String[] clickTrakers, String userAgent, BaseConfig config) {
        if (clickTrakers != null) {
            for (String s : clickTrakers) {
                S2SUtil.fireURL(s, userAgent, config);
            }
        }

    }

}
