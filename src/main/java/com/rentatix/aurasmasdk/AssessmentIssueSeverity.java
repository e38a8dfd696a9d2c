package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * The severity of a problem found in a trigger image; see AssessmentResult.
 */
@KeepFullSDK
public enum AssessmentIssueSeverity {
    @KeepFullSDK
    Warning,
    @KeepFullSDK
    Error
}
