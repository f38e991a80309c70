// Stand-in for the Aliyun log service (SLS) Android SDK: one queued log row of SLSDatabaseManager.
package com.aliyun.sls.android.sdk;

/**
 * Plain holder for one queued log row; id stays -1 until insertRecordIntoDB stores the database
 * row id.
 */
public class LogEntity {

	private long id = -1;
	private String endPoint;
	private String project;
	private String store;
	private String jsonString;
	private Long timestamp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
