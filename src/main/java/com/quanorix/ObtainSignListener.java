/*
 * Reports the outcome of obtaining a sign as a code plus a message.
 */
package com.quanorix;

public interface ObtainSignListener {
    void onSuccess(int code, String message);

    void onFail(int code, String message);
}
