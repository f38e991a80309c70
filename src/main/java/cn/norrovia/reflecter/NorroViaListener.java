/*
 * Receives a text of the form "<method> success" or "<method> failed: <exception>".
 */
package cn.norrovia.reflecter;

/**
 * Told the outcome of a lifecycle call that NorroViaReflecter handed to the SDK.
 */
public interface NorroViaListener {

    void onResponse(String response);
}
