package com.talbemex.dms.helpers.camerahelper;

/**
 * Listener for camera events, registered through CameraHelper.setCameraListener.
 */
public interface CameraNotify {
    /**
     * Called once the camera is open and its parameters can be read.
     */
    void onCameraAvailable();
}
