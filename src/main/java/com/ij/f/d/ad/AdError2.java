/*
 * Holds an immutable error code and message under two pairs of names.
 */
package com.ij.f.d.ad;

/**
 * A FAD load error. Callers read it as code/message and as errorCode/errorMsg.
 */
public final class AdError2 {
    public final int code;
    public final String message;
    public final int errorCode;
    public final String errorMsg;

    public AdError2(int code, String message) {
        // Both pairs always hold the same values.
        this.code = this.errorCode = code;
        this.message = this.errorMsg = message;
    }
}
