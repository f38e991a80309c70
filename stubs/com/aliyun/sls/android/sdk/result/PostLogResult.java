// Stand-in for the Aliyun log service (SLS) Android SDK: the server's answer to a post.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {

	private final int statusCode;

	public PostLogResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
