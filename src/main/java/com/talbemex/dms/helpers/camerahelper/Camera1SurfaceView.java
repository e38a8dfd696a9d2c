package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * CameraSurfaceView is a TextureView with the CameraAPIWrapper wired up so it can be used as a drop-in camera preview
 * surface. CameraSurfaceView handles aspect ratio scaling of the camera output onto the screen and screen rotations
 * for Android.
 */
@SuppressWarnings("WeakerAccess")
public class Camera1SurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final int Msg_Start_Camera = 1000;
    private static final int Msg_Stop_Camera = 1001;
    private static final int Msg_Set_Transform = 1002;
    private static final int THREAD_DELAY_TIME = 500;
    private static final float Extended_Sensor_Scale = (16f / 9);
    private static final float Default_Sensor_Scale = (4f / 3);
    private static final String TAG = "CameraSurfaceView";

    /**
     * Shared by every instance and bound to the main looper; startCamera hands it to the wrapper's
     * open call.
     */
    protected static final Handler mCameraHandler = new Handler(Looper.getMainLooper());
    protected boolean mInitialized;
    protected boolean mCameraRunning;
    protected boolean mForceUseOfCamera1Api = false;

    private ReaderWorkerThread mReaderThread = null;

    private FrameQueue mQueue = null;
    private CameraWrapper mWrapper = null;
    private boolean mWindowDetached = false;
    private int mVisibility = View.VISIBLE;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Holds the view only weakly, so a queued message never keeps a discarded view alive. Messages
     * for a collected view are dropped.
     */
    Camera1Handler mInternalHandler = new Camera1Handler(this);

    private Context mContext;
    private BroadcastReceiver mReceiver;  // Monitors lock/unlock screen for camera 1 pausing

    /**
     * Instantiates a CameraSurfaceView with a Context object (usually an activity class).
     */
    public Camera1SurfaceView(Context context) {
        super(context);
        mContext = context;
        // Camera1 setup runs here only when Camera2 is not in use, the permission is granted and
        // the wrapper exists. Otherwise initializeSurface has to complete it later.
        if (!CameraWrapperBase.useCamera2() && CameraWrapperBase.haveCameraPermission()) {
            if (haveCameraObject())
                setup();
        }
    }

    /**
     * Instantiates a CameraSurfaceView in-code with the default Context object (the activity that this is placed in) and
     * the attribute sets from the XML.
     *
     * @param context The context (usually the activity).
     * @param attrs   The XML attributes.
     */
    public Camera1SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mCameraRunning = false;
        mInitialized = false;
        // Unlike the one-argument constructor, this skips the permission check. setup still
        // requires Camera1 mode and an existing wrapper.
        setup();
    }

    /**
     * Sets up the broadcast receiver that will fire when the screen is locked and unlocked.
     */
    private void registerBroadcastReceiver(Context context) {
        if (!isInEditMode()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        Log.v(TAG, "Key lock received");
                        // Only a visible view is stopped or restarted, so a hidden view stays off
                        // across a lock and unlock.
                        if (mCameraRunning && mVisibility == View.VISIBLE)
                            queueStopCamera();
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        Log.v(TAG, "Key unlock received");
                        if (!mCameraRunning && mVisibility == View.VISIBLE)
                            queueStartCamera();
                    }
                }
            };
            // Registered on the given context, so unregisterBroadcastReceiver must receive the
            // same one. Both callers here obtain it from getActivity().
            context.registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        mWindowDetached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // onSurfaceTextureDestroyed reads this to stop the camera at once instead of through the
        // handler.
        mWindowDetached = true;
        super.onDetachedFromWindow();
    }

    /**
     * Removes the broadcast receiver from the main activity.
     */
    private void unregisterBroadcastReceiver(Context context) {
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Does the common setup making sure the views present are in place, instantiates the camera wrapper object,
     * and instantiates the FrameAdapter for transferring the image buffers around without allocating memory repeatedly.
     */
    private void setup() {
        if (!isInEditMode()) {
            if (!CameraWrapperBase.useCamera2() && haveCameraObject()) {
                mCameraRunning = false;
                mWrapper = CameraWrapper.get();
                mQueue = FrameQueue.getInstance();
                mInitialized = true;
            }
        }
    }

    /**
     * initializeSurface must be called by the parent Activity or Fragment onResume lifecycle method or the
     * camera will not be able to start.  We delay the surface initialization until after onResume
     * because the permissions were not enabled otherwise.
     */
    @CallSuper
    public void initializeSurface() {
        if (!mInitialized)
            setup();
    }

    /**
     * Some things on some vendors phones won't allow the camera object to be queried until after the app is
     * active.  This code supports that workflow.
     *
     * @return true if the camera wrapper object exists.
     */
    protected boolean haveCameraObject() {
        return CameraWrapperBase.get() != null;
    }

    /**
     * @return true if the surface has been initialized (this requires onResume to be called on the owning
     * activity or fragment!).
     */
    public boolean isSurfaceInitialized() {
        return mInitialized;
    }

    @Override
    public void onWindowVisibilityChanged(int visibile) {
        setViewVisibility(visibile);
        super.onWindowVisibilityChanged(visibile);
    }

    /**
     * Instantiates the camera object, connects the listener, creates the instance of the reader thread,
     * starts the reader thread, and starts the camera.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    synchronized public boolean startCamera() {
        // Returns false when setup has not run or a start step throws. Otherwise it returns true
        // even if the preview fails to start; mCameraRunning holds the real result.
        if (mWrapper == null)
            return false;

        ViewGroup parent = (ViewGroup) getParent();
        // Any earlier reader thread is stopped and the queue emptied before the camera reopens, so
        // no frame from a previous session is read.
        stopReaderThread();
        mQueue.reset();
        //noinspection MissingPermission
        mWrapper.setCameraListener(mNotify);
        // getActivity() unwraps the view's context to reach the owning Activity.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        //noinspection MissingPermission
        mWrapper.open(getActivity(), mSurfaceTexture, parent.getWidth(), parent.getHeight(), parent, rotation, mCameraHandler);
        try {
            // If any step here throws, the remaining steps are skipped and the camera is stopped.
            // Buffers are configured only after the preview has started.
            mCameraRunning = mWrapper.startPreview();
            mWrapper.configureCameraBuffers();
            mReaderThread = new ReaderWorkerThread();
            mReaderThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopCamera();
            return false;
        }

        return true;
    }

    /**
     * Stops the reader thread, resets the Queue, stops the camera, and removes the camera listener.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    synchronized public void stopCamera() {
        if (mWrapper != null) {
            try {
                // The reader thread goes first, so it is no longer reading the queue when the
                // queue is reset and the camera is closed.
                stopReaderThread();
                mQueue.reset();
                mWrapper.stopPreview();
                mWrapper.removeCameraListener(mNotify);
                mWrapper.close("");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when one of the stop steps threw.
            mCameraRunning = false;
        }
    }

    /**
     * @return true if the camera is running.
     */
    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    CameraNotify mNotify = new CameraNotify() {
        @Override
        public void onCameraAvailable() {
            scheduleSetupSurfaceTransform();
        }
    };

    private void stopReaderThread() {
        if (mReaderThread != null) {
            mReaderThread.stopReader();
            try {
                // give the thread a short time to exit before we continue on.
                Log.v(TAG, "Waiting for reader thread to exit");
                // This waits at most 500 ms. The reference is cleared in every case, so a reader
                // that has not exited yet may still be running when the next one starts.
                mReaderThread.join(THREAD_DELAY_TIME);
            } catch (InterruptedException e) {
                // Nothing to do here, the thread didn't exit in time but we are shutting down anyway.
                Log.v(TAG, "Join timed out waiting for Reader thread to exit.");
            } finally {
                Log.v(TAG, "Reader thread wait complete, continuing");
                mReaderThread = null;
            }
        }
    }

    /**
     * Unwraps the context object to figure out the Activity object that was used.
     */
    protected Activity getActivity() {
        // Walks the ContextWrapper chain until an Activity is found, and returns null if there is
        // none. Callers in this class use the result without a null check, so the view must belong
        // to an Activity.
        Context context = mContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void queueStartCamera() {
        // Both kinds are removed first, so only the latest start or stop request is ever pending.
        mInternalHandler.removeMessages(Msg_Stop_Camera);   // both messages need to go away
        mInternalHandler.removeMessages(Msg_Start_Camera);  // JIC only one is in queue

        Message m = mInternalHandler.obtainMessage(Msg_Start_Camera);
        m.sendToTarget();
    }

    private void queueStopCamera() {
        mInternalHandler.removeMessages(Msg_Start_Camera);   // both messages need to go away
        mInternalHandler.removeMessages(Msg_Stop_Camera);    // JIC only one is in queue
        mInternalHandler.removeMessages(Msg_Set_Transform);  // No sense to queue this up.

        Message m = mInternalHandler.obtainMessage(Msg_Stop_Camera);
        m.sendToTarget();
    }

    private void queueSetTransform() {
        mInternalHandler.removeMessages(Msg_Set_Transform);      // Keep only one in queue.

        Message m = mInternalHandler.obtainMessage(Msg_Set_Transform);
        m.sendToTarget();
    }

    synchronized private void setViewVisibility(int visibility) {
        mVisibility = visibility;
    }

    void newTransform(int vidWidth, int vidHeight) {
        Matrix matrix = new Matrix();

        // Rotate matrix accordingly
        Activity activity = getActivity();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // getRotation returns 0 to 3, so this is 0, 90, 180 or 270 and always matches one of the
        // cases below.
        int surfaceRotation = rotation * 90;

        int viewHeight = getHeight();
        int viewWidth = getWidth();

        // Correct for longest and shortest edges
        int longViewLength = Math.max(viewWidth, viewHeight);
        int shortViewLength = Math.min(viewWidth, viewHeight);
        int longVideoLength = Math.max(vidWidth, vidHeight);
        int shortVideoLength = Math.min(vidWidth, vidHeight);

        // Compare the scaling factors we are working with to see which one we need
        // so that the preview ends up filling our TextureView.
        float scaleWidth = (float) longViewLength / (float) longVideoLength;
        float scaleHeight = (float) shortViewLength / (float) shortVideoLength;

        // The format factor stays 1 unless Camera2 is available. In that case the video ratio is
        // divided by the nearer sensor ratio. 1920/1080 = 1.78 is above 1.7 and is divided by
        // 16/9, giving 1.0. 1600/1080 = 1.48 is divided by 4/3, giving about 1.11.
        float actualFormat = 1;
        if (CameraWrapperBase.isCamera2Available()) {
            actualFormat = ((float) vidWidth / vidHeight);
            float targetFormat = actualFormat > 1.7f ? Extended_Sensor_Scale : Default_Sensor_Scale;
            actualFormat = actualFormat / targetFormat;
        }

        float scale = scaleWidth * actualFormat;
        // With view 1080x1920 and video 1440x1080, scaleWidth is 1920/1440 = 1.333 and scaleHeight
        // is 1080/1080 = 1. A 4:3 video gives a format factor of 1, so finalRatioScale is 1.333.
        // The long edge then gets no extension and the short edge gets (1440 - 1080) / 2 = 180
        // pixels on each side.
        float finalRatioScale = Math.max(scale, scaleHeight);

        // This takes each edge, multiplies times the current scale to render the scaled
        // final size, and then subtracts the original side to see how much each side gets
        // extended on each end.
        float adjustScaleLong = ((int) (finalRatioScale / scale * longViewLength) - longViewLength) / 2;
        // Both adjustments subtract int from int, so the halving is integer division and an odd
        // overflow loses half a pixel: 361 extra pixels give 180 per side.
        float adjustScaleShort = ((int) (finalRatioScale / scaleHeight * shortViewLength) - shortViewLength) / 2;

        //This is where polyToPoly makes life easy.  X and Y coordinates were done as a quad.
        float[] finalMatrix = null;
        // Each case lists where the view corners (0,0), (w,0), (0,h) and (w,h) land, in that
        // order, pushed outward by the adjustments. Each display rotation permutes these targets
        // so the preview turns with it. The long adjustment always goes to whichever view edge is
        // longest.
        switch (surfaceRotation) {
            case 0:
                finalMatrix = new float[]{
                        -adjustScaleShort,                    -adjustScaleLong,
                        shortViewLength + adjustScaleShort,   -adjustScaleLong,
                        -adjustScaleShort,                    longViewLength + adjustScaleLong,
                        shortViewLength + adjustScaleShort,   longViewLength + adjustScaleLong
                };
                break;
            case 90:
                finalMatrix = new float[]{
                        -adjustScaleLong,                     shortViewLength + adjustScaleShort,
                        -adjustScaleLong,                     -adjustScaleShort,
                        longViewLength + adjustScaleLong,     shortViewLength + adjustScaleShort,
                        longViewLength + adjustScaleLong,     -adjustScaleShort
                };
                break;
            case 180:
                finalMatrix = new float[]{
                        shortViewLength + adjustScaleShort,   longViewLength + adjustScaleLong,
                        -adjustScaleShort,                    longViewLength + adjustScaleLong,
                        shortViewLength + adjustScaleShort,   -adjustScaleLong,
                        -adjustScaleShort,                    -adjustScaleLong
                };
                break;
            case 270:
                finalMatrix = new float[]{
                        longViewLength + adjustScaleLong,     -adjustScaleShort,
                        longViewLength + adjustScaleLong,     shortViewLength + adjustScaleShort,
                        -adjustScaleLong,                     -adjustScaleShort,
                        -adjustScaleLong,                     shortViewLength + adjustScaleShort
                };
                break;
        }

        // With four point pairs, one matrix both rotates and scales the preview.
        matrix.setPolyToPoly(new float[]{0, 0,
                                         viewWidth, 0,
                                         0, viewHeight,
                                         viewWidth, viewHeight},
                            0,
                            finalMatrix,
                            0,
                            4);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Registers on every available surface, in Camera2 mode as well; the matching unregister
        // is in onSurfaceTextureDestroyed.
        registerBroadcastReceiver(getActivity());
        // Only the Camera1 path keeps the texture. The start is queued, so it runs later on the
        // main looper rather than inside this callback.
        if (mVisibility != GONE && !CameraWrapperBase.useCamera2()) {
            mSurfaceTexture = surface;
            queueStartCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Do nothing, the Matrix transform is set up when the camera becomes available.
    }

    private void scheduleSetupSurfaceTransform() {
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This assumes the wrapper exists. Until the wrapper reports a preview size, this
                // requeues itself through the handler, which calls back here, so it keeps retrying
                // until a size is available.
                Point previewSize = CameraWrapperBase.get().getPreviewSizeAsPoint();
                if (previewSize != null)
                    newTransform(previewSize.x, previewSize.y);
                else
                    queueSetTransform();
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        unregisterBroadcastReceiver(getActivity());
        if (!CameraWrapperBase.useCamera2()) { // allow camera2 class to manage it's own camera stop
            // Once detached, the view may be collected before a queued message runs, and the
            // handler then drops that message. So the camera is stopped directly here.
            if (mWindowDetached)
                stopCamera();
            else
                queueStopCamera();  // Handle this outside of the lifecycle
        }

        // True lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Here we can process the texture...  if we need to.
    }

    /**
     * Takes the frames PreviewCallback queues, hands each to the camera object's onPreviewFrame and queues its buffer
     * for return to the camera, until stopReader is called.
     */
    private class ReaderWorkerThread extends Thread {
        private volatile boolean mStop = false;

        ReaderWorkerThread() {
            super("ReaderWorkerThread");
        }

        void stopReader() {
            mStop = true;
            mQueue.stopReader();
        }

        @Override
        public void run() {
            while (!mStop) {
                byte[] frame = mQueue.popFrame();
                if (frame == null || mStop)
                    continue;
                Point size = mQueue.getParameters();
                CameraWrapperBase wrapper = CameraWrapperBase.get();
                if (wrapper != null && wrapper.getCameraObject() != null)
                    wrapper.getCameraObject().onPreviewFrame(frame, size.x, size.y);
                mQueue.queueFrameForReturn(frame);
            }
        }
    }

    /**
     * Handler that turns queued Messages into camera method calls on the main looper.
     */
    protected static class Camera1Handler extends Handler {
        private final WeakReference<Camera1SurfaceView> mState;

        Camera1Handler(Camera1SurfaceView instance) {
            super(Looper.getMainLooper());
            mState = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage != null) {
                Camera1SurfaceView instance = mState.get();
                if (instance != null) {
                    switch (inputMessage.what) {
                        case Camera1SurfaceView.Msg_Start_Camera:
                            instance.startCamera();
                            break;

                        case Camera1SurfaceView.Msg_Stop_Camera:
                            instance.stopCamera();
                            break;

                        case Camera1SurfaceView.Msg_Set_Transform:
                            instance.scheduleSetupSurfaceTransform();
                            break;

                        default:
                            super.dispatchMessage(inputMessage);
                            break;
                    }
                }
            }
        }
    };
}
