/*
 * Rotates a list of corner points in place by whole quarter turns taken from the orientation,
 * measured against the camera preview size from CameraWrapperBase. Each point is logged with its
 * new value and written back in the same order, and the same list object is returned.
 */
package com.talbemex.dms.readers;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;

import java.util.List;

public class Utility {

    private final static String TAG = "Utility";

    @NonNull
    public static List<Point> applyRotationToPoints(Activity activity, @NonNull List<Point> cornerPoints, int orientation) {
        int numPoints = cornerPoints.size();
        // An orientation of 0 is treated as 90, so 0 still gives one quarter turn.
        int rotation = (orientation == 0) ? 90 : orientation;

        activity.getWindowManager().getDefaultDisplay().getRotation();
        // Rounds to the nearest quarter turn: 180 gives 2 and 270 gives 3. Only steps 0 to 3 have
        // a case; any other value leaves newPt at (0, 0).
        int steps = Math.round(((float)rotation)/ 90f);

        Point imageMinimums = CameraWrapperBase.get().getPreviewSizeAsPoint();

        for (int index = 0; index < numPoints; index++) {
            // Takes each point off the front and appends the rotated point at the end, so after
            // numPoints passes the list keeps its original order. The list must be mutable.
            Point pt = cornerPoints.remove(0);

            Point newPt = new Point();
            switch (steps) {
                case 0:
                    newPt.x = pt.x;
                    newPt.y = pt.y;
                    break;
                case 1:
                {
                    // With a 640x480 preview, the point (100, 50) becomes (480 - 50, 100) = (430,
                    // 100).
                    newPt.x = imageMinimums.y - pt.y;
                    newPt.y = pt.x;
                    break;
                }
                case 2:
                {
                    newPt.x = imageMinimums.x - pt.x;
                    newPt.y = imageMinimums.y - pt.y;
                    break;
                }
                case 3:
                {
                    newPt.x = pt.y;
                    newPt.y = imageMinimums.x - pt.x;
                    break;
                }
            }

            String msg = String.format("CAM: pt %d: (%d, %d) -> (%d, %d)", index, pt.x, pt.y, newPt.x, newPt.y);
            Log.i(TAG, msg);
            cornerPoints.add(newPt);
        }
        return cornerPoints;
    }

}
