package com.rentatix.aurasmasdk.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * Owns a single android.hardware.Camera. It opens and configures it (preview size, focus, frame
 * rate, NV21 format, rotation) and exposes preview, focus, torch and camera switching.
 */
public class CameraHandler {

    private static final ALog LOG = new ALog("cam");

    private boolean isCurrentlyFocussing;
    private Camera camera;

    //Used for camera rotation
    private int extraRotation;

    //Keep track of whether the phone is portrait or landscape for rotation
    private final RentatixViewOrientation phoneOrientation;

    private SurfaceHolder previewHolder;

    //Size of the current camera, matched against when switching cameras
    private Camera.Size cameraSize;

    //Keep track of the androidContext in order to recalculate camera size as necessary
    private Context androidContext;

    //Set when no continuous autofocus mode is available
    private boolean autoFocusOnlyOnTap;

    //The buffer to pass into the camera callback
    private final byte[] frameBuffer;
    private final int bufferSize;

    public CameraHandler(Context context, RentatixViewOrientation phoneOrientation) throws RentatixException {
        super();

        LOG.info("Instantiate Camera Handler");

        this.androidContext = context;
        this.phoneOrientation = phoneOrientation;

        // camera is always null at this point, so construction always opens the camera and throws
        // RentatixException if it cannot.
        if (camera == null) {
            initCamera(context, phoneOrientation);
        }

        // update frameBuffer
        final Camera.Parameters parameters = camera.getParameters();
        final Camera.Size previewSize = parameters.getPreviewSize();
        LOG.info("previewSize: " + previewSize.width + "x" + previewSize.height);
        final int bpp = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
        // One preview frame in the format set during init, for example NV21 at 12 bits per pixel
        // and 640x480: 640*480*12/8 = 460800 bytes. The buffer is sized once and never resized.
        bufferSize = previewSize.width * previewSize.height * bpp / 8;
        frameBuffer = new byte[bufferSize];
    }

