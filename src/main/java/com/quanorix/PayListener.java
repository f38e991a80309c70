/*
 * Four possible outcomes of a payment, each with a numeric code and a message string.
 */
package com.quanorix;

/**
 * Pay results of the plugin (message 304), chosen by its pay_type.
 */
public interface PayListener {
    void onSuccess(int code, String message);

    void onFail(int code, String message);

    void onCancel(int code, String message);

    void onProcessing(int code, String message);
}
