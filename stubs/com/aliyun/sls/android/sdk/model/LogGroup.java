// Stand-in for the Aliyun log service (SLS) Android SDK: logs sent together under a topic and source.
package com.aliyun.sls.android.sdk.model;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class LogGroup {

	private final String topic;
	private final String source;
	private final JsonArray logs = new JsonArray();

	public LogGroup(String topic, String source) {
		this.topic = topic;
		this.source = source;
	}

	public void PutLog(Log log) {
		logs.add(log.toJson());
	}

	/** The group as the JSON body of a post: __topic__, __source__ and __logs__. */
	public String LogGroupToJsonString() {
		return new JsonObject().add("__topic__", topic).add("__source__", source).add("__logs__", logs).toString();
	}
}
