package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the camera API wrappers.
 */
public class CameraWrapperBase {
    /**
     * This is the singleton returned by get(). The preview size and format below are static, so
     * all wrapper instances share them.
     */
    static CameraWrapperBase mThis = null;

    /**
     * Stays null until setPreviewSize() is called.
     */
    static Point mPreviewSize = null;
    static int mPreviewFormat;

    protected SurfaceTexture mSurfaceTexture;

    Handler mUIHandler = null;
    CameraHelper mCameraHelperObject;
    FocusState mFocusState;

    /**
     * Duplicates are not filtered, so adding a listener twice registers it twice. Each remove
     * drops one occurrence.
     */
    List<CameraNotify> mCameraListeners = new ArrayList<>();

    public void setCameraObject(CameraHelper h) {
        mCameraHelperObject = h;
    }

    public CameraHelper getCameraObject() {
        return mCameraHelperObject;
    }

    // ---------------------------------------------------------------------------------------------
    // static calls
    // ---------------------------------------------------------------------------------------------

    /**
     * Creates the wrapper singleton. Implemented by the concrete wrappers; this version
     * returns null.
     * @param context Any Context object. Ideally the Application context.
     */
    protected static CameraWrapperBase create(Context context) {
        // Static methods are hidden, not overridden, so calling CameraWrapperBase.create() always
        // gets this version and returns null.
        return null;
    }

    /**
     * Get the Singleton instance of the class. The \c create() method should be previously
     * called before using this API.
     * @return A valid CameraWrapper singleton object.
     */
    public static CameraWrapperBase get() {
        // Returns null until mThis has been assigned.
        return mThis;
    }


    // ---------------------------------------------------------------------------------------------
    // lifecycle stuff
    // ---------------------------------------------------------------------------------------------

    /**
     * Shuts down operation of the camera.
     * @param openedFrom Tag, useful for debugging.
     */
    public void close(String openedFrom) {

    }

    // ---------------------------------------------------------------------------------------------
    // getters
    // ---------------------------------------------------------------------------------------------

    public int getOrientation() {
        return 0;
    }

    public int getSensorToDeviceRotation(int devRotation) {
        return 0;
    }

    public int getAdjustedRotation() {
        return 0;
    }

    /**
     * Used to determine if the device itself supports controlling a torch (flash LED), and is
     * not checking if the currently selected camera supports it.
     * @return \c true or \c false
     */
    public boolean isTorchSupported() {
        return false;
    }

    /**
     * Turn on or off the device torch, if supported.
     * @param enabled - \c true or \c false
     */
    public void setTorch(boolean enabled) {

    }

    public boolean isTorchOn() {
        return false;
    }

    public boolean isFocusing() {
        // Only Focusing counts. Inactive, Focused, Unfocused and an unset state all give false.
        return mFocusState == FocusState.Focusing;
    }

    /**
     * Add a listener, which will be notified for certain camera-related events
     * @param listener Object derived from the CameraNotify interface.
     */
    public void setCameraListener(CameraNotify listener) {
        mCameraListeners.add(listener);
    }

    /**
     * Remove a previously registered listener.
     * @param listener Listener to remove.
     */
    public void removeCameraListener(CameraNotify listener) {
        mCameraListeners.remove(listener);
    }

    /**
     * Trigger a autofocus operation at the center of the current frame.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerCenterFocus() {

    }

    /**
     * Trigger an autofocus operation.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerAutoFocus() {

    }


    @Deprecated
    @RequiresPermission(Manifest.permission.CAMERA)
    public void TriggerCenterFocus() {
        // The capitalized names are deprecated aliases that forward to the camelCase methods.
        triggerCenterFocus();
    }

    @Deprecated
    @RequiresPermission(Manifest.permission.CAMERA)
    public void TriggerAutoFocus() {
        triggerAutoFocus();
    }

    public void setUIHandler(Handler h) { mUIHandler = h; }


    // ---------------------------------------------------------------------------------------------
    // static methods
    // ---------------------------------------------------------------------------------------------

    public static boolean useCamera2() {
        // True only when the current wrapper is the Camera2 one and Camera2 is still available. A
        // missing wrapper gives false, because instanceof is false on null.
        return CameraWrapperBase.get() instanceof Camera2Wrapper ? isCamera2Available() : false;
    }

    public static boolean isCamera2Available() {
        // Camera2 exists from Lollipop (API 21). The version test comes first, so Camera2Wrapper's
        // check is reached only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Camera2Wrapper.canUseCamera2("0");
        }
        return false;
    }

    public static boolean haveCameraPermission() {
        return ContextCompat.checkSelfPermission(CameraInitProvider.getAppContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static int getCameraOrientation() {
        CameraWrapperBase inst = get();
        if (inst != null) {
            return inst.getOrientation();
        }
        // With no wrapper the fallback is 90 degrees, whereas a base-class wrapper reports 0.
        return 90;
    }

    // ---------------------------------------------------------------------------------------------
    // virtual methods
    // ---------------------------------------------------------------------------------------------

    protected boolean isCamera2WrapperObject() { return false; }

    public int getPreviewFormat() {
        // -1 means the base class knows no preview format.
        return -1;
    }

    @Nullable
    public Point getPreviewSizeAsPoint() {
        return mPreviewSize;
    }

    protected void setPreviewSize(Point sz) {
        mPreviewSize = sz;
    }

    protected void onError(Throwable exception, CameraHelper.CameraError errorCode) {

    }

    protected void onCameraClosed() {

    }

    protected boolean startPreview() {
        return false;
    }

    protected void stopPreview() {

    }

    protected void setSurfaceTexture(SurfaceTexture surface) { mSurfaceTexture = surface; }
    /**
     * This is a reference comparison: only the identical SurfaceTexture object matches, and null
     * matches when no texture is set.
     */
    protected boolean isCurrentTexture(SurfaceTexture surface) { return mSurfaceTexture == surface; }


    //- Focus states -------------------------------------------------------------------------------
    enum FocusState { Inactive, Focusing, Focused, Unfocused }



}
