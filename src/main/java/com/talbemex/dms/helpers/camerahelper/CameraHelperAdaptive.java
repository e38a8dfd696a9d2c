package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.graphics.Point;
import android.support.annotation.RequiresPermission;

/**
 * Camera helper that uses the Camera2 API when it is available and falls back to the
 * original Camera API otherwise.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class CameraHelperAdaptive extends CameraHelper {

    @RequiresPermission(Manifest.permission.CAMERA)
    public CameraHelperAdaptive() {

        // init the camera wrapper, choosing between Camera1 or Camera2
        if (CameraWrapperBase.isCamera2Available()) {
            // The wrapper returned by create() is not kept here; the next step reads it back
            // through CameraWrapperBase.get().
            Camera2Wrapper.create(CameraInitProvider.getAppContext());
        }
        else {
            CameraWrapper.create(CameraInitProvider.getAppContext());
        }
        CameraWrapperBase.get().setCameraObject(this);

        // it is possible that a surface was created before we exist;
        CameraInstanceData instData = CameraInstanceData.getInstance();
        // The surface view may have been built before this helper existed. It is initialized here
        // only if that has not already happened, so it is never initialized twice.
        if (instData != null) {
            CameraSurfaceView surface = instData.getSurface();
            if (surface != null) {
                if (!surface.isSurfaceInitialized()) {
                    surface.initializeSurface();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // static methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Determine if camera features (2) are available.
     * @return \e true or \e false
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public static boolean deviceHasCamera() {
        try {
            // Short-circuit order matters: the Camera2 wrapper and the camera with id "0" are
            // checked only when the base check passes.
            return CameraHelper.deviceHasCamera() &&
                    (CameraWrapperBase.get() != null
                            ? CameraWrapperBase.get().isCamera2WrapperObject()
                            : CameraWrapperBase.isCamera2Available()) &&
                    Camera2Wrapper.isCamera2Acceptable("0");
        }
        catch (SecurityException ex) {
            // A SecurityException, such as a missing CAMERA permission, is reported as "no camera"
            // instead of being thrown.
            return false;
        }
    }


    // ---------------------------------------------------------------------------------------------
    // pseudo-virtual method implementations
    // ---------------------------------------------------------------------------------------------

    public void setCamera2ImageBufferCount(int count) {
        CameraWrapperBase thisObj = CameraWrapperBase.get();
        // With the Camera1 wrapper the count is silently ignored.
        if (thisObj instanceof Camera2Wrapper) {
            ((Camera2Wrapper)thisObj).setMaxImageBuffers(count);
        }
    }

    // The default supplies no parameters (null); subclasses override this to supply them.
    public String onConfigureCamera2(int cameraId, String cameraParams) {
        return null;
    }

    protected abstract Point onConfigureResolution(int numCameras);

}
