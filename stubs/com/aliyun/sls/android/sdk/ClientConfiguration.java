// Stand-in for the Aliyun log service (SLS) Android SDK: the settings of a LOGClient.
package com.aliyun.sls.android.sdk;

/**
 * Holds timeout, concurrency, retry, caching and network settings; the setters only store values,
 * and nothing in this class acts on them.
 */
public class ClientConfiguration {

	public enum NetworkPolicy { WWAN_OR_WIFI, ONLY_WIFI }

	int connectionTimeout = 15 * 1000;
	int socketTimeout = 15 * 1000;
	int maxConcurrentRequest = 5;
	int maxErrorRetry = 2;
	boolean cachable = false;
	NetworkPolicy connectType = NetworkPolicy.WWAN_OR_WIFI;

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setMaxConcurrentRequest(int maxConcurrentRequest) {
		this.maxConcurrentRequest = maxConcurrentRequest;
	}

	public void setMaxErrorRetry(int maxErrorRetry) {
		this.maxErrorRetry = maxErrorRetry;
	}

	public void setCachable(boolean cachable) {
		this.cachable = cachable;
	}

	public void setConnectType(NetworkPolicy connectType) {
		this.connectType = connectType;
	}
}
