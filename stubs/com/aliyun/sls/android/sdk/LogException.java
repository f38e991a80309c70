// Stand-in for the Aliyun log service (SLS) Android SDK: the error of a failed log post.
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {

	private final String errorCode;
	private final String errorMessage;

	public LogException(String errorCode, String errorMessage, Throwable cause) {
		super(errorCode + ": " + errorMessage, cause);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
