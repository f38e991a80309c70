// Stand-in for the Aliyun log service (SLS) Android SDK: one log, a list of key/value contents.
package com.aliyun.sls.android.sdk.model;

import com.eclipsesource.json.JsonObject;

public class Log {

	private final JsonObject contents = new JsonObject();

	public void PutContent(String key, String value) {
		contents.set(key, value);
	}

	public JsonObject toJson() {
		return contents;
	}
}
