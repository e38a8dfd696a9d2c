/*
 * Enum whose five constants each carry @KeepFullSDK, so every value belongs to the full SDK's
 * public API.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * The state of a TrackingController's scanning.
 */
@KeepFullSDK
public enum TrackingState {
    @KeepFullSDK
    Idle,
    @KeepFullSDK
    Detecting,
    @KeepFullSDK
    Tracking,
    @KeepFullSDK
    Fullscreen,
    @KeepFullSDK
    Detached
}
