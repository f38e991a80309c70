/*
 * One callback that passes the location result as a single string.
 */
package com.quanorix;

public interface LocationListener {
    void onLocation(String sensorMsg);
}
