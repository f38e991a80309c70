/*
 * Defines a store-agnostic billing contract and a Util class of static helpers that classify
 * product IDs by substring and post receipt actions to a backend. Verification runs verifyIap,
 * then postIapActionRetry, then postIapAction, which returns a Response. On a 200 or 400 code the
 * body is parsed into VerificationData and the results are fired on the EventBus from the main
 * thread. Util keeps shared static state: the single progress dialog and a switch that skips
 * verification entirely.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface PurchaseManager {

    enum PurchaseState {
        PURCHASED, CANCELED, ERROR, REVOKED;

        /**
         * Maps an ordinal to a state and falls back to CANCELED for anything out of range: 0 gives
         * PURCHASED, 3 gives REVOKED, and 4 or -1 give CANCELED.
         */
        public static PurchaseState valueOf(int i) {
            final PurchaseState[] values = values();
            if (i >= 0 && i < values.length) {
                return values[i];
            } else {
                return CANCELED;
            }
        }
    }

    String getStoreName();
    boolean isBillingAvailable();

    void checkBillingSupported(List<String> iabIds);

    String getPrice(String iabId);

    Pair<Float, String> getPricePair(String iabId);

    void updatePrices(List<String> iabIds);

    boolean buy(String iabId, String additionalValue);

    boolean buy(String iabId);

    void consumeDebug();

    void consume(String purchaseToken);

    List<String> getRevokedIaps();

    Set<String> getBoughtIapIds();

    void cancelSubscriptions(List<String> iabIds);

    boolean isSubscriptionBundleEnabled();

    List<PurchaseStateChangeData> readAllOrders();

    String getSubscriptionBundleId();

    boolean quitWithCustomAd();

    class Util {

        /**
         * Suffix marking subscription bundle IDs; such IDs contain "upgrade", so isConsumable
         * always rejects them.
         */
        public static final String SUBSCRIPTION_BUNDLE_SUFFIX = ".nbo_bundle_upgrade";

        /**
         * The single dialog shown by showProgressBar; it is replaced on each show, kept after
         * hide, and touched only inside UI-thread runnables.
         */
        private static Dialog progress;
        private static final String TAG = PurchaseManager.class.getSimpleName();
        /**
         * Once disableVerifyIap sets it, it stays true for the process; verifyIap then skips the
         * network and fires no events.
         */
        private static boolean disableVerifyIap = false;

        /**
         * Case-sensitive substring tests on a non-null ID: subscriptions and IDs holding most of
         * the listed words are non-consumable, and "unlimited" counts only when no underscore is
         * present. "coins_100" passes every test and is consumable, "unlimited" alone is not, and
         * "monthly_subscription" fails the first check.
         */
        public static boolean isConsumable(String iabId) {
            return !isSubscription(iabId) &&
                    !iabId.contains("infinite") &&
                    !iabId.contains("unlock") &&
                    !iabId.contains("upgrade") &&
                    !iabId.contains("character") &&
                    !iabId.contains("double") &&
                    !iabId.contains("puzzles") &&
                    (!iabId.contains("unlimited") || iabId.contains("_")) &&  // XXX: ids like "unlimited_hints" are consumable
                    !iabId.contains("build") &&
                    !iabId.contains("removeads");                            // XXX: also include No Banner Ads
        }

        public static boolean isSubscription(String iabId) {
            return iabId.contains("subscription");
        }

        public static boolean isSubscriptionBundle(String iabId) {
            return iabId.endsWith(SUBSCRIPTION_BUNDLE_SUFFIX);
        }

        /**
         * The verify, cancel and status calls share one request builder and differ only in which
         * of these endpoints they target.
         */
        private static final String VERIFY_IAP_URL = "https://apps.example/rest/receipts/v2/users";
        private static final String CANCEL_SUBSCRIPTION_URL = "https://apps.example/rest/receipts/v2/users/subscriptions/cancel";
        private static final String SUBSCRIPTION_INFO_URL = "https://apps.example/rest/receipts/v2/users/subscriptions/status";
        /**
         * Total attempts, counting the first one, passed by every postIapActionRetry caller.
         */
        private static final int NUM_TRIES = 3;

        /**
         * Builds the URL and JSON body for one receipt action, sends it synchronously and wraps
         * the reply. The status comes from the reply's responseCode field, not from the HTTP
         * layer.
         */
        private static Response postIapAction(Context ctx, String url, String iabId, String iabToken, Pair<Float, String> price, String signature, boolean isSB) {
            String appId = ctx.getPackageName();
            long timestamp = System.currentTimeMillis();

            // The devel rewrite happens before the query parameters are appended, and
            // replaceApps2Maybe then runs on the full URL including those parameters.
            if (DebugUtils.useDevelBeConfiguration()) {
                url = FunNetworks.devMarkerReplaceUrl(url);
            }

            final String acId = FunNetworks.getAccountId();

            url += RESTClient.getCommonQueryParams(ctx, signature, appId) +
                    (acId != null ? "&acId=" + acId : "");

            url = FunNetworks.replaceApps2Maybe(url, ctx);
            Logger.debug(TAG, "postIapActionResponse url changed: " + url);

            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Content-Type", "application/json");

            JSONObject req = new JSONObject();
            try {
                req.put("id", iabToken);
                req.put("appId", appId);
                req.put("productId", iabId);
                req.put("timestamp", timestamp);

                // Price fields are optional; a Float of 1.99 is sent as the string "1.99" next to
                // its currency code.
                if (price != null) {
                    req.put("currency", price.second);
                    req.put("price", price.first.toString());
                }

                // sB is derived from the ID suffix while sBP comes from the caller, so the two can
                // differ.
                req.put("sB", isSubscriptionBundle(iabId));
                req.put("sBP", isSB);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.debug(TAG, "postIapActionResponse url: " + url + " - body: " + req.toString());

            // The code stays -1 when the request throws, returns null or lacks responseCode, and
            // json stays null if the request itself throws. A code is set only from a parsed
            // reply, so 200 or 400 always come with a non-null body.
            int code = -1;
            JSONObject json = null;
            try {
                json = RESTClient.getJSONObject(url, req.toString(), RESTClient.RequestType.POST,
                        FunNetworks.getUserAgent(), new StringBuilder(), false, headers);
                code = json.getInt("responseCode");
            } catch (Exception e) { e.printStackTrace(); }
            Logger.debug(TAG, "postIapActionResponse response: " + json);
            return new Response(json, code);
        }

        /**
         * Calls postIapAction at least once, and again only while the code is 500 or above and
         * tries remain. With retry 3 and codes 500, 503, 500 it makes three calls and returns the
         * last reply; a 200 or -1 on the first call returns at once.
         */
        private static Response postIapActionRetry(Context ctx, String url, String iabId, String iabToken, Pair<Float, String> price, String signature, boolean isSB, int retry) {
            Response response;
            do {
                Logger.debug(TAG, "postIapActionResponse number or retries left: %s", retry);
                response = postIapAction(ctx, url, iabId, iabToken, price, signature, isSB);
                if (response.shouldRetry()) {
                    retry--;
                } else {
                    break; // here use break as opposed to while(retry-- > 0) or for(r=RETRY; r>0; --r)
                }
            } while (retry > 0);
            return response;
        }

        /**
         * Runs the request on the calling thread, then hands the events to the main thread. The
         * data is parsed before posting, so the runnable only reads final values.
         */
        public static Response verifyIap(final Context ctx, final EventBus bus, final String iabId, final String iabToken, final Pair<Float, String> price, final String signature, boolean isSB) {
            Response response;
            // Skips the network and returns an empty body with code 200 without firing any event.
            if (disableVerifyIap) {
                response = Response.empty(200);
            } else {
                response = postIapActionRetry(ctx, VERIFY_IAP_URL, iabId, iabToken, price, signature, isSB, NUM_TRIES);
                // Both 200 and 400 produce events; a 400 fires -203 with false and skips -204.
                if (response.getCode() == 200 || response.getCode() == 400) {
                    final int code = response.getCode();
                    final VerificationData data = VerificationData.parseVerificationResponse(response.getBody());
                    com.ixtenix.funnetworks.util.Util.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            bus.fireEvent(-203, code == 200);
                            if (code == 200) {
                                bus.fireEvent(-204, iabId);
                            }
                            // -208 fires only when both spending totals were parsed, with either
                            // code.
                            if (data != null) {
                                bus.fireEvent(-208, data);
                            }
                        }
                    });
                } else {
                    // Any other code, including -1 and 5xx after all tries, is only logged and
                    // fires no event; the response is still returned for the caller to inspect.
                    Logger.warning(TAG, String.format("Error code %s. Check signature magic (file 'assets/signature.json')", response.getCode()));
                }
            }
            return response;
        }

        public static Response cancelSubscription(Context ctx, String iabId, String iabToken, Pair<Float, String> price, String signature, boolean isSB) {
            return postIapActionRetry(ctx, CANCEL_SUBSCRIPTION_URL, iabId, iabToken, price, signature, isSB, NUM_TRIES);
        }

        public static Response getSubscriptionInfo(Context ctx, String iabId, String iabToken, Pair<Float, String> price, String signature, boolean isSB) {
            return postIapActionRetry(ctx, SUBSCRIPTION_INFO_URL, iabId, iabToken, price, signature, isSB, NUM_TRIES);
        }

        public static void disableVerifyIap() {
            disableVerifyIap = true;
        }

        /**
         * Posts to the UI thread, dismisses any dialog still tracked, then builds a titleless
         * dialog with a transparent window holding a large spinner.
         */
        public static void showProgressBar(final Activity activity) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    progress = new ImmersiveDialog(activity);

                    final Window progressWindow = progress.getWindow();
                    progressWindow.setBackgroundDrawable(new ColorDrawable(0));

                    ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
                    // Android requires window features to be requested before content is set, so
                    // this call must stay ahead of setContentView.
                    progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progress.setContentView(progressBar);

                    progress.setOwnerActivity(activity);
                    // A failing show is swallowed, leaving progress pointing at a dialog that may
                    // not be visible.
                    try {
                        progress.show();
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Dismisses without clearing the field, so a later showProgressBar dismisses the same
         * dialog again before replacing it.
         */
        public static void hideProgressBar(final Activity activity) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progress != null) {
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }
}
