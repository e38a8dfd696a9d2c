package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the camera side of the older version's native AR tracker, whose library is not in the
 * repository: a plain wrapper of the device's rear camera (android.hardware.Camera). One camera is open at a
 * time, shared by every ArTracker. It previews on the surface it is given, hands each preview frame to the
 * tracker (DataManager.getTracker) and switches the torch where the camera has one.
 */
public final class ArTracker {

    private static Camera camera;

    private SurfaceHolder holder;

    /**
     * Opens the rear camera.
     *
     * @throws RentatixNumberedException rentatix_cameraBeingUsedError when another app holds it,
     *         rentatix_generalCameraError when the device has none
     */
    public ArTracker(Context context) throws RentatixNumberedException {
        open(context);
    }

    private static synchronized void open(Context context) throws RentatixNumberedException {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                throw new RentatixNumberedException(context, R.string.rentatix_cameraBeingUsedError);
            }
            if (camera == null) {
                throw new RentatixNumberedException(context, R.string.rentatix_generalCameraError);
            }
        }
    }

    private static synchronized void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Previews on the surface and hands its frames to the tracker; the preview's size becomes the
     * DataManager's.
     */
    public void startPreview(Context context, SurfaceHolder holder) throws RentatixNumberedException {
        this.holder = holder;
        open(context);
        Camera.Size size = camera.getParameters().getPreviewSize();
        DataManager.init(context).setPreviewSize(new Size(size.width, size.height));
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new FrameHandler());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            throw new RentatixNumberedException(context, R.string.rentatix_generalCameraError);
        }
    }

    /**
     * Starts the preview again on the surface it had; before it has one, nothing happens.
     */
    public void startPreview(Context context) throws RentatixNumberedException {
        if (holder != null) {
            startPreview(context, holder);
        }
    }

    /**
     * The surface is gone: the preview stops and is not started again until a surface comes.
     */
    public void stopPreview(SurfaceHolder holder) {
        stopPreview();
        this.holder = null;
    }

    public void stopPreview() {
        synchronized (ArTracker.class) {
            if (camera != null) {
                camera.stopPreview();
            }
        }
    }

    /**
     * Lets the camera go while the screen is away.
     */
    public void pause() {
        release();
    }

    /**
     * Opens the camera again and, when it has a surface, previews on it.
     */
    public void resume(Context context) throws RentatixNumberedException {
        open(context);
        startPreview(context);
    }

    public void autoFocus() {
        if (isAutoFocusSupported()) {
            camera.autoFocus(null);
        }
    }

    public boolean isAutoFocusSupported() {
        synchronized (ArTracker.class) {
            if (camera == null) {
                return false;
            }
            List<String> modes = camera.getParameters().getSupportedFocusModes();
            return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Whether the open camera has a torch that can be switched on and off.
     */
    public static synchronized boolean isTorchAvailable() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                && modes.contains(Camera.Parameters.FLASH_MODE_OFF);
    }

    public static boolean isFlashSupported() {
        return isTorchAvailable();
    }

    /**
     * Switches the torch of the open camera, where it has one.
     */
    public static synchronized void setTorch(boolean on) {
        if (isTorchAvailable()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public static void setFlash(boolean on) {
        setTorch(on);
    }

    /**
     * Hands each preview frame to the tracker.
     */
    static final class FrameHandler implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera frameCamera) {
            DataManager.getInstance().getTracker().onPreviewFrame(data);
        }
    }
}
