/*
 * Queues analytics events in a local database and uploads them in batches to a backend over HTTP,
 * running every database and network step on one background handler thread. init creates that
 * thread and the database, and must run before any post method, since those use the handler.
 * Adding, counting and sending each run as a posted task. Each task cancels the pending database
 * close when it is posted and schedules the close again once it finishes, so the database closes
 * after a minute with no work. pendingEventCount tracks the stored row count: it is read from the
 * table at start, raised on each add and lowered after a successful upload.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.db.DatabaseExecuteCallback;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class BigQueryWorker {
    private static final String TAG = "BigQueryWorker";
    private final static String HANDLER_NAME = "BigQueryWorker";

    /**
     * Timeout handed to the REST client for one upload request.
     */
    private static final int SEND_TIMEOUT_MS = 20000;
    /**
     * Delay after the last finished task before dbCloser closes the database; posting any new task
     * cancels it first.
     */
    private static final long DATABASE_CLOSE_AFTER_MS = 60000;

    private final Context context;
    private BigQueryEventDatabase database;
    private Handler handler;
    private Runnable dbCloser;
    private Runnable sender;
    /**
     * Number of stored rows not yet uploaded. It is written only from tasks on the handler thread,
     * while getPendingEventCount returns it to any caller.
     */
    private long pendingEventCount;

    /**
     * When it has text, sends go here first; null or blank means the default backend URL is used.
     */
    private String urlOverride;

    public BigQueryWorker(Context context) {
        this.context = context;
        Preconditions.checkNotNull(context, "context must not be null");
    }

    public void init() {
        // Background priority keeps database and network work from competing with the UI thread.
        HandlerThread handlerThread = new HandlerThread(HANDLER_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();

        handler = new Handler(looper);
        database = new BigQueryEventDatabase(context);
        dbCloser = new Runnable() {
            public void run() {
                getDatabase().close();
                Logger.debug(TAG, "Database closed");
            }
        };

        // Seeds pendingEventCount from the rows already stored by earlier runs.
        postReadPendingEventCount();
    }

    private void postReadPendingEventCount() {
        dbCloseStop();

        Runnable runnable = new Runnable() {
            public void run() {
                getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {

                    public Void doInDatabase(SQLiteDatabase database) {
                        pendingEventCount = getDatabase().getBigQueryEventTable().countAll(database);
                        return null;
                    }
                });
                dbCloseStart();
            }
        };

        // The count runs 5000 ms later. Adds posted in the meantime with handler.post run first
        // and increment the field, then the count overwrites it with the full table size, which
        // already includes those rows.
        handler.postDelayed(runnable, 5000);
    }

    public void postAddEvent(BigQueryEvent bigQueryEvent) {
        postAddEvent(bigQueryEvent, null);
    }

    public void postAddEvent(final BigQueryEvent bqEvent, final TaskFeedback<Long> onEventAdded) {
        dbCloseStop();

        // Feedback is optional; with null the task only stores the event.
        final HandlerTaskFeedbackWrapper<Long> wrapper =
                onEventAdded != null ? new HandlerTaskFeedbackWrapper<>(onEventAdded, handler) : null;

        Runnable saver = new Runnable() {
            public void run() {
                try {
                    addEvent(bqEvent);
                    if (wrapper!=null) {
                        // Reports the count after this add, e.g. 4 when 3 events were already
                        // pending.
                        wrapper.onFinish(pendingEventCount);
                    }
                } catch (Exception e) {
                    // Failures are reported and swallowed, and the early return skips scheduling
                    // the database close.
                    NonFatalReporting.postNonFatalException(e);
                    return;
                }
                dbCloseStart();
            }
        };

        handler.post(saver);
    }

    /**
     * Runs the insert and the increment inside one transaction callback, so the count rises only
     * after the row is added.
     */
    private void addEvent(final BigQueryEvent bqEvent) {
        getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {
            public Void doInDatabase(SQLiteDatabase database) {
                getDatabase().getBigQueryEventTable().add(database, bqEvent);
                pendingEventCount++;
                return null;
            }
        });
    }

    public void postSendEvents(TaskFeedback<Long> onEventsSent) {
        postSendEvents(false, onEventsSent);
    }

    private void postSendEvents(final boolean useFallbackUrl, final TaskFeedback<Long> onEventsSent) {
        dbCloseStop();

        // Drops a send that is still queued and not yet run, so only the newest request runs; the
        // dropped request's feedback is never called.
        if (sender != null) {
            handler.removeCallbacks(sender);
        }

        final HandlerTaskFeedbackWrapper<Long> wrapper =
                onEventsSent != null ? new HandlerTaskFeedbackWrapper<>(onEventsSent, handler) : null;

        sender = new Runnable() {
            public void run() {
                // The URL is chosen when the task runs, so a setUrlOverride made after posting
                // still applies.
                BackendUrl backendUrl = getEventsBaseUrl(useFallbackUrl);
                try {
                    boolean eventsSent = sendEvents(backendUrl);
                    if (wrapper != null) {
                        // false means nothing was sent, because the uid was unavailable or no
                        // events were stored, so the feedback is cancelled rather than finished.
                        if (eventsSent) {
                            wrapper.onFinish(pendingEventCount);
                        } else {
                            wrapper.onCancel();
                        }
                    }

                } catch (BigQueryEventSendException e) {
                    // Only a failed send to the override URL is retried. Example: with an override
                    // set, the first attempt fails, so the retry targets the default URL; a
                    // failure there, or with no override at all, goes to onError.
                    if (!useFallbackUrl && !backendUrl.isFallbackUrl) {
                        Logger.warning(TAG, "Sending to BE failed; retrying with fallback URL");
                        // The retry is posted as a new sender and receives the existing wrapper as
                        // its feedback.
                        postSendEvents(true, wrapper);
                        return;
                    }
                    if (wrapper != null) {
                        wrapper.onError(e);
                    }
                } catch (Exception e) {
                    NonFatalReporting.postNonFatalException(e);
                    return;
                }
                dbCloseStart();
            }
        };

        handler.post(sender);
    }

    /**
     * Loads every stored event, posts the batch and deletes those rows in one transaction. Rows
     * are removed only after the backend answers 200, so a failed send leaves them for the next
     * attempt.
     */
    private boolean sendEvents(final BackendUrl backendUrl) {
        return getDatabase().executeInTransaction(new DatabaseExecuteCallback<Boolean>() {
            public Boolean doInDatabase(SQLiteDatabase database) {
                if (!FunNetworks.isUidAvailable()) {
                    Logger.debug(TAG, "Not sending events; uid null");
                    return false;
                }
                List<BigQueryEvent> newEvents = getDatabase().getBigQueryEventTable().load(database);

                if ((newEvents == null) || (newEvents.size() == 0)) {
                    Logger.debug(TAG, "Not sending events; no new events");
                    return false;
                }

                Logger.debug(TAG, "Sending events to backend...");

                Logger.verbose(TAG, "* Got %s new events", newEvents.size());
                if (AppConfig.getO7BuildType() <= 0) {
                    for (BigQueryEvent e : newEvents) {
                        Logger.verbose(TAG, "* %s", e);
                    }
                }

                try {
                    sendToBe(newEvents, backendUrl);
                } catch (Exception e) {
                    Logger.error(TAG, "Cannot send events to backend", e);
                    // Wrapping lets the sender task tell upload failures, which may be retried,
                    // from other errors.
                    throw new BigQueryEventSendException(e);
                }

                Logger.debug(TAG, "Events sent successfully");
                getDatabase().getBigQueryEventTable().delete(newEvents, database);
                pendingEventCount -= newEvents.size();
                // Clamps a count that drifted below the table, e.g. 3 pending minus 5 sent gives
                // -2, which is stored as 0.
                if (pendingEventCount < 0) {
                    Logger.error(TAG, "pendingEventCount < 0 = %s",pendingEventCount);
                    pendingEventCount=0;
                }
                Logger.verbose(TAG, "%s events cleared", newEvents.size());
                return true;
            }
        });
    }

    private void sendToBe(List<BigQueryEvent> newEvents, BackendUrl backendUrl) throws Exception {
        JSONArray eventsJ = new JSONArray();
        for (BigQueryEvent e : newEvents) {
            // Each stored event's data must parse as a JSON object; its sequence number is added
            // under seqNum.
            JSONObject eventJ = new JSONObject(e.data);
            eventJ.put("seqNum", e.sequenceNumber);
            eventsJ.put(eventJ);
        }

        final String appId = FunNetworks.getPlatformUrlPath();
        final String uid = Util.getUID();
        final long timestamp = System.currentTimeMillis();
        // The hash is computed for the event signature type at this timestamp, and the same
        // timestamp is sent as ts.
        final String signature = Util.SHA1(Signature.getSignature(SignatureType.EVENT, timestamp, context));

        Uri.Builder b = new Uri.Builder();
        b.appendQueryParameter("uid", uid)
         .appendQueryParameter("ts", "" + timestamp)
         .appendQueryParameter("s", signature)
         .appendQueryParameter("platform", appId)
         .appendQueryParameter("appId", FunNetworks.getPackageName())
         .appendQueryParameter("appVersion", FunNetworks.getVersion())
         .appendQueryParameter("cc", Util.getCountryCode(context))
         .appendQueryParameter("etid", Util.getAppToken(context));

        // Set only when an override exists but the default URL is being used after the override
        // failed.
        if (backendUrl.fellBackToDefaultUrl) {
            b.appendQueryParameter("f", "true");
        }

        if (FunNetworks.getAccountId() != null) {
            b.appendQueryParameter("acId", FunNetworks.getAccountId());
        }

        // A builder holding only query parameters renders as "?uid=...", which is appended
        // directly to the base URL.
        String url = backendUrl.baseUrl + b.build().toString();
        String rawData = eventsJ.toString();

        Logger.verbose(TAG, "REST post: %s\nwith body: %s", url, rawData);

        Map<String, String> httpHeaders = new TreeMap<>();
        httpHeaders.put("Content-Type", "application/json");

        final MyHttpResponse response =
                RESTClient.getResponse(url, rawData, RESTClient.RequestType.POST,
                           FunNetworks.getUserAgent(), new StringBuilder(), SEND_TIMEOUT_MS, httpHeaders);

        final int responseCode = response.getResponseCode();
        final String responseMessage = response.getResponseMessage();
        // Only the status code and message are read before the connection is closed; the response
        // body is ignored.
        response.closeConnection();

        Logger.verbose(TAG, "REST response code: %s, with reason: %s", responseCode, responseMessage);

        // Any code other than 200, including other 2xx codes, counts as a failed send.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Logger.error(TAG, "Check signature magic (file 'assets/signature.json')");
            throw new Exception("BigQueryWorker Error in response: code: " + responseCode + ", msg: " + responseMessage);
        }
    }

    private class BackendUrl {
        private String baseUrl;
        /**
         * True for the default URL, which the sender does not retry elsewhere.
         */
        private boolean isFallbackUrl;
        private boolean fellBackToDefaultUrl;

        public BackendUrl(String baseUrl, boolean isFallbackUrl, boolean fellBackToDefaultUrl) {
            this.baseUrl = baseUrl;
            this.isFallbackUrl = isFallbackUrl;
            this.fellBackToDefaultUrl = fellBackToDefaultUrl;
        }
    }

    // Uses the override URL unless a fallback is requested or no override is set
    private BackendUrl getEventsBaseUrl(boolean useFallbackUrl) {
        if (useFallbackUrl || !StringUtils.hasText(urlOverride)) {
            Uri.Builder builder = new Uri.Builder();
            String authority = "apps.backend.example";
            builder = builder.scheme("https")
                    .authority(FunNetworks.replaceApps2Maybe(authority, FunNetworks.getBaseUrl(context), context))
                    .appendPath("rest")
                    .appendPath("data")
                    .appendPath("1")
                    .appendPath("events");
            Uri uri = builder.build();
            Logger.debug(TAG, "builder sends events to: %s", uri);
            // isFallbackUrl is true even when no override exists, so a failed default send gets no
            // retry. The last flag is true only when an override with text was bypassed.
            return new BackendUrl(uri.toString(), true, StringUtils.hasText(urlOverride));
        } else {
            return new BackendUrl(urlOverride, false, false);
        }
    }

    private void dbCloseStart() {
        // Posts the close once more, so the database closes a minute after this task unless
        // another task is posted first.
        handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
    }

    private void dbCloseStop() {
        handler.removeCallbacks(dbCloser);
    }

    public BigQueryEventDatabase getDatabase() {
        return database;
    }

    public long getPendingEventCount() {
        return pendingEventCount;
    }

    public String getUrlOverride() {
        return urlOverride;
    }

    /**
     * Affects only send tasks that start after this call.
     */
    public void setUrlOverride(String urlOverride) {
        this.urlOverride = urlOverride;
        Logger.debug(TAG, "setUrlOverride sends events to: %s", this.urlOverride);
    }
}
