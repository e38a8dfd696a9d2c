package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * Told of errors in the auras an ARController plays.
 */
@KeepFullSDK
public interface ARControllerEventHandler {
    /**
     * @param permanent true when the aura cannot recover from the error
     */
    @KeepFullSDK
    void auraErrorEvent(boolean permanent);
}
