package com.hp.linkreadersdk;

/**
 * Told, on the main thread, how a client authorisation ended.
 */
public interface AuthenticationCallback {

    void onAuthenticationSuccess();

    void onAuthenticationFailed(ErrorCode errorCode);
}
