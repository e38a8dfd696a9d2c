package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * How an overlay is sized on its trigger when anchors are made for it.
 */
@KeepFullSDK
public enum AnchorsFitType {
    /** The whole overlay lies inside the trigger. */
    @KeepFullSDK
    ASPECT_FIT,
    /** The overlay covers the whole trigger. */
    @KeepFullSDK
    ASPECT_FILL
}
