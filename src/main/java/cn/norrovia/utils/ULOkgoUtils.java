/*
 * Sends asynchronous GET and form POST requests through one shared OkHttpClient with 10-second
 * timeouts. It adapts OkHttp's callback to ULIOkgo, handing over the body as a string. The client
 * is created by the first init or the first request, whichever comes first, and reused afterwards
 * so that calls share its connection pool.
 */
package cn.norrovia.utils;

import android.app.Application;
import android.content.Context;

import cn.norrovia.core.myinterface.ULIOkgo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基于okhttp的网络请求
 */
public class ULOkgoUtils {

    private static OkHttpClient okHttpClient = null;

    public static void OkgoInit(Application application) {
        // The client is created only once. The application argument is not read, which is why
        // getClient can pass null.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        }
    }

    private static OkHttpClient getClient() {
        OkgoInit(null);
        return okHttpClient;
    }

    public static void doGet(String url, Context context, Callback callback) {
        // The context becomes the request tag, which OkHttp lets callers match to cancel their
        // calls. enqueue returns at once, and the callback runs on an OkHttp worker thread, not
        // the main thread.
        Request request = new Request.Builder().url(url).tag(context).get().build();
        getClient().newCall(request).enqueue(callback);
    }

    // 以表单字段key=value的形式POST
    public static void doPost(String url, Context context, String key, String value, Callback callback) {
        // The body is form-urlencoded with this one field, and FormBody URL-encodes the value.
        Request request = new Request.Builder().url(url).tag(context)
            .post(new FormBody.Builder().add(key, value).build()).build();
        getClient().newCall(request).enqueue(callback);
    }

    public static Callback getStringCallback(final ULIOkgo callBack) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reaches onError with a null response.
                callBack.onError(call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        callBack.onSuccess(response.body().string(), call, response);
                    } else {
                        // Non-2xx replies count as errors, with an IOException naming the status
                        // such as "HTTP 404", and their body is not read.
                        callBack.onError(call, response, new IOException("HTTP " + response.code()));
                    }
                } finally {
                    // Closing in finally releases the connection even when onSuccess or onError
                    // throws; string() has already read the body by then.
                    response.close();
                }
            }
        };
    }
}
