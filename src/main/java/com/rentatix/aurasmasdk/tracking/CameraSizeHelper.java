/*
 * Chooses a camera preview size for the device and applies it to the camera. The supported preview
 * sizes are first cut to widths that are multiples of 64, and then narrowed to sizes that are also
 * valid picture sizes when any exist. The helper then picks the candidate nearest 640x480 in area
 * and nearest the display's landscape aspect ratio, sets it, and repeats with the rest until the
 * camera reports that size back. Each failure is raised as a RentatixException carrying a
 * RentatixErrorType.
 */
package com.rentatix.aurasmasdk.tracking;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.CpuFeatures;
import com.rentatix.aurasmasdk.util.ALog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class CameraSizeHelper {
    private final static ALog LOG = new ALog("camera");
    /**
     * This is 307200 pixels; chooseSizeMatchAspectRatio derives its area tolerance as a tenth of
     * it, 30720.
     */
    private static final int IDEAL_AREA = 640 * 480;

    /** @return a Pair of the size chosen for preview, and a boolean to indicate if it is also valid as a picture size. */
    public static Pair<Camera.Size,Boolean> getOptimumPreviewSize(Context ctxt, Camera cam) throws RentatixException {
        LOG.info("getOptimumPreviewSize");
        // Guards every later getParameters call in this method, so a missing camera or parameter
        // set fails here with CAMERA_PARAMETER_EXCEPTION.
        if (cam == null || cam.getParameters() == null) {
            throw new RentatixException("cam == null || cam.getParameters() == null",
                new NullPointerException(),
                RentatixErrorType.CAMERA_PARAMETER_EXCEPTION);
        }
        List<Camera.Size> sizes = cam.getParameters().getSupportedPreviewSizes();
        if (sizes == null || sizes.size() == 0) {
            throw new RentatixException("sizes == null || sizes.size() == 0",
                new InvalidParameterException(),
                RentatixErrorType.NO_VALID_PREVIEW_SIZES);
        }

        // Removes entries from the list getSupportedPreviewSizes returned, in place, so every
        // later step sees only widths divisible by 64.
        removeInvalidSizes(sizes);

        boolean picSizeValid = true;
        List<Camera.Size> picSizes = cam.getParameters().getSupportedPictureSizes();
        List<Camera.Size> validSizes = new ArrayList<Camera.Size>(sizes);
        // Keeps only preview sizes whose width and height also appear among the picture sizes,
        // since Camera.Size equality compares both dimensions.
        validSizes.retainAll(picSizes);
        if (validSizes.size() == 0) {
            //not using the preview size as the picture size
            LOG.info("no sizes valid for both preview and picture");
            picSizeValid = false;
        } else {
            // if validSizes isn't empty, we use it for the preview size.
            sizes = validSizes;
        }
        // validSizes is only swapped in when non-empty, so an empty list here means
        // removeInvalidSizes dropped every supported size.
        if (sizes == null || sizes.size() == 0) {
            Log.e("Rentatix","getOptimumPreviewSize: no valid sizes");
            try {
                // An UnsatisfiedLinkError here means the native library is not loaded, and it is
                // reported as RENTATIX_NOT_SUPPORTED rather than NO_VALID_PREVIEW_SIZES.
                CpuFeatures.setCameraNeonSupport(false);
            } catch (UnsatisfiedLinkError ule) {
                LOG.error("Cannot load native libraries, Rentatix only runs on arm neon devices");
                throw new RentatixException("Cannot load native libraries, Rentatix only runs on arm neon devices", null, RentatixErrorType.RENTATIX_NOT_SUPPORTED);
            }
            // Once the native call succeeds, the error is still reported as
            // NO_VALID_PREVIEW_SIZES.
            throw new RentatixException("All sizes are invalid",
                new InvalidParameterException(),
                RentatixErrorType.NO_VALID_PREVIEW_SIZES);
        }


        WindowManager windowManager = (WindowManager) ctxt.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Display size in pixels, as reported for the current orientation.
        int w = size.x;
        int h = size.y;

        //make the width the longer side (landscape)
        if (h > w) {
            //swap h and w
            int temp = w;
            // After the swap w is never smaller than h; a 1080x1920 portrait screen becomes
            // 1920x1080, an aspect of about 1.78.
            w = h;
            h = temp;
        }

        //pick the best aspect ratio match the camera accepts
        Camera.Size res;
        try {
            do {
                // A fresh copy is passed because the area filter removes entries from its list.
                // sizes itself loses only the rejected choice on each pass. Once every candidate
                // is gone, res is null and the resulting NullPointerException is reported as
                // CAMERA_WILL_NOT_ACCEPT_PREVIEW_SIZE.
                res = chooseSizeMatchAspectRatio(new LinkedList<>(sizes), w, h);
                Camera.Parameters parms = cam.getParameters();
                parms.setPreviewSize(res.width, res.height);
                cam.setParameters(parms);
                // Drops the size just tried so the next pass cannot pick it again if the camera
                // kept a different preview size.
                sizes.remove(res);
            } while (!cam.getParameters().getPreviewSize().equals(res));
        } catch (RuntimeException e) {
            Log.e("Rentatix", "RuntimeException setOptimumPreviewSize: ", e);
            throw new RentatixException(null,e,RentatixErrorType.CAMERA_WILL_NOT_ACCEPT_PREVIEW_SIZE);
        }


        // The flag is true only when the chosen size came from the list intersected with the
        // picture sizes.
        return new Pair<Camera.Size, Boolean>(res, picSizeValid);
    }



    @IncreasedVisibilityForTests
    static void removeInvalidSizes(List<Camera.Size> sizes) {
        //remove any not multiple of 64 sizes
        ListIterator<Camera.Size> li = sizes.listIterator();
        while (li.hasNext()) {
            Camera.Size cs = li.next();
            // Only the width is tested. 640 and 1280 are kept, while 720 (remainder 16) is removed
            // whatever its height.
            if (cs.width % 64 != 0) {
                LOG.info("Removing invalid preview size of " + cs.width + "x" + cs.height);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                li.remove();
            }
            else {
                LOG.info("Keeping valid preview size of " + cs.width + "x" + cs.height);
            }
        }
    }



    @IncreasedVisibilityForTests
    static void removeSizesByAreaThreshold(List<Camera.Size> sizes, int idealArea, int areaThreshold) {
        Camera.Size closestRes = null;
        // The closest size is tracked across every entry, including ones later removed, so it can
        // be restored as the fallback.
        int leastDiff = Integer.MAX_VALUE;
        ListIterator<Camera.Size> li2 = sizes.listIterator();
        while (li2.hasNext()) {
            Camera.Size cs = li2.next();
            int diff = Math.abs(idealArea - cs.height * cs.width);
            if (diff < leastDiff) {
                leastDiff = diff;
                closestRes = cs;
            }

            // With idealArea 307200 and threshold 30720, 640x480 (diff 0) and 704x480 (diff
            // exactly 30720) are kept, while 1280x720 (diff 614400) is removed.
            if (diff > areaThreshold) {
                LOG.info("Area thresh: removing camera size " + cs.width + "x" + cs.height);
                li2.remove();
            }
            else {
                LOG.info("Area thresh: keeping similar camera size " + cs.width + "x" + cs.height);
            }
        }

        // if there's no matches within the threshold, keep one for next check
        if (sizes.isEmpty() && closestRes != null)
            sizes.add(closestRes);
    }



    @IncreasedVisibilityForTests
    static Camera.Size getBestAspectRatioMatch(List<Camera.Size> sizes, double idealAspect) {
        // Returns null for an empty list.
        Camera.Size closestRes = null;
        if (!sizes.isEmpty()) {
            double bestAspectDiff = Double.MAX_VALUE;
            for (Camera.Size cs : sizes) {
                double currAspect = ((double) cs.width) / ((double) cs.height);
                double currAspectDiff = Math.abs(currAspect - idealAspect);
                // The strict comparison keeps the first of equally close sizes. With an ideal of
                // 1.78, 1280x720 (1.778) beats 640x480 (1.333).
                if (currAspectDiff < bestAspectDiff) {
                    bestAspectDiff = currAspectDiff;
                    closestRes = cs;
                }
            }
        }
        return closestRes;
    }



    @IncreasedVisibilityForTests
    static Camera.Size chooseSizeMatchAspectRatio(List<Camera.Size> sizes, final int w, final int h) {
        LOG.info("chooseSizeMatchAspectRatio: width " + w + ", height " + h);
        int idealArea = IDEAL_AREA;
        // The area filter runs before the aspect match, so aspect only decides among sizes near
        // 640x480. For a 1920x1080 display, 640x480 and 768x432 both pass the area filter, and
        // 768x432 wins on aspect.
        int areaThreshold = idealArea / 10;
        removeSizesByAreaThreshold(sizes, idealArea, areaThreshold);
        double aspectRatio = ((double)w) / ((double)h);
        return getBestAspectRatioMatch(sizes, aspectRatio);
    }
}
