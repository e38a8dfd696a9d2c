package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.view.TextureView;

import com.talbemex.dms.R;

/**
 * The base class to call into, this also contains an internal abstraction for the camera listener callbacks.
 */
abstract public class CameraHelper {
    private static final String TAG = "CameraHelper";

    public enum CameraError {
        None,
        Error_IO_Exception,
        Error_Camera_Not_Available,
        Error_Camera_Access_Exception,
        Error_No_Cameras_Available,
        Error_Camera_Already_Open,
        Error_Camera_Disconnected,
        Error_Camera_Capture_Session_Configuration_Failed,
        Error_Camera_Not_Have_Full_Support
    }

    /**
     * The abstract constructor must use the android lint to warn you about calling it without permissions since the
     * camera wrapper is created here.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public CameraHelper(){
        // Check to see if we are instantiating the adaptive helper.  Return immediately.
        if(this instanceof CameraHelperAdaptive)
            return;

        // Creates the wrapper first, then registers this helper as its camera object.
        CameraWrapper.create(CameraInitProvider.getAppContext());
        CameraWrapperBase.get().setCameraObject(this);

        // Without instance data there is no surface to initialize.
        CameraInstanceData data = CameraInstanceData.getInstance();
        if (data != null) {
            // A surface constructed before this helper existed could not set itself up, because no
            // wrapper existed yet. It is initialized now.
            CameraSurfaceView view = data.getSurface();

            // Initialize a surface that was created before the camera object existed.
            if (view != null) {
                if (!view.isSurfaceInitialized())
                    view.initializeSurface();
            }
        }
    }

    /**
     * Passes camera configuration requests through to onConfigureCamera.
     *
     * @param camera The selected camera id.
     * @param params The parameters object to configure.
     */
    protected Camera.Parameters configureCamera(int camera, Camera.Parameters params) {
        return onConfigureCamera(camera, params);
    }

    /**
     * This method returns true if a camera could be opened.  It fails on devices that advertise a camera that
     * cannot be opened; in this case, we return false if open exits with a RuntimeException.
     *
     * @return true if the device's OS reported a camera and we were able to open.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public static boolean deviceHasCamera() {
        boolean rv = false;

        try {
            // Inspect the call to see if we can get a camera.
            Camera c = Camera.open();
            if (c != null) {
                // Released at once so the camera stays free for the real open.
                c.release();
                rv = true;
            }
        } catch (RuntimeException e) {
            // thrown by Android Device if we have a device advertising a camera but it really ISN'T there.
            Log.i(TAG, "deviceHasCamera fault - no camera found");
        }

        return rv;
    }

    /**
     * onError is the most important callback method since we absolutely can't fail silently.  Applications must
     * implement this.
     */
    abstract public void onError(CameraError error);

    /**
     * Callbacks on this method deliver the packed YUV byte arrays suitable for passing into the Native Image Media Objects
     * API.
     */
    abstract public void onPreviewFrame(byte[] data, int width, int height);

    /**
     * This virtual method allows implementers of CameraControl to pass through configuration requests on the
     * camera.  For example, setting exposure settings or adding camera specific configuration options.
     * <p/>
     * To make use of this, SuppressLint("NewApi") to avoid IDE warnings if you use features that are not yet
     * hidden behind compatibility poorly defined APIs by Android.
     *
     * @param cameraId   The selected camera in pre-L devices, this maps to the selected camera int camera2.
     * @param parameters The built up parameters object to have fields set on it.
     * @return A parameters object modified by the implementer.
     */
    abstract public Camera.Parameters onConfigureCamera(int cameraId, Camera.Parameters parameters);

