// Stand-in for the Aliyun log service (SLS) Android SDK: its console log switch.
package com.aliyun.sls.android.sdk;

public class SLSLog {

	private static final String TAG = "SLSLog";
	private static boolean enabled = false;

	public static void enableLog() {
		enabled = true;
	}

	static void d(String msg) {
		if (enabled) {
			android.util.Log.d(TAG, msg);
		}
	}
}