    @SuppressLint("InlinedApi")
    private void initCamera(Context context, RentatixViewOrientation phoneOrientation) throws RentatixException {
        LOG.info("init camera");
        try {
            // Defaults to back camera on those devices that have it... even in
            // front camera only devices (that way we keep backwards
            // compatibility).
            camera = Camera.open();
        } catch (RuntimeException e) {
            LOG.error("initCamera: Camera in use by something else", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            throw new RentatixException(null, e, RentatixErrorType.CANNOT_OPEN_CAMERA);
        }

        // Relies on androidContext having been set by the constructor before initCamera is called.
        final Pair<Camera.Size, Boolean> sizePair = CameraSizeHelper.getOptimumPreviewSize(androidContext, camera);
        setCameraParameters(Camera.CameraInfo.CAMERA_FACING_BACK, sizePair);
    }

    /**
     * Returns size of current camera
     *
     * @return The size of the current camera
     */
    public Camera.Size getCameraSize() {
        return cameraSize;
    }

    public int getExtraRotation() {
        return extraRotation;
    }

    public Camera.Size getPreviewSize() {
        // Reads the live parameters. Returns null once stopCamera has released the camera.
        return camera != null ? camera.getParameters().getPreviewSize() : null;
    }

    /**
     * Picks the first supported range whose bounds enclose fps. If none does, the range is left
     * unchanged.
     */
    private void setPreviewFpsRange(Camera.Parameters parameters, int fps) {
        final List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        for (final int[] range : ranges) {
            if ((range[0] <= fps) && (range[1] >= fps)) {
                parameters.setPreviewFpsRange(range[0], range[1]);
                break;
            }
        }
    }

    public void stopCamera() {
        LOG.info("stop camera");

        // Shares the lock with setAutoFocus, hasTorch, isTorchOn and setTorch, so those never read
        // a camera being released.
        synchronized (this) {
            if (camera != null) {
                try {
                    camera.stopPreview();
                    camera.setPreviewCallback(null); // remove callback
                } finally {
                    LOG.info("release camera");
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    /**
     * Sets up the callback buffer of the camera handler
     *
     * @param previewCallback
     */
    public void setupCameraCallback(Camera.PreviewCallback previewCallback) {
        // Requires an open camera. Only one buffer is queued, so the preview callback must hand it
        // back through addCallbackBuffer or frames stop arriving.
        camera.addCallbackBuffer(frameBuffer);
        camera.setPreviewCallbackWithBuffer(previewCallback);
    }

    public void startPreview(SurfaceHolder holder) throws RentatixException {
        // Set up the camera...
        if (camera == null) {
            LOG.error("Camera is null starting preview");
            throw new RentatixException(null, new NullPointerException(), RentatixErrorType.CAMERA_NULL_EXCEPTION);
        }

        // Display it on the surface holder
        this.previewHolder = holder;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LOG.error("Could not set preview display on camera", e);
            throw new RentatixException(null, e, RentatixErrorType.CANNOT_SET_PREVIEW_DISPLAY);
        }

        // and start the handler previews
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            LOG.error("Could not start preview on camera", e);
            throw new RentatixException(null, e, RentatixErrorType.CANNOT_START_PREVIEW);
        }
    }

    /**
     * Start previewing data from the live camera. To be called during life cycle events.
     */
    public void startPreview() {
        // Does nothing once the camera is released, unlike startPreview(holder), which throws.
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Stop previewing data from the live camera. To be called during life cycle events.
     */
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void addCallbackBuffer(byte[] buffer) {
        camera.addCallbackBuffer(buffer);
    }

    /**
     * Triggers a camera autofocus
     */
    public void focusCamera() {
        if (null != camera) {
            // Guards against overlapping autoFocus requests. The flag is cleared in the focus
            // callback.
            if (!isCurrentlyFocussing) {
                try {
                    isCurrentlyFocussing = true;
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (!success) {
                                LOG.warn("Camera auto focusing fail");
                                Log.i("Rentatix", "Camera did not autofocus sucessfully");
                            }
                            CameraHandler.this.isCurrentlyFocussing = false;
                        }
                    });
                } catch (RuntimeException rE) {
                    isCurrentlyFocussing = false;
                    LOG.error("Camera auto focusing fail - RuntimeException", rE);
                }
            }
        }
    }

    /**
     * Ensures that the camera is set for auto focus.
     */
    public void setAutoFocus() {
        synchronized (this) {
            if (camera != null) {
                final Camera.Parameters focusParameters = camera.getParameters();
                setupAutofocusMode(focusParameters);

                camera.setParameters(focusParameters);
            }
        }
    }

    /**
     * Returns true only when a continuous mode is set. FOCUS_MODE_AUTO returns false because it
     * focuses only when autoFocus is called. A null or empty mode list leaves the mode unchanged.
     */
    private boolean setupAutofocusMode(final Camera.Parameters focusParameters) {
        // If the camera has auto focus....
        final List<String> focusModes = focusParameters.getSupportedFocusModes();
        boolean autoFocusCapable = true;

        // safety to avoid crash even if focusModes not present on the camera
        if ((focusModes != null) && !focusModes.isEmpty()) {
            // prefer continuous picture, then continuous video, over auto
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusCapable = false;
            } else {
                autoFocusCapable = false;
            }
        } else {
            // Phone does not support auto focus
            autoFocusCapable = false;
        }

        return autoFocusCapable;
    }