    /**
     * Pass through call for CameraWrapper.startPreview.
     */
    public void startPreview() {
        // Every pass-through in this class does nothing, or returns its default, when no wrapper
        // exists yet.
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null)
            wrapper.startPreview();
    }

    /**
     * Pass through call for CameraWrapper.stopPreview.
     */
    public void stopPreview() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null)
            wrapper.stopPreview();
    }

    /**
     * Pass through call for CameraWrapper.isTorchSupported.
     */
    public boolean isTorchSupported() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null ? wrapper.isTorchSupported() : false;
    }

    /**
     * Pass through call for CameraWrapper.setTorch.
     */
    public void setTorch(boolean state) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null)
            wrapper.setTorch(state);
    }

    /**
     * Pass through call for CameraWrapper.isTorchOn.
     */
    public boolean isTorchOn() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null ? wrapper.isTorchOn() : false;
    }

    /**
     * Driver for focusing the camera.
     */
    public void triggerCenterFocus() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null)
            wrapper.triggerCenterFocus();
    }

    /**
     * Used to track indicator of whether the camera is still processing a triggerCenterFocus() command.  After the
     * trigger returns, we query this to find out if it is still in progress or not.  If it is, we wait.
     *
     * @return True if the focus trigger has been activated but still in the process of focusing.
     */
    public boolean isCameraFocusing() {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null ? wrapper.isFocusing() : false;
    }

    /**
     * This call simply passes listeners through to the internal wrapper.
     * @param listener  Camera1 or Camera2 API compatible callbacks on the camera object for open, close, and error.
     */
    public void setCameraListener(CameraNotify listener) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null)
            wrapper.setCameraListener(listener);
    }

    /**
     * This call passes through SurfaceTextureListeners to the underlying surface.
     * @param listener  Camera1 or Camera2 API compatible callbacks on the camera objects related to its usage as a surface.
     */
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        CameraInstanceData data = CameraInstanceData.getInstance();
        // Does nothing when no instance data exists.
        if (data != null)
            data.setSurfaceTextureListener(listener);
    }

    /**
     * This can be used to find out what the camera's current orientation is which can assist the calling application
     * in figuring out which size of preview to configure for a certain resolution.
     * @return The camera orientation, or 90 if there is no camera wrapper.
     */
    public int getCameraRotation(){
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        return wrapper != null ? wrapper.getOrientation() : 90;
    }

    /**
     * Passes the UI thread handler through to the camera wrapper.
     * @param uiThreadHandler   The handler
     */
    public void setUIHandler(Handler uiThreadHandler) {
        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (wrapper != null)
            wrapper.setUIHandler(uiThreadHandler);
    }


    /**
     * Gets a generic pre-translated string from the SDK according to an error code returned.
     *
     * @param errorCode One of CameraHelper.CameraError.
     * @return A string based on the error code for logging/toasting to the user.
     */
    static public String getDescriptionForErrorCode(CameraHelper.CameraError errorCode) {
        String msg;

        // None, Error_IO_Exception and Error_No_Cameras_Available have no text of their own and
        // fall through to the unknown-error string.
        switch (errorCode) {
            case Error_Camera_Access_Exception:
                msg = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_permission_error);
                break;
            case Error_Camera_Not_Available:
                msg = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_no_camera);
                break;
            case Error_Camera_Already_Open:
                msg = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_already_open);
                break;
            case Error_Camera_Disconnected:
                msg = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_disconnected);
                break;
            case Error_Camera_Capture_Session_Configuration_Failed:
                msg = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_configuration_failed);
                break;
            case Error_Camera_Not_Have_Full_Support:
                msg = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_no_full_support);
                break;
            default:
                msg = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_unknown);
                break;
        }

        return msg;
    }

    /**
     * Returns true if the code can actually use the camera.  Note, this relies on the framework to be smarter
     * than it really is and this call will return false if the user denied permission after being prompted.  For
     * those users, they can turn on the permission in the application config, but the call will return false in
     * the interim when it will succeed!
     *
     * @return true if the camera permission is granted.
     */
    static public boolean haveCameraPermission() {
        // Below Android M the permission is granted at install, so this returns true. The version
        // test also keeps checkSelfPermission, which was added in M, from being called on older
        // versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || CameraInitProvider.getAppContext().checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
