// Stand-in for the Aliyun log service (SLS) Android SDK: plain access key id and secret.
package com.aliyun.sls.android.sdk.core.auth;

public class PlainTextAKSKCredentialProvider {

	private final String accessKeyId;
	private final String accessKeySecret;

	public PlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}
}
