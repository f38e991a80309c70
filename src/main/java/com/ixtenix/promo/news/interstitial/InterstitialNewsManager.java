/*
 * Fetches and prepares one interstitial creative. initNewsData keeps a promo URL taken from the
 * "pc" object; fetchInterstitial either tells NewsProvider that news is ready or, when no request
 * is pending or the pending one is over an hour old, starts an HTTP request on a new thread. The
 * JSON reply is turned by the injected InterstitialNewsDataParser into a current
 * InterstitialNewsContext whose creatives are then prepared, and onNewsDone reports ready or
 * failed to NewsProvider. isNewsPending and requestTimestamp are written both from the calling
 * thread and from the request thread.
 */
package com.ixtenix.promo.news.interstitial;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.promo.news.NewsProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialNewsManager extends NewsManager {
    /**
     * Key inside the "pc" object whose string value becomes promoUrl.
     */
    private static final String KEY_PC_INTERSTITIAL = "pIU";
    private String promoUrl;
    /**
     * Set when a request starts and cleared by loadFailed or onNewsDone; with requestTimestamp it
     * lets fetchInterstitial retry a request that never reported back.
     */
    private boolean isNewsPending;
    private long requestTimestamp;
    /**
     * Replaced by every parse in handleResponse, including by null when the parser returns
     * nothing.
     */
    private InterstitialNewsData interstitialNewsData;
    /**
     * Must be set before a reply is handled, because handleResponse calls parseData on it without
     * a null check.
     */
    private InterstitialNewsDataParser interstitialNewsDataParser;


    @Override
    public void init() {
        super.init();
    }

    @Override
    protected void initNewsData(JSONObject newsDataJ, Date dataTimestamp, boolean freshData) {
        // dataTimestamp must not be null, since toString is called on it for this log line.
        Logger.debug("InterstititalNewsManager", String.format(
                "Initing interstitital data (timestamp=%s, fresh=%b)...",
                dataTimestamp.toString(), freshData));
        // Without a "pc" object the previous promoUrl stays; with one lacking the key, promoUrl
        // becomes an empty string, which sendInterstititalRequest treats as a failed load.
        JSONObject pcJ = newsDataJ.optJSONObject("pc");
        if (pcJ != null) {
            promoUrl = parsePromoUrl(pcJ);
        }
    }

    public void fetchInterstitial() {
        Logger.debug(TAG, "Fetch started for interstititals");
        if (isNewsReady()) {
            NewsProvider.readyToShow();
        } else {
            // Example: a request started at time T and never finished blocks new requests until a
            // fetch at T + 3,600,000 ms (60 × 60 × 1000) or later, which resets the timestamp and
            // sends again.
            if (!isNewsPending || requestTimestamp <= System.currentTimeMillis() - 1000 * 60 * 60) {
                isNewsPending = true;
                requestTimestamp = System.currentTimeMillis();
                sendInterstititalRequest();
            }
        }
    }

    /**
     * Each parameter is appended with a leading '&' and its value as returned, without URL
     * encoding; rts is fixed at "0" and f at "iC", the same key handleResponse reads the creative
     * array from.
     */
    private static String getInterstititalConfiguration(String promoUrl) {
        StringBuilder urlBuilder = new StringBuilder(promoUrl);
        urlBuilder.append("&uid=").append(FunNetworks.getUDID());
        urlBuilder.append("&platform=").append(FunNetworks.getPlatformUrlPath());
        urlBuilder.append("&appId=").append(FunNetworks.getPackageName());
        urlBuilder.append("&v=").append(FunNetworks.getVersion());
        urlBuilder.append("&lv=").append(AppConfig.getSabretoothVersion());
        urlBuilder.append("&rts=").append("0");
        urlBuilder.append("&plv=").append(AppConfig.getSabretoothVersion());
        urlBuilder.append("&f=").append("iC");
        return urlBuilder.toString();
    }

    /**
     * A null or empty URL fails at once on the calling thread; otherwise the request event is
     * reported on the calling thread and the HTTP call runs on a new thread, so success and
     * failure reach NewsProvider from that thread.
     */
    public void sendInterstititalRequest() {
        if (promoUrl == null || promoUrl.isEmpty()) {
            Logger.debug(TAG, "Interstitial promo url null or empty");
            loadFailed();
        } else {
            ((InterstitialNewsEventReporter) getNewsEventReporter()).onInterstitialConfigrationRequest();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    MyHttpResponse response = null;
                    try {
                        response = RESTClient.getResponse(getInterstititalConfiguration(promoUrl));
                        // A null body counts as a failed load, any exception while fetching,
                        // reading or handling the reply also ends in loadFailed, and the finally
                        // block closes the connection whenever a response object was obtained.
                        if (response.getResponse() != null) {
                            // The bytes are decoded with the platform default charset.
                            String value = new String(readBytes(response.getResponse()));
                            handleResponse(value);
                        } else {
                            loadFailed();
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, "Failed to parse interstitial response", e);
                        loadFailed();
                    } finally {
                        if (response != null) {
                            response.closeConnection();
                        }
                    }
                }
            };
            thread.start();
        }
    }

    public InterstitialNewsDataParser getInterstitialNewsDataParser() {
        return interstitialNewsDataParser;
    }

    public void setInterstitialNewsDataParser(InterstitialNewsDataParser interstitialNewsDataParser) {
        this.interstitialNewsDataParser = interstitialNewsDataParser;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the stream itself is not closed
     * here.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;

        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    public String parsePromoUrl(JSONObject newsDataJ) {
        Logger.debug(TAG, "Parsing promo interstitial configuration url");
        // org.json's optString returns an empty string rather than null when the key is missing.
        String promoUrl = newsDataJ.optString(KEY_PC_INTERSTITIAL);

        return promoUrl;
    }

    private void handleResponse(String response) {
        try {
            Logger.debug(TAG, "Parsing promo interstitial url response");
            JSONObject myResponseJ = new JSONObject(response);
            JSONArray creativesJ = myResponseJ.optJSONArray("iC");
            if (creativesJ == null) {
                loadFailed();
            } else {
                // Only the first creative of the "iC" array is used; for an empty array
                // optJSONObject gives null, which is passed to the parser as is.
                JSONObject creativeJ = creativesJ.optJSONObject(0);
                interstitialNewsData = (InterstitialNewsData) interstitialNewsDataParser.parseData(creativeJ);
                if (interstitialNewsData == null) {
                    loadFailed();
                } else {
                    // A fresh preparer is built per reply, given this manager's event reporter,
                    // image handler pool and cache directory, and init is called after all four
                    // setters.
                    NewsPreparer newsPreparer = new NewsPreparer();
                    newsPreparer.setNewsData(interstitialNewsData);
                    newsPreparer.setEventReporter(getNewsEventReporter());
                    newsPreparer.setImageHandlerPool(getImageHandlerPool());
                    newsPreparer.setCacheDirPath(getCacheDirPath());
                    newsPreparer.init();

                    InterstitialNewsContext newsContext = new InterstitialNewsContext(interstitialNewsData, newsPreparer);
                    // The new context becomes current before it is flagged and its creatives are
                    // prepared; the ready-or-failed report to NewsProvider is not made here but in
                    // onNewsDone.
                    setCurrentNewsContext(newsContext);
                    setNewsReady(getCurrentNewsContext(), false, true);
                    prepareNewsCreatives(getCurrentNewsContext());
                }
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "Parsing promo interstitial configuration url");
            loadFailed();
        }
    }

    /**
     * A failed load ends the pending request, so the next fetch asks again.
     */
    private void loadFailed() {
        isNewsPending = false;
        // Called from the request thread for network and parse failures, so NewsProvider may be
        // notified off the calling thread.
        NewsProvider.loadFailed();
    }

    @Override
    protected void onNewsDone(NewsContext newsContext) {
        super.onNewsDone(newsContext);
        // isNewsReady is read after the base handling so the report reflects its outcome;
        // isNewsPending is cleared in both branches, so a later fetch that finds no ready news
        // sends a new request.
        if (isNewsReady()) {
            NewsProvider.readyToShow();
        } else {
            NewsProvider.loadFailed();
        }
        isNewsPending = false;
    }
}
