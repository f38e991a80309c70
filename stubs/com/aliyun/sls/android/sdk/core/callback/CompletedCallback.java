// Stand-in for the Aliyun log service (SLS) Android SDK: the result callback of an async post.
package com.aliyun.sls.android.sdk.core.callback;

import com.aliyun.sls.android.sdk.LogException;

public interface CompletedCallback<Request, Result> {

	void onSuccess(Request request, Result result);

	void onFailure(Request request, LogException exception);
}
