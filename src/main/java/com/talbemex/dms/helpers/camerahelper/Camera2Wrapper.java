/*
 * Runs a Camera2 preview that feeds a display surface and a YUV ImageReader, and passes reader
 * frames to an ImageReceiver only while few buffers are in use and the sensor sensitivity is below
 * a cached cutoff. startPreview builds the reader and connects a MediaScannerConnection. Its
 * connected callback runs connectToCamera, which queries the static CacheCameraInfo to pick a
 * back-facing camera, asks the adaptive helper for a sensitivity threshold and opens the device on
 * a dedicated handler thread. Opening, session setup, the repeating preview request and the device
 * and session failure callbacks all run on that thread. Torch and focus changes go into a
 * concurrent queue that the capture callback applies to the shared request builder, one entry per
 * completed frame, while stopPreview closes everything and flushes the cache.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import com.talbemex.dms.helpers.camerahelper.CameraHelper.CameraError;
import com.talbemex.dms.helpers.camerahelper.blacklist.Camera2Blacklist;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Used as a single instance: the constructor is private, so create is the only way to build one,
 * and create reuses whatever instance is already stored in mThis.
 */
@TargetApi(21)
public class Camera2Wrapper extends CameraWrapperBase {
    private static final String TAG = Camera2Wrapper.class.getName();
    private static final boolean mLogFocusMessages = false;

    /**
     * Sentinel stored in mChosenCam when no camera has passed selection; the cache getters check
     * for it before indexing a per-camera array.
     */
    private static final int No_Camera_Chosen = -1;
    /**
     * Default ImageReader capacity and receiver limit; with 4, canAcquireImage lets a new frame in
     * only while fewer than 3 are in progress.
     */
    private static final int NUM_IMAGE_BUFFERS = 4;

    private ImageReader mImageReader;
    private boolean mNoiseReduction;
    /**
     * Surface of mImageReader, replaced on each startPreview; connectToCamera passes it to the
     * camera query to test output support and then as the second capture target.
     */
    private static Surface mImageSurface;
    private Surface mSurface;
    /**
     * Records the last requested torch state as soon as it is queued, before the capture callback
     * has applied it.
     */
    private boolean mTorchEnabled = false;
    /**
     * Built by configurePreviewRequest and then changed in place by the capture callback as queued
     * ops are applied, so later repeating requests keep those settings.
     */
    private CaptureRequest.Builder mBuilder;
    /**
     * Raw CONTROL_AF_STATE value of the last result that carried one, kept beside the mapped
     * mFocusState.
     */
    private int mLastFocusState = -1;
    private int mMaxImageBuffers = NUM_IMAGE_BUFFERS;
    /**
     * Reused output buffer for getConversionBuffer; it only grows and is never shrunk.
     */
    private ByteBuffer mImageBufferPackedBB = null;

    /**
     * ISO of the most recent completed capture, compared by the image listener against the cache's
     * cutoff; it stays 0 until the first result arrives.
     */
    private Integer mSensitivity = 0;
    /**
     * Percentage taken off a sensor's maximum ISO to get the frame-drop cutoff. It is static, so
     * flush does not reset it, and it is replaced when the helper's settings string carries a
     * sensitivityThreshold entry.
     */
    private static int mSensitivityThresholdPercent = 70;

    private ImageReceiver mImageReceiver;
    /**
     * Connection used only for its connected callback, which opens the camera; stopPreview
     * disconnects it.
     */
    private MediaScannerConnection mMediaConn;

    /**
     * One static cache of per-camera data, shared by the instance and by the static canUseCamera2
     * check.
     */
    private static CacheCameraInfo mCameraInfo = new CacheCameraInfo();

    /**
     * Consumer of accepted frames. The in-progress count changes only through addInProgress and
     * releaseInProgress, and the image listener reads it through canAcquireImage. Once
     * receiveImage is called, the listener does not close the Image, so that becomes the
     * receiver's job.
     */
    public abstract static class ImageReceiver {
        private int mActiveCount = 0;
        private int mMaxBuffers = NUM_IMAGE_BUFFERS;

        ImageReceiver(int maxBuffers) {
            mMaxBuffers = maxBuffers;
            mActiveCount = 0;
        }

        void releaseInProgress() {
            --mActiveCount;
        }
        void addInProgress() {
            ++mActiveCount;
        }

        /**
         * The last buffer is held back from the receiver. For example, with a limit of 4, counts 0
         * to 2 allow a new frame and a count of 3 refuses one.
         */
        boolean canAcquireImage() {
            return mActiveCount < mMaxBuffers - 1;
        }

        abstract void receiveImage(Image i);
    }

    private Camera2Wrapper() {
    }

    /**
     * Returns the shared instance and builds it on the first call; later calls ignore the context.
     */
    public static Camera2Wrapper create(Context context) {
        if (mThis == null) {
            mThis = new Camera2Wrapper();
        }
        return (Camera2Wrapper) mThis;
    }

    public static Camera2Wrapper get() {
        return (Camera2Wrapper) mThis;
    }

    /**
     * Set the maximum image buffers that will be acquired at any one time
     */
    public void setMaxImageBuffers(int maxBuffers) {
        // Read only when startPreview creates the ImageReader, so a change takes effect at the
        // next preview; an ImageReceiver gets its own limit through its constructor.
        mMaxImageBuffers = maxBuffers;
    }
    public int getMaxImageBuffers() {
        return mMaxImageBuffers;
    }

