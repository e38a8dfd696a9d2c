/*
 * Shows a single overlay through a static tracker added to the view's tracker interface, with a
 * back-facing camera; the view lifecycle and GL hooks here do nothing.
 */
package com.rentatix.aurasmasdk;

import android.content.Context;
import android.hardware.Camera;

import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.StaticTrackerInterface;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

public final class OverlayPreviewController extends ARController {

    private final StaticTrackerInterface staticTrackerInterface;

    public OverlayPreviewController(final Context context, final RentatixContext rentatixContext,
                                    final RentatixViewOrientation vOrientation, final Overlay overlay) throws RentatixException {
        super(context, rentatixContext, vOrientation, new Size(640, 480));

        final Anchors anchors;
        if (overlay.getPreviewAnchors() != null) {
            anchors = overlay.getPreviewAnchors();
        } else {
            // Without stored preview anchors, anchors are centred and aspect-fitted from the
            // overlay size clamped to at least 1, so an overlay of width 0 and height 300 gives 1
            // by 300.
            anchors = Anchors.createAnchorsCentred(1, 1, Math.max(overlay.getWidth(), 1), Math.max(overlay.getHeight(), 1), AnchorsFitType.ASPECT_FIT);
        }
        staticTrackerInterface = new StaticTrackerInterface(overlay.getId(), anchors, vOrientation, new Size(600, 600), false);
        rentatixViewTrackerInterface.addTracker(staticTrackerInterface);
    }

    @Override
    public void destroy() {
        super.destroy();
        // The base controller is destroyed first, then the static tracker this controller created.
        staticTrackerInterface.destroy();
    }

    @Override
    public void rentatixViewHasShown() {

    }

    @Override
    public void rentatixViewHasHidden() {

    }

    @Override
    public int getCameraPosition() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public void initiateGL() {

    }

    @Override
    public void shutdownGL() {

    }
}
