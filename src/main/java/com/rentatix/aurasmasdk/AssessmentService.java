package com.rentatix.aurasmasdk;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.AssessmentHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assesses images for issues that may affect recognition. One service
 * instance is kept per Rentatix context.
 * 
 * 
 */
@KeepFullSDK
public final class AssessmentService
{
    /**
     * Holds one service per context, keyed through RentatixContext's equals and hashCode. Nothing
     * in this class removes entries, so every context passed in stays referenced by this static
     * map.
     */
    private static Map<RentatixContext, AssessmentService> contextToServiceMap =
            new HashMap<RentatixContext, AssessmentService>();

    /**
     * @sdk-internal
     * 
     *               Constructor.
     */
    private AssessmentService()
    {
    }

    /**
     * Gets the assessment service instance.
     * 
     * @param rentatixContext
     *            the context in which the underline Result Service object will
     *            be associated with.
     * 
     * @return the assessment service instance.
     * @throws RentatixException
     *             with {@link RentatixErrorType#RENTATIX_CONTEXT_IS_NULL} if the
     *             Rentatix context is null.
     * @sdk-binding
     */
    @KeepFullSDK
    public static AssessmentService getService(RentatixContext rentatixContext)
            throws RentatixException
    {
        // A null context throws instead of returning a shared instance.
        if (rentatixContext == null)
        {
            throw new RentatixException(null,
                    new NullPointerException("rentatixContext is null"),
                    RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        AssessmentService assessmentService =
                contextToServiceMap.get(rentatixContext);
        if (assessmentService == null)
        {
            assessmentService = new AssessmentService();
            contextToServiceMap.put(rentatixContext, assessmentService);
        }

        return assessmentService;
    }

    /**
     * Asynchronously asses the provided image to check for potential issues
     * that may affect the quality of the recognition of an overlay.
     * 
     * @param image
     *            Bitmap image of format ARGB_8888 we want to assess
     * @param callback
     *            Callback to be called with the list of AssessmentResults
     * @throws RentatixException
     *             with {@link RentatixErrorType#CALLBACK_IS_NULL} if the
     *             callback is null.
     */
    @KeepFullSDK
    public void assessment(
            final Bitmap image,
            final ResultHandler<List<AssessmentResult>> callback)
            throws RentatixException
    {

        // A null callback is the only case that throws. A null or wrongly formatted image is
        // reported through the callback, on the calling thread, before this method returns.
        if (callback == null)
        {
            throw new RentatixException(null, new NullPointerException(
                    "Callback cannot be null"),
                    RentatixErrorType.CALLBACK_IS_NULL);
        }
        else if (image == null)
        {
            // no image, no assessment.
            callback.handleResult(null, new RentatixException(
                    null,
                    new NullPointerException("There isn't an image to assess."),
                    RentatixErrorType.PARAMETER_IS_NULL));
        }
        else if (image.getConfig() != Bitmap.Config.ARGB_8888)
        {
            // Any config other than ARGB_8888 is rejected before any native work starts.
            callback.handleResult(null,
                    new RentatixException(
                            "Bitmap is required to be of format ARGB_8888", null,
                            RentatixErrorType.PARAMETER_INVALID));
        }
        else
        {

            // Spawn a thread for the assessment request so the user does
            // not have to block when calling assessment().
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each call starts a new thread, and the callback runs on that thread, not on
                    // the caller's. Callers that touch UI must switch threads themselves.
                    List<AssessmentResult> results =
                            AssessmentHelper.assessImage(image);
                    callback.handleResult(results, null);
                }

            }).start();
        }
    }
}
