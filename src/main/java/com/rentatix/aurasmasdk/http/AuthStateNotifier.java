package com.rentatix.aurasmasdk.http;

import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

/**
 * Told on the main thread when the AuthService's state changes.
 */
@KeepBasicSDK
public interface AuthStateNotifier {
    @KeepBasicSDK
    void authStateChanged(AuthState authState);
}
