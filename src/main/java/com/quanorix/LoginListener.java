/*
 * Three callbacks: a login with its mode, account and token data, a logout, or an error code with
 * its message.
 */
package com.quanorix;

/**
 * Login results of the plugin (messages 200, 300 and 400 of Initialization.mainHandler).
 */
public interface LoginListener {
    void onLoginSuccess(String mode, String accountName, int accountType, String openId, String accessToken);

    void onLogoutSuccess();

    void onError(int errorCode, String errorMsg);
}
