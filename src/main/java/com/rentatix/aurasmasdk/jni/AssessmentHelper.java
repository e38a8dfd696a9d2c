package com.rentatix.aurasmasdk.jni;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.AssessmentResult;
import com.rentatix.aurasmasdk.annotations.JniWrapper;

import java.util.List;

/**
 * Rates an image as a trigger in the native engine.
 */
@JniWrapper
public class AssessmentHelper extends Native
{
    /**
     * @param image the image to assess
     * @return one AssessmentResult per problem found; empty when there is none
     */
    public static native List<AssessmentResult> assessImage(Bitmap image);
}
