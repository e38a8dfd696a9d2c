package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

/**
 * Who the SDK is logged in as.
 */
@KeepBasicSDK
public enum AuthState {
    @KeepBasicSDK
    None,
    @KeepBasicSDK
    Guest,
    @KeepBasicSDK
    User,
    @KeepBasicSDK
    LoggingOut
}
