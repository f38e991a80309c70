/*
 * One error report, filled at construction with the current time, the local user id, the app
 * version, the OS release and the device model. The caller supplies the stack lines, app id and
 * pid.
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;
import android.os.Build;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

/**
 * One crash or non-fatal report as sent to the reports server (JSON of the public fields).
 */
public class ErrorObject implements NonObfuscatable {
    public long ts;
    public String appId;
    public String pid;
    public String uid;
    public String appVersion;
    public String osVersion;
    public String deviceModel;
    public String[] stackTrace;

    public ErrorObject(Context context, String[] stackTrace, String appId, String pid) {
        // The time the report object is made, in epoch milliseconds.
        this.ts = System.currentTimeMillis();
        this.appId = appId;
        this.pid = pid;
        this.uid = Util.loadLocalUID(context, false);
        this.appVersion = Util.getVersionName(context);
        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.MODEL;
        this.stackTrace = stackTrace;
    }
}