    /**
     * Get the camera orientation as it should be displayed with the device in
     * portrait mode. The camera's UP vector is defined to be device UP when
     * the device is in portrait mode.
     * @return rotation in degrees that image should be rotated to
     */
    @Override
    public int getOrientation() {
        // The cache computes this from camera slot 0, which need not be the camera that was
        // chosen.
        return mCameraInfo.getCameraOrientation();
    }

    @Override
    public int getSensorToDeviceRotation(int orientation) {
        // orientation is a Surface.ROTATION_* constant, and the cache maps it to degrees before
        // combining it with the sensor angle.
        return mCameraInfo.sensorToDeviceRotation(orientation);
    }

    @Override
    public int getAdjustedRotation() {
        return mCameraInfo.getAdjustedRotation();
    }

    public static Point getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    public void setPreviewSize(Point sz) {
        super.setPreviewSize(sz);
    }

    @Override
    protected boolean isCamera2WrapperObject() {
        return true;
    }

    /**
     * The id is not consulted; the quick query builds the per-camera cache on first use and
     * answers true when at least one camera's hardware level is accepted.
     */
    static boolean isCamera2Acceptable(String id) {
        return mCameraInfo.quickCameraQuery();
    }

    @Override
    public boolean isTorchSupported() {
        // Stays false until getMoreCapabilities has filled the flags, and it reads slot 0 rather
        // than the chosen camera.
        return mCameraInfo != null && mCameraInfo.mTorchSupportedFlag != null ? mCameraInfo.mTorchSupportedFlag[0] : false;
    }

    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void setTorch(boolean enable) {
        // The flash change is queued rather than applied here; it reaches the camera when the next
        // capture result that carries an AF state drains it from mCameraOps.
        CameraOp op = new CameraOp(CaptureRequest.FLASH_MODE, enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        mCameraOps.add(op);
        mTorchEnabled = enable;
    }

    @Override
    public boolean isTorchOn() {
        return mTorchEnabled;
    }

    @Override
    public void triggerCenterFocus() {
        Log.v(TAG, "AF: Triggering center focus");
        // Two ops are queued in order, first AUTO then back to CONTINUOUS_PICTURE. Because the
        // callback applies one op per completed result, AUTO is requested for at least one frame
        // before continuous focus returns.
        CameraOp op = new CameraOp(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mCameraOps.add(op);
        op = new CameraOp(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        mCameraOps.add(op);
    }

    @Override
    public void triggerAutoFocus() {
        triggerCenterFocus();
    }


    /**
     * Runs on the camera handler thread for each repeating preview request. It records the ISO,
     * keeps the focus state current, and applies queued CameraOps to the live request.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result) {
            if(result == null)
                return;
            // A result without an AF state returns early, so queued ops also wait until a result
            // with one arrives.
            Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
            if(state == null)
                return;

            switch(state) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    mFocusState = FocusState.Inactive;
                    break;
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    mFocusState = FocusState.Focused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    mFocusState = FocusState.Unfocused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    mFocusState = FocusState.Focusing;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    mFocusState = FocusState.Focusing;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    mFocusState = FocusState.Focused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    mFocusState = FocusState.Unfocused;
                    break;
            }
            // Unlisted AF states leave mFocusState unchanged, but the raw value is still recorded.
            mLastFocusState = state;

            // Process queued camera operations
            if (!mCameraOps.isEmpty()) {
                CameraOp op = mCameraOps.remove();
                // Setting the op on mBuilder rather than a copy makes the change permanent for
                // every later request built from it.
                mBuilder.set(op.mCameraKey, op.mCameraValue);
                try {
                    // Replaces the running repeating request. If the session is closed or gone,
                    // the exception is logged and the op is not retried.
                    mCaptureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback, mCamHandler);
                }catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                    Log.v(TAG, "Caught exception while setting camera option",e);
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        }
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result){
            // Each completed frame may raise the cache's cutoff through updateSensitivityUpper
            // before the image listener compares mSensitivity against it.
            mSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            mCameraInfo.updateSensitivityUpper(mSensitivity);
            process(result);
        }
    };

    /**
     * One pending request setting. Only Integer-valued keys fit, such as flash mode and AF mode.
     */
    private class CameraOp {
        CaptureRequest.Key<Integer> mCameraKey;
        int mCameraValue;
        CameraOp(CaptureRequest.Key<Integer> key, int value) {
            mCameraKey = key;
            mCameraValue = value;
        }
    };
    /**
     * Filled from caller threads by setTorch and triggerCenterFocus and drained on the camera
     * thread, hence the concurrent queue; close clears it.
     */
    private ConcurrentLinkedQueue<CameraOp> mCameraOps = new ConcurrentLinkedQueue<CameraOp>();


    /**
     * The thread and handler are created by openCamera and nulled by close. mCamera is set in
     * onOpened, mCaptureSession in onConfigured, and both are cleared in onClosed or close.
     */
    private HandlerThread mCamThread = null;
    private Handler mCamHandler = null;
    private CameraDevice mCamera = null;
    private CameraCaptureSession mCaptureSession = null;

    /**
     * Opening is asynchronous. The work is posted to the camera thread, and success ends in
     * onConfigured, which stores the session and calls onCameraReady to start the repeating
     * request. The surfaceList given here becomes the session's outputs, so it must hold both
     * surfaces that configurePreviewRequest targets.
     */
    public void openCamera(String id, final List<Surface> surfaceList) {
        // A new thread is started only when none exists, so after close nulls it the next open
        // gets a fresh one.
        if(mCamThread == null){
            mCamThread = new HandlerThread(TAG);
            mCamThread.start();
            mCamHandler = new Handler(mCamThread.getLooper());
        }
        mCamHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second open while a device is held is rejected with an error instead of
                // replacing it.
                if(mCamera != null) {
                    onError(null, CameraError.Error_Camera_Already_Open);
                    return;
                }
                CameraManager manager = (CameraManager) CameraInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
                if(manager == null) {
                    onError(null,CameraError.Error_Camera_Not_Available);
                }else {
                    CameraCaptureSession.StateCallback stateCallbackSession = new CameraCaptureSession.StateCallback(){
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // Storing the session before onCameraReady matters, because
                            // configurePreviewRequest reads it back through getCaptureSession.
                            mCaptureSession = cameraCaptureSession;
                            onCameraReady();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // The failure is reported on the camera thread and then the device is
                            // closed, which leads to onClosed clearing mCamera and
                            // mCaptureSession.
                            if (mCamHandler != null) {
                                mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onError(null,CameraError.Error_Camera_Capture_Session_Configuration_Failed);
                                        if (mCamera != null)
                                            mCamera.close();
                                }
                                });
                            }
                        }
                    };
                    CameraDevice.StateCallback stateCallbackCamera = new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(@NonNull final CameraDevice cam) {
                            mCamera = cam;
                            // Now Camera is Open, and we can launch the capture session
                            if (mSurfaceTexture != null) {
                                // The preview SurfaceTexture is sized to mPreviewSize before the
                                // session is created, so the camera delivers preview buffers at
                                // that size.
                                mSurfaceTexture.setDefaultBufferSize(mPreviewSize.x, mPreviewSize.y);
                            }
                            try {
                                // If creating the session fails, the error is reported with the
                                // exception and the device is closed on the camera thread.
                                cam.createCaptureSession(surfaceList, stateCallbackSession, mCamHandler);
                            }catch (CameraAccessException | IllegalStateException | NullPointerException e){
                                if (mCamHandler != null) {
                                    final Exception ex = e;
                                    mCamHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Camera2Wrapper.this.onError(ex,CameraError.Error_Camera_Access_Exception);
                                            if (mCamera != null)
                                                mCamera.close();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onClosed(@NonNull CameraDevice cam) {
                            // Clearing both references here is what lets openCamera accept a new
                            // open and makes isPreviewing report false.
                            mCamera = null;
                            mCaptureSession = null;
                            onCameraClosed();
                        }

                        @Override
                        public void onDisconnected(@NonNull CameraDevice cam) {
                            if (mCamHandler != null) {
                                // A disconnect is handled like other failures: the error is
                                // reported, then the device is closed.
                                mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Camera2Wrapper.this.onError(null,CameraError.Error_Camera_Disconnected);
                                        if (mCamera != null)
                                            mCamera.close();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(@NonNull CameraDevice cam, int i) {
                            if (mCamHandler != null) {
                                mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Camera2Wrapper.this.onError(null,CameraError.Error_IO_Exception);
                                        if (mCamera != null)
                                            mCamera.close();
                                    }
                                });
                            }
                        }
                    };
                    try {
                        // Failures that happen before any device exists are reported directly,
                        // with no device to close.
                        manager.openCamera(id, stateCallbackCamera, mCamHandler);
                    } catch (CameraAccessException e) {
                        onError(e, CameraError.Error_Camera_Access_Exception);
                    } catch (SecurityException s) {
                        onError(s, CameraError.Error_Camera_Not_Available);
                    }
                }
            }
        });
    }

    @Override
    public void close(String caller) {
        Log.d(TAG,"Closing the camera");
        if(mCamHandler != null) {
            mCamHandler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        mCamHandler.removeCallbacks(this);
                    } catch (Exception e) {
                    }
                }
            });
        }
        try{
            if(mCaptureSession != null){
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if(mCamera != null){
                mCamera.close();
                mCamera = null;
            }
            if (mCameraOps != null) {
                mCameraOps.clear();
            }
            // quitSafely lets tasks already posted to the thread run before the looper ends.
            mCamThread.quitSafely();
            mCamHandler = null;
            mCamThread = null;
        } catch(Exception ex) {
        }
    }


    static public boolean canUseCamera2(String cameraId)
    {
        // The checks are chained with &&, so the blacklist and the camera query run only on API 21
        // or higher, and the query runs only when the model and SDK are not blacklisted.
        return Build.VERSION.SDK_INT >= 21 &&
                Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT) &&
                isCamera2Acceptable(cameraId);
    }

    // The camera thread handler queue
    private Handler getCameraThreadHandler() {
        return mCamHandler;
    }
    private CameraDevice getCameraDevice() {
        return mCamera;
    }
    private CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    @Override
    protected void onError(Throwable t, CameraError error) {
        if ( t != null){
            Log.e(TAG, "Camera Error", t);
        }
        if (mCameraHelperObject != null) {
            mCameraHelperObject.onError(error);
        }
    }

    private void onCameraReady() {
        // Each listener's exception is swallowed, so one failing listener cannot stop the others
        // or the preview request below.
        for (CameraNotify c : mCameraListeners) {
            try {
                c.onCameraAvailable();
            } catch (Exception ex) {}
        }
        // Starts the repeating preview request on the session that onConfigured just stored.
        configurePreviewRequest(getCameraDevice(), getCaptureSession());
    }

    @Override
    protected void onCameraClosed() {
    }

    /**
     * Preview target surface. It must be set before connectToCamera runs, because that method and
     * configurePreviewRequest both read it.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setImageReceiver(ImageReceiver receiver) {
        mImageReceiver = receiver;
    }

    /**
     * Flattens Camera 2 preview sizes into a Camera 1 style parameter string
     *
     * @param psv supported preview sizes
     * @return string of flattened preview sizes.
     */
    private String flattenCameraPreviewSizes(List<Size> psv) {
        // Example: with mPreviewSize 640x480 and sizes [1280x720, 640x480], the result is
        // "preview-size=640x480;preview-size-values=1280x720,640x480". A null list gives null.
        String ps = null;
        if (psv != null) {
            StringBuilder flat = new StringBuilder();
            String format = String.format(Locale.US, "preview-size=%dx%d;",
                    mPreviewSize.x,
                    mPreviewSize.y);
            flat.append(format);
            flat.append("preview-size-values=");
            for (Size size : psv) {
                String xy = String.format(Locale.US, "%dx%d,",
                        size.getWidth(),
                        size.getHeight());
                flat.append(xy);
            }
            format = flat.toString();
            // Drops the trailing comma after the last size. With an empty list it drops the "=" of
            // "preview-size-values=" instead.
            ps = format.substring(0, format.length() - 1);
        }
        return ps;
    }

    /**
     * Finds the first sensitivityThreshold entry whose value parses. For example,
     * "preview-size=640x480;sensitivityThreshold=50" gives 50. A value that fails to parse is
     * logged and scanning continues, and with no usable entry the current percentage is returned
     * unchanged.
     */
    private int parseKBSentivityThreshold(String flattenedCamera2Settings) {
        if (flattenedCamera2Settings != null) {
            String[] kvPairs = flattenedCamera2Settings.split(";");
            if (kvPairs != null) {
                for (int i = 0; i < kvPairs.length; i++) {
                    String[] kvPair = kvPairs[i].split("=");
                    // Entries that lack "=" or have a different key are skipped, so preview-size
                    // pairs never match.
                    if (kvPair.length > 1 && kvPair[0] != null && kvPair[1] != null && kvPair[0].contentEquals("sensitivityThreshold")) {
                            Log.d(TAG, "camera2settings: " + kvPair[0] + ":" + kvPair[1]);
                        try {
                            return Integer.parseInt(kvPair[1]);
                        } catch (Exception ace) {
                            Log.e(TAG, "Failed to parse camera2 settings");
                        }
                    }
                }
            }
        }
        return mSensitivityThresholdPercent;
    }

    private void getSensitivityThreshold(CameraHelperAdaptive camHelper){
        // Sends slot 0's resolution list to the helper and lets it return a settings string. If
        // slot 0 was not examined, the list is null and so is the string passed in.
        String flat = flattenCameraPreviewSizes(mCameraInfo.mResolutionsSupported[0]);
        flat = camHelper.onConfigureCamera2(0,flat);
        // Cutoffs already cached in mSensitivityUpper were computed from the previous percentage;
        // the new one reaches them only after flush clears the cache and a later query rebuilds
        // it. shouldProcess uses the new value at once to decide whether filtering is on.
        mSensitivityThresholdPercent = parseKBSentivityThreshold(flat);
    }

    @Override
    public boolean startPreview(){
        CameraHelper camHelper = get().getCameraObject();
        if(camHelper != null && camHelper instanceof CameraHelperAdaptive){
            // The helper chooses the preview size, and that size is used for both the reader and
            // the SurfaceTexture buffers sized in onOpened.
            mPreviewSize = ((CameraHelperAdaptive)camHelper).onConfigureResolution(0);
            mPreviewFormat = ImageFormat.YUV_420_888;
            // The reader holds mMaxImageBuffers images, which bounds how many frames can be
            // acquired at once.
            mImageReader = ImageReader.newInstance(mPreviewSize.x, mPreviewSize.y, mPreviewFormat, mMaxImageBuffers);
            mImageSurface = mImageReader.getSurface();
            // Noise reduction is reset to off on each preview, so an earlier
            // setNoiseReduction(true) does not carry over.
            mNoiseReduction = false;
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (mImageReceiver != null) {
                        // Frames that arrive while the receiver is at its limit are left in the
                        // reader; the next acquireLatestImage call skips past them.
                        if (mImageReceiver.canAcquireImage()) {
                            try {
                                // acquireLatestImage discards older queued frames and returns the
                                // newest one. If the reader already has its maximum of images
                                // acquired it throws IllegalStateException, which drops the frame.
                                Image i = reader.acquireLatestImage();
                                if (i != null) {
                                    // An image with zero or negative dimensions is closed at once
                                    // so its buffer returns to the reader.
                                    if (i.getHeight() <= 0 || i.getWidth() <= 0) {
                                        i.close(); // Release the buffer
                                        return;
                                    }
                                    if (mImageReceiver != null) {
                                        // Once handed over, the image is not closed here; a frame
                                        // whose ISO fails the cutoff is closed so the reader can
                                        // reuse it.
                                        if (mCameraInfo != null && mCameraInfo.shouldProcess(mSensitivity)) {
                                            mImageReceiver.receiveImage(i);
                                        } else {
                                            Log.v(TAG, "CAM: Frame being dropped due to iso");
                                            i.close(); // release the buffer
                                        }
                                    }
                                }
                            } catch (IllegalStateException ex) {
                                // Image reader is out of buffers - process fewer frames
                            }
                        } else {
                            Log.v(TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                        }
                    }
                }
            }, getCameraThreadHandler());
            // The scanner connection is used only as an asynchronous trigger, and its scan
            // callback is empty.
            MediaScannerConnection.MediaScannerConnectionClient connClient = new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    connectToCamera();
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            };

            // The connection is made with the application context from CameraInitProvider, not an
            // activity context.
            mMediaConn = new MediaScannerConnection(CameraInitProvider.getAppContext(), connClient);
            if (mMediaConn != null) {
                // The camera is opened once the connection is ready.
                mMediaConn.connect();
            }
            return true;

        }else {
            return false;
        }
    }

    /**
     * The order matters. The full query selects a camera using the image surface, the threshold is
     * read from the helper, and then the chosen camera is opened with the preview and image
     * surfaces.
     */
    private void connectToCamera() {
        if(mCameraInfo != null) {
            // The chosen camera depends on mImageSurface, because only a camera whose stream map
            // supports that surface can be picked.
            mCameraInfo.fullCameraQuery(mImageSurface);
            // The cast assumes the helper is still the CameraHelperAdaptive that startPreview
            // checked.
            getSensitivityThreshold((CameraHelperAdaptive) get().getCameraObject());
            String id = mCameraInfo.getCameraId();
            if (id != null) {
                // The preview surface comes first and the reader surface second; both must stay
                // the targets that configurePreviewRequest adds.
                openCamera(id, Arrays.asList(mSurface, mImageSurface));
            } else {
                // When no acceptable back-facing camera supports the surface, no camera is opened
                // and only this error is reported.
                onError(null, CameraError.Error_Camera_Not_Have_Full_Support);
            }
        }
    }
    /**
     * Closes the camera first, then releases the reader and the cache. flush leaves the edge
     * flags, sensor areas and resolution lists allocated, but with mChosenCam reset their getters
     * return false or null until a new selection.
     */
    @Override
    public void stopPreview() {
        close(null);
        if (mImageReader != null){
            mImageReader.close();
            mImageReader = null;
        }
        if(mCameraInfo != null){
            // flush clears the cached ids, so the next preview queries the cameras again and can
            // choose a different one.
            mCameraInfo.flush();
        }
        if(mMediaConn != null){
            mMediaConn.disconnect();
            mMediaConn = null;
        }
        //Reset rotation of sensor-camera
        mCameraInfo.mCurrentCameraOrientation = 0;
    }

    /**
     * Builds a fresh preview request for both surfaces and makes it the repeating request. Because
     * mBuilder is replaced, settings applied earlier from mCameraOps are not carried into it. With
     * no device or session it does nothing, and an access failure reports the error and closes the
     * camera.
     */
    private void configurePreviewRequest(CameraDevice cam, CameraCaptureSession captureSession) {
        try{
            if(cam != null && captureSession != null){
                mBuilder = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mBuilder.addTarget(mSurface);
                mBuilder.addTarget(mImageSurface);
                // Set noise reduction
                if (mNoiseReduction)
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                else
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);

                // Edge enhancement is turned off only on cameras whose EDGE_AVAILABLE_EDGE_MODES
                // lists OFF.
                if (mCameraInfo.isEdgeModeSupported()) {
                    mBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                }
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_ON);
                mBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                // mCaptureCallback is attached here, so torch and focus ops start applying only
                // after this request is running.
                captureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback, getCameraThreadHandler());
            }
        }catch (CameraAccessException | IllegalStateException e) {
            onError(e,CameraError.Error_Camera_Access_Exception);
            // This is a fatal error - close the camera
            close(null);
        }
    }

    /**
     * Return a string with the camera id for the current camera.
     * @return String representing the camera id
     */
    public String getCameraId() {
        return mCameraInfo != null ? mCameraInfo.getCameraId() : null;
    }

    /**
     * Get the rectangle of the camera's sensor active area in native camera pixels
     * @return Rect in native camera pixels
     */
    public Rect getCameraSensorArea() {
        return mCameraInfo != null ? mCameraInfo.getCameraSensorArea() : null;
    }

    /**
     * Return whether or not noise reduction is enabled
     * @return true if noise reduction is on
     */
    public boolean getNoiseReduction() {
        return mNoiseReduction;
    }

    /**
     * Set the noise reduction
     * @param enable If true enable noise reduction
     */
    public void setNoiseReduction(boolean enable) {
        // The request is rebuilt only on a real change. With no open session,
        // configurePreviewRequest does nothing and the flag is read at the next configuration.
        if (enable != mNoiseReduction) {
            mNoiseReduction = enable;
            configurePreviewRequest(getCameraDevice(), getCaptureSession());
        }
    }

    public boolean isPreviewing() {
        // Becomes true only after onConfigured has stored the session, not when the device merely
        // opens.
        return getCameraDevice() != null && getCaptureSession() != null;
    }

    /**
     * Sizes the buffer for one YUV 4:2:0 frame: width*height luma bytes plus half as many for
     * chroma. For example, 640x480 needs 460800 bytes. The same direct buffer is returned to every
     * caller and is reallocated only when a larger frame needs it.
     */
    @NonNull
    ByteBuffer getConversionBuffer(int width, int height) {
        int bbSize = width * height * 3/2;
        if (mImageBufferPackedBB == null || mImageBufferPackedBB.capacity() < bbSize) {
            mImageBufferPackedBB = ByteBuffer.allocateDirect(bbSize);
        }
        return mImageBufferPackedBB;
    }

    /**
     * Static per-camera cache. Each array is indexed by a camera's slot in the CameraManager id
     * list, which need not equal its numeric id. quickCameraQuery fills it once,
     * getMoreCapabilities adds capabilities and chooses a camera, and flush empties it.
     */
    private static class CacheCameraInfo {
        /**
         * Numeric camera ids parsed from CameraManager's string ids, one per slot.
         */
        private int[] mCameraIds = null;
        private int mChosenCam = No_Camera_Chosen;
        /**
         * These flags are filled only for slots whose hardware level is accepted; the other slots
         * stay false.
         */
        private boolean mTorchSupportedFlag[] = null;
        private CameraManager mCamMgr = null;
        private Surface mSurface;
        /**
         * Output sizes for the preview format, filled by examineCameraInformation only for
         * accepted slots.
         */
        private List<Size> mResolutionsSupported[];
        private Rect mSensorArea[] = null;
        private boolean mEdgeModeSupportedFlag[];
        private boolean mCameraIdsFullSupportFlag[];
        private CameraCharacteristics[] mCameraCharacteristics = null;
        private int mSensorOrientation = 0;
        private Range<Integer> mSensorSensitivyRange[] = null;
        /**
         * Frame-drop ISO cutoff for each slot. It starts as the sensor maximum minus the threshold
         * percentage and can be raised by updateSensitivityUpper.
         */
        private Integer mSensitivityUpper[] = null;
        /**
         * Last result of getCameraOrientation; stopPreview sets it back to 0.
         */
        private int mCurrentCameraOrientation = 0;

        /**
         * Maps Surface.ROTATION_* constants to degrees. The instance initializer below fills it,
         * and a key it does not hold reads as 0.
         */
        private final SparseIntArray ORIENTATIONS = new SparseIntArray();

        {
            ORIENTATIONS.append(Surface.ROTATION_0, 0);
            ORIENTATIONS.append(Surface.ROTATION_90, 90);
            ORIENTATIONS.append(Surface.ROTATION_180, 180);
            ORIENTATIONS.append(Surface.ROTATION_270, 270);

        }

        /**
         * Returns defValue when the cache is empty or the camera does not report the key.
         */
        private int getCharacteristic(int cameraId, CameraCharacteristics.Key<Integer> key, int defValue) {
            int returnValue = defValue;
            if (mCameraCharacteristics != null) {
                Integer temp = mCameraCharacteristics[cameraId].get(key);
                if (temp != null) {
                    returnValue = temp;
                }
            }
            return returnValue;
        }

        /**
         * Reports whether value appears in the camera's int-array characteristic. It returns false
         * when the cache is empty, the key is absent or any exception occurs.
         */
        private boolean getCharacteristicFlagValueSupported(int cameraId, CameraCharacteristics.Key<int[]> key,int value) {
            boolean returnValue = false;
            if (mCameraCharacteristics != null) {
                try{
                    int temp[] = mCameraCharacteristics[cameraId].get(key);
                    if ( temp != null) {
                        for ( Integer it : temp) {
                            if (it != null && it == value) {
                                return true;
                            }
                        }
                    }
                }catch(Exception e) {

                }
            }
            return returnValue;
        }

        private boolean getCharacteristic(int cameraId, CameraCharacteristics.Key<Boolean> key, boolean defValue) {
            boolean returnValue = defValue;
            if (mCameraCharacteristics != null) {
                Boolean temp = mCameraCharacteristics[cameraId].get(key);
                if (temp != null) {
                    returnValue = temp;
                }
            }
            return returnValue;
        }

        /**
         * Gives null when the cache is empty or the camera does not report the key.
         */
        @Nullable
        private Rect getCharacteristic(int cameraId, CameraCharacteristics.Key<Rect> key) {
            if (mCameraCharacteristics != null) {
                Rect temp = mCameraCharacteristics[cameraId].get(key);
                if (temp != null) {
                    return temp;
                }
            }
            return null;
        }

        public int getCameraOrientation() {
            // Slot 0's sensor angle is passed through sensorToDeviceRotation, and the result is
            // cached and returned.
            mSensorOrientation = getSensorOrientation(0);
            mCurrentCameraOrientation = sensorToDeviceRotation(mSensorOrientation);
            return mCurrentCameraOrientation;
        }

        /**
         * Builds the per-camera cache on the first call and reuses it until flush. Each call
         * answers whether any slot's hardware level is accepted and refreshes the cached
         * orientation. A null CameraManager reports Error_Camera_Not_Available and returns false,
         * and so does a CameraAccessException.
         */
        public boolean quickCameraQuery() {
            if(mCamMgr == null)
                mCamMgr = (CameraManager) CameraInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);

            if (mCamMgr != null) {
                try {
                    // The cache is rebuilt only while mCameraIds is null, which holds on the first
                    // call and after flush.
                    if (mCameraIds == null) {
                        String cameraIdList[] = mCamMgr.getCameraIdList();
                        if (cameraIdList != null && cameraIdList.length != 0) {
                            mCameraIdsFullSupportFlag = new boolean[cameraIdList.length];
                            mCameraCharacteristics = new CameraCharacteristics[cameraIdList.length];
                            mCameraIds = new int[cameraIdList.length];
                            mSensorSensitivyRange = new Range[cameraIdList.length];
                            mSensitivityUpper = new Integer[cameraIdList.length];
                            mSensorArea = new Rect[cameraIdList.length];
                            mResolutionsSupported = new List[cameraIdList.length];
                            for (int i = 0; i < cameraIdList.length; i++) {
                                // Camera ids are expected to be numeric strings; each is stored as
                                // an int and turned back into a string when needed.
                                int index = Integer.parseInt(cameraIdList[i]);
                                mCameraIds[i] = index;

                                //Collect sizes of all available cameras for kb settings
                                mCameraCharacteristics[i] = mCamMgr.getCameraCharacteristics(Integer.toString(index));
                                // A camera that does not report its hardware level is treated as
                                // LEGACY, which is never accepted.
                                int level = getCharacteristic(i,CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                                boolean support = isLevelAcceptable(level);
                                mCameraIdsFullSupportFlag[i] = support;
                                //Determine the max sensitivity
                                mSensorSensitivyRange[i]  = mCameraCharacteristics[i].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                                if(mSensorSensitivyRange[i] != null)
                                    {
                                    // Example: with a threshold of 70 and a maximum ISO of 800,
                                    // the cutoff is 800 - 0.7 × 800 = 240. A threshold of 0 or
                                    // less keeps the full 800.
                                    if(mSensitivityThresholdPercent > 0) {
                                        float upper = mSensorSensitivyRange[i].getUpper();
                                        mSensitivityUpper[i] = (int)(upper - ((mSensitivityThresholdPercent / 100f) * upper));
                                    }
                                    else{
                                        mSensitivityUpper[i] = mSensorSensitivyRange[i].getUpper();
                                    }

                                }
                            }
                        }
                    }
                        // The scan stops at the first accepted slot; if none is accepted, the last
                        // flag read, false, is what gets returned.
                        boolean supports = false;
                        if(mCameraIdsFullSupportFlag !=null) {
                        for (int i = 0; i < mCameraIdsFullSupportFlag.length; i++) {
                            supports = mCameraIdsFullSupportFlag[i];
                            if (true == supports) {
                                break;
                            }
                        }
                    }
                    // The orientation is recomputed on every call, including calls after the cache
                    // was built.
                    getCameraOrientation();
                    return supports;
                } catch (CameraAccessException e) {
                }
            } else {
                get().onError(null,CameraError.Error_Camera_Not_Available);
            }
            return false;
        }

        boolean isEdgeModeSupported() {
            // Returns false when no camera is chosen, the flags were never filled or the chosen
            // slot is out of range.
            return ((mChosenCam == No_Camera_Chosen) || mEdgeModeSupportedFlag == null) ? false :
                    (mChosenCam < 0 || mChosenCam >= mEdgeModeSupportedFlag.length) ? false :
                            mEdgeModeSupportedFlag[mChosenCam];
        }

        Rect getCameraSensorArea() {
            return ((mChosenCam == No_Camera_Chosen || mSensorArea == null) ? null :
                    (mChosenCam < 0 || mChosenCam >= mSensorArea.length) ? null :
                            mSensorArea[mChosenCam]);
        }

        String getCameraId() {
            // mChosenCam holds the camera's slot, so this turns its numeric id back into the
            // string form CameraManager uses.
            return (mChosenCam == No_Camera_Chosen) ? null : Integer.toString(mCameraIds[mChosenCam]);
        }

        /**
         * Query the devices cameras to determine if any have the required minimum support and select one.
         * @param surface  surface that must be supported
         * @return         Success or fail (boolean)
         */
        private boolean fullCameraQuery(@NonNull Surface surface) {
            // Stores the surface so examineCameraInformation can require a camera whose stream map
            // supports it.
            mSurface = surface;
            boolean isQuickSupport = quickCameraQuery();
            if(isQuickSupport){
                // Capability errors are reported through the wrapper, but the return value still
                // reflects only the quick check.
                CameraError err = getMoreCapabilities();
                if(CameraError.None != err) {
                    Camera2Wrapper.get().onError(null,err);
                }
            }
            return isQuickSupport;
        }
        /**
         * Recomputes the support flag for every slot whose numeric id equals cameraId, using that
         * slot's cached characteristics.
         */
        private void setSupport(int cameraId,CameraCharacteristics characteristics) {
            int i = 0;
            for (int id : mCameraIds) {
                if (id == cameraId) {
                    int level = getCharacteristic(i,CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                    boolean support = isLevelAcceptable(level);
                    mCameraIdsFullSupportFlag[i] = support;
                }
                i++;
            }

        }
        /* Get more capabilities of all Camera2 cameras */
        private CameraError getMoreCapabilities() {
            // Both flag arrays are reallocated on each call, and an exception stops the remaining
            // slots and is reported as Error_Camera_Access_Exception. For example, a camera
            // without a stream configuration map fails at getOutputSizes.
            CameraError err = CameraError.None;
            try {
                // Like every per-camera array, indexed by the camera's slot in mCameraIds, which
                // need not equal its numeric id.
                mTorchSupportedFlag = new boolean[mCameraIds.length];
                mEdgeModeSupportedFlag = new boolean[mCameraIds.length];
                for (int slot = 0; slot < mCameraIds.length; slot++) {
                    StreamConfigurationMap map = mCameraCharacteristics[slot].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    examineCameraInformation(slot, map);
                    setSupport(mCameraIds[slot],mCameraCharacteristics[slot]);
                }
            } catch (Exception e){
                err = CameraError.Error_Camera_Access_Exception;
            }
            return err;
        }

        private boolean isLevelAcceptable(int cameraLevel) {
            // FULL is always accepted. On API 24 and above, LEVEL_3 is accepted too; LIMITED,
            // LEGACY and other levels are rejected.
            boolean support = (cameraLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            //24+
            if (!support) {
                int androidLevel = Build.VERSION.SDK_INT;
                if (androidLevel >= 24) {
                    if (cameraLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                        support = true;
                    }
                }
            }
            return support;
        }
        /**
         * For accepted slots, fills in torch, edge-mode, sensor-area and resolution data and may
         * choose the camera. Other slots only log. id here is the slot index.
         */
        private void examineCameraInformation(int id, StreamConfigurationMap map) {
            int levelLimit = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
            int level = getCharacteristic(id, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, levelLimit);
            if(isLevelAcceptable(level)) {
                Log.e(TAG, "Camera2 Id: " + id + ", Level: " + Integer.toString(level) + " is an unsupported camera");

                // Torch support comes from FLASH_INFO_AVAILABLE, and a camera that does not report
                // it counts as having no torch.
                mTorchSupportedFlag[id] = getCharacteristic(id, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);

                mEdgeModeSupportedFlag[id] = getCharacteristicFlagValueSupported(id, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,CameraCharacteristics.EDGE_MODE_OFF);

                mSensorArea[id] = getCharacteristic(id, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // Sizes are taken for CameraWrapperBase.mPreviewFormat, which startPreview sets to
                // YUV_420_888.
                mResolutionsSupported[id] = Arrays.asList(map.getOutputSizes(CameraWrapperBase.mPreviewFormat));

                int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
                // A missing LENS_FACING defaults to front-facing, so such a camera is never
                // chosen.
                lensFacing = getCharacteristic(id, CameraCharacteristics.LENS_FACING, lensFacing);
                //Always set to back-facing camera
                if (mChosenCam == No_Camera_Chosen &&
                        lensFacing == CameraCharacteristics.LENS_FACING_BACK &&
                        map.isOutputSupportedFor(mSurface)) {
                    // Mark this camera as chosen
                    mChosenCam = id;
                }
            } else{
                Log.i(TAG, "Camera2 Id: " + id + ", Level: " + Integer.toString(level) + " is acceptable camera");
            }
        }

        /**
         * Combines the sensor angle with the device rotation to get the rotation that shows the
         * image upright. Example: a back sensor at 90 with ROTATION_90 gives (90 + 90 + 360) % 360
         * = 180. A front sensor at 270 with ROTATION_90 gives (270 - 90 + 360) % 360 = 180.
         */
        public int sensorToDeviceRotation(int deviceOrientation) {
            // Always reads slot 0, so it describes the first listed camera rather than the chosen
            // one.
            int sensorOrientation = mCameraCharacteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Get device orientation in degrees
            deviceOrientation = ORIENTATIONS.get(deviceOrientation);

            // Reverse device orientation for front-facing cameras
            if (mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                deviceOrientation = -deviceOrientation;

            // Calculate desired image orientation relative to camera orientation to make
            // the image upright relative to the device orientation
            return (sensorOrientation + deviceOrientation + 360) % 360;
        }

        public int getAdjustedRotation() {
            WindowManager wm = (WindowManager) CameraInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            // With display rotation ROTATION_90, a back-facing slot 0 gives (360 - 90) % 360 = 270
            // and a front-facing one gives 90.
            return mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT ?
                    (ORIENTATIONS.get(rotation) + 360) % 360 : (360 - ORIENTATIONS.get(rotation)) % 360;
        }
        private int getSensorOrientation(int id) {
            return getCharacteristic(id, CameraCharacteristics.SENSOR_ORIENTATION, 0);
        }

        /**
         * Resets the cache so that quickCameraQuery rebuilds it and a new camera can be chosen. It
         * leaves mSensitivityThresholdPercent and the edge, area and resolution arrays as they
         * are.
         */
        private void flush() {
            mCameraIds = null;
            mChosenCam = No_Camera_Chosen;
            mTorchSupportedFlag = null;
            mCamMgr = null;
            mCameraIdsFullSupportFlag = null;
            mCameraCharacteristics = null;
            mSensorOrientation = 0;
            mSensorSensitivyRange = null;
            mSensitivityUpper = null;
        }

        /**
         * Returns the chosen camera's maximum ISO, or 0 when there is no range data or no camera
         * is chosen.
         */
        public Integer getSensitivityMax(){
            if(mSensorSensitivyRange != null){
                if(mChosenCam != No_Camera_Chosen) {
                    if(mSensorSensitivyRange.length > mChosenCam) {
                        return mSensorSensitivyRange[mChosenCam].getUpper();
                    }
                }
            }
            return 0;
        }

        /**
         * Raises the cutoff to the observed ISO only when that ISO exceeds the cutoff by more than
         * 200. With a cutoff of 240, an ISO of 500 raises it to 500 because 440 < 500, while an
         * ISO of 400 leaves it unchanged.
         */
        public void updateSensitivityUpper(int iso) {
            if(mSensitivityUpper !=null){
                if(mChosenCam != No_Camera_Chosen) {
                    if(mSensitivityUpper.length > mChosenCam) {
                        int adjustedUpper = 200+mSensitivityUpper[mChosenCam];
                        if(adjustedUpper < iso){
                            mSensitivityUpper[mChosenCam] = iso;
                        }
                    }
                }
            }
        }

        /**
         * Returns the chosen camera's current cutoff, or 0 when there is none.
         */
        public int getTrueUpperLimit(){
            if(mSensitivityUpper !=null) {
                if (mChosenCam != No_Camera_Chosen) {
                    if (mSensitivityUpper.length > mChosenCam && mSensitivityUpper[mChosenCam]!=null) {
                        return mSensitivityUpper[mChosenCam];
                    }
                }
            }
            return 0;
        }

        /**
         * A threshold of 0 or less disables filtering and lets every frame through. Otherwise an
         * empty cache drops frames, no chosen camera passes them, and a chosen camera passes only
         * an ISO below its cutoff. For example, with a cutoff of 240, ISO 200 passes and ISO 300
         * is dropped.
         */
        public boolean shouldProcess(int iso) {
            if(mSensitivityThresholdPercent > 0) {
                if (mSensitivityUpper != null) {
                    if (mChosenCam == No_Camera_Chosen) {
                        Log.i(TAG, "shouldProcess called while camera not chosen.");
                        return true;
                    }
                    if (iso < mSensitivityUpper[mChosenCam]) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
            return true;
        }
    }
}
