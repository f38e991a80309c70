/*
 * Reports the outcome of creating an order as a code plus a message.
 */
package com.quanorix;

public interface CreateOrderListener {
    void onSuccess(int code, String message);

    void onFail(int code, String message);
}
