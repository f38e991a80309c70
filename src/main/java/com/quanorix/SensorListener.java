/*
 * Two callbacks that deliver gravity and gyroscope readings as strings.
 */
package com.quanorix;

public interface SensorListener {
    void onGravity(String sensorMsg);

    void onGyroscope(String sensorMsg);
}
