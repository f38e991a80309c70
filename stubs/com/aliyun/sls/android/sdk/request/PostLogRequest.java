// Stand-in for the Aliyun log service (SLS) Android SDK: a log group to post to a project's logstore.
package com.aliyun.sls.android.sdk.request;

import com.aliyun.sls.android.sdk.model.LogGroup;

public class PostLogRequest {

	public final String mProject;
	public final String mLogStoreName;
	public final LogGroup mLogGroup;

	public PostLogRequest(String project, String logStoreName, LogGroup logGroup) {
		mProject = project;
		mLogStoreName = logStoreName;
		mLogGroup = logGroup;
	}
}
