// Stand-in for the Aliyun log service (SLS) Android SDK: posts a log group as JSON over HTTP to
// <endpoint>/logstores/<store>/shards/lb (an endpoint without a scheme gets http://<project>.),
// on a worker thread, and calls back with the result or a LogException.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LOGClient {

	private final String endpoint;
	private final PlainTextAKSKCredentialProvider credentialProvider;
	private final ClientConfiguration conf;
	private final ExecutorService executor;

	public LOGClient(Context context, String endpoint, PlainTextAKSKCredentialProvider credentialProvider,
			ClientConfiguration conf) {
		this.endpoint = endpoint;
		this.credentialProvider = credentialProvider;
		this.conf = conf;
		// This stub ignores cachable and connectType. The SLS SDK uses them to keep failed logs
		// locally and to limit sending to Wi-Fi.
		this.executor = Executors.newFixedThreadPool(Math.max(1, conf.maxConcurrentRequest));
	}

	public void asyncPostLog(final PostLogRequest request,
			final CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
		if (request.mProject == null || request.mLogStoreName == null || request.mLogGroup == null) {
			throw new LogException("InvalidRequest", "project, logstore and log group are required", null);
		}
		final String url = (endpoint.contains("://") ? endpoint : "http://" + request.mProject + "." + endpoint)
				+ "/logstores/" + request.mLogStoreName + "/shards/lb";
		final byte[] body = request.mLogGroup.LogGroupToJsonString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				LogException error = null;
				for (int attempt = 0; attempt <= conf.maxErrorRetry; attempt++) {
					try {
						int code = post(url, body, request.mProject);
						if (code / 100 == 2) {
							SLSLog.d("posted " + url);
							callback.onSuccess(request, new PostLogResult(code));
							return;
						}
						error = new LogException(String.valueOf(code), "server answered " + code, null);
					} catch (IOException e) {
						error = new LogException("ClientError", String.valueOf(e.getMessage()), e);
					}
				}
				callback.onFailure(request, error);
			}
		});
	}

	private int post(String url, byte[] body, String project) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(conf.connectionTimeout);
			connection.setReadTimeout(conf.socketTimeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("x-log-project", project);
			// The request is not signed: this stub sends only the access key id, where the SLS API
			// expects a signed Authorization header.
			connection.setRequestProperty("x-acs-accesskeyid", credentialProvider.getAccessKeyId());
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
