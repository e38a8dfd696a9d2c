package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * The category of a problem found in a trigger image; see AssessmentResult.
 */
@KeepFullSDK
public enum AssessmentIssueType {
    @KeepFullSDK
    Unknown,
    @KeepFullSDK
    RepeatedFeatures,
    @KeepFullSDK
    TooManyFeatures,
    @KeepFullSDK
    TooFewFeatures,
    @KeepFullSDK
    ImageContrast,
    @KeepFullSDK
    ImageSize,
    @KeepFullSDK
    UnevenFeatureDistribution
}
