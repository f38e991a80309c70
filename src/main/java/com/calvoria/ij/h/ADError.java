/*
 * Carries an ad failure's code and message as values fixed once in the constructor; listeners
 * receive it through onError.
 */
package com.calvoria.ij.h;

/**
 * An ad failure as the SDK front hands it to its listeners.
 */
public class ADError {
    private final int errorCode;
    private final String errorMsg;

    public ADError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