    /**
     * Returns true if this camera has a torch.
     */
    public boolean hasTorch() {
        Camera.Parameters params;
        // Parameters are copied under the lock, and the flash checks then work on that copy.
        synchronized (this) {
            if (camera == null) {
                return false;
            }
            params = camera.getParameters();
        }
        boolean hasTorch = false;
        final List<String> supportedFlashModes = params.getSupportedFlashModes();
        // A torch counts only if both OFF and TORCH are supported, so it can always be switched
        // back off.
        if ((supportedFlashModes != null) && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)
                && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            hasTorch = true;
        }
        return hasTorch;
    }

    /**
     * Returns true if the camera has a torch and that torch is currently switched on, false otherwise.
     */
    public boolean isTorchOn() {
        Camera.Parameters params;
        synchronized (this) {
            if (camera == null) {
                return false;
            }
            params = camera.getParameters();
        }
        return (params != null) && Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
    }

    /**
     * If the camera has a torch, toggle it.
     *
     * @param isTorchOn true if the torch should be switched on, false otherwise.
     */
    public void setTorch(boolean isTorchOn) {
        Camera.Parameters params;
        synchronized (this) {
            if (camera == null) {
                return;
            }
            params = camera.getParameters();
        }
        final List<String> supportedFlashModes = params.getSupportedFlashModes();
        if ((supportedFlashModes != null) && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)
                && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(isTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            synchronized (this) {
                if (camera != null) {
                    camera.setParameters(params);
                }
            }
        }
    }

    public void switchCameraWithPosition(int cameraPosition) throws RentatixException {
        // The current camera is released first, since only one can be open at a time.
        stopCamera();
        camera = Camera.open(cameraPosition);
        final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

        // Go through all the sizes provided on the new camera to see if one of the sizes matches the size of the old
        // camera
        Camera.Size newCameraSize = null;
        // Needs an exact width and height match because frameBuffer was sized once from the first
        // camera's preview size.
        for (final Camera.Size size : sizes) {
            if (cameraSize.equals(size)) {
                // Choose the size for our camera and set it on the camera
                newCameraSize = size;
                final Camera.Parameters cameraParams = camera.getParameters();
                cameraParams.setPreviewSize(size.width, size.height);
                camera.setParameters(cameraParams);

                break;
            }
        }

        // If the new camera doesn't support the same resolution, fail
        if (newCameraSize == null) {
            // On mismatch the new camera stays open with no preview started.
            throw new RentatixException(null, new InvalidParameterException(),
                    RentatixErrorType.NEW_CAMERA_AND_PREVIOUS_CAMERA_REPORT_DIFFERENT_SIZES);
        } else {
            // true also sets the picture size to the matched preview size.
            setCameraParameters(cameraPosition, new Pair<Camera.Size, Boolean>(newCameraSize, true));
        }

        startPreview(previewHolder);
    }

    private void setCameraParameters(int cameraPosition, Pair<Camera.Size, Boolean> sizePair) throws RentatixException {
        cameraSize = sizePair.first;
        LOG.info("cameraSize: " + cameraSize.width + "x" + cameraSize.height);

        final Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(cameraSize.width, cameraSize.height);

        // The pair's second value decides whether picture size follows preview size.
        if (sizePair.second) {
            params.setPictureSize(cameraSize.width, cameraSize.height);
        }

        // Tap-only focus applies when no continuous focus mode was available.
        autoFocusOnlyOnTap = !setupAutofocusMode(params);
        setPreviewFpsRange(params, 30);

        params.setPreviewFormat(ImageFormat.NV21);

        // Rotation is only recomputed for the back camera. Otherwise extraRotation and display
        // orientation keep their previous values.
        if (cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) {
            int rotation;
            switch (phoneOrientation) {
                case LANDSCAPE_RIGHT:
                    rotation = 180;
                    break;
                case REVERSE_PORTRAIT:
                    rotation = 270;
                    break;
                case PORTRAIT:
                    rotation = 90;
                    break;
                default:
                    rotation = 0;
                    break;

            }

            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

            //Adjust the rotation by the camera's mounted orientation relative to portrait
            extraRotation = info.orientation - 90;
            rotation = (rotation + extraRotation + 360) % 360;
            camera.setDisplayOrientation(rotation);
            params.setRotation(rotation);
        }

        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            LOG.error("camera.setParameters failed", e);
            // On failure the camera is released and nulled before rethrowing, so later calls treat
            // it as closed.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            throw new RentatixException("camera.setParameters failed", e, RentatixErrorType.CAMERA_PARAMETER_EXCEPTION);
        }
    }

    /**
     * Returns true if the device has a camera facing the specified direction.
     *
     * @param cameraId
     */
    public boolean hasCameraForCameraId(int cameraId) {
        final int numberOfCameras = Camera.getNumberOfCameras();
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, info);
            // cameraId is compared with CameraInfo.facing, so it is a facing constant, not a
            // camera index.
            if (info.facing == cameraId) {
                return true;
            }
        }
        return false;
    }
}
