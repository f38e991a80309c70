/*
 * Reports the outcome of a third-party login as a code plus a message.
 */
package com.quanorix;

public interface ThirdLoginListener {
    void onSuccess(int code, String message);

    void onFail(int code, String message);
}
