/*
 * Runs every legacy android.hardware.Camera operation on one dedicated HandlerThread, so the
 * camera is opened, configured and released on a single thread. Public methods pack their
 * arguments into small payload objects and post a message. The worker's handler turns each message
 * into an operation code, and stateOperation runs it only if the closed, open or started state
 * allows it; operations the state does not allow are dropped. Messages posted before the worker's
 * looper is ready are queued, then replayed in order once the handler exists, with a one-permit
 * semaphore guarding that handoff. close blocks its caller until the worker releases a semaphore.
 * Camera parameters are cached in mCameraParams so other threads can read them without touching
 * the camera, and torch requests are recorded as pending until they can be committed.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.ViewGroup;

import com.talbemex.dms.helpers.camerahelper.blacklist.TorchBlacklist;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * Camera wrapper
 */
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback
{
    private static final String TAG = "CameraWrapper";

    private static final boolean TEST_NO_CAMERA = false;
    private static final Pattern mRegexPattern = Pattern.compile(";[[\\w][-]]+-values=");
    private static final String NONE = "(none)";

    /**
     * Codes sent to the UI handler passed to open: a committed torch change, and failures to
     * acquire the camera, bind the preview texture or start the preview.
     */
    private static final int UI_MSG_TORCH_SUCCESS = 100;
    private static final int UI_MSG_NO_CAMERA_EXCEPTION = 101;
    private static final int UI_MSG_CAMERA_IO_EXCEPTION = 102;
    private static final int UI_MSG_CAMERA_RUNTIME_EXCEPTION = 103;

    /**
     * Worker states: a successful open moves closed to open, start and stop preview move between
     * open and started, and close returns open to closed.
     */
    private static final int State_Closed = 0;
    private static final int State_Open = 1;
    private static final int State_Started = 2;

    /**
     * Operation codes that handleMessage maps each MSG_ id onto, so stateOperation can decide
     * whether the current state allows the operation.
     */
    private static final int Op_OpenCamera = 0;
    private static final int Op_StartPreview = 1;
    private static final int Op_SetRotation = 2;
    private static final int Op_Configure = 3;
    private static final int Op_StartAF = 4;
    private static final int Op_CenterAF = 5;
    private static final int Op_SetTorch = 6;
    private static final int Op_StopPreview = 7;
    private static final int Op_CloseCamera = 8;

    //Message IDs
    private static final int MSG_START_PREVIEW = 1;
    private static final int MSG_STOP_PREVIEW = 2;
    private static final int MSG_SET_ROTATION = 3;
    private static final int MSG_OPEN_CAMERA = 4;
    private static final int MSG_CLOSE_CAMERA = 7;
    private static final int MSG_CONFIGURE_BUFS = 8;
    private static final int MSG_START_NORMAL_AF = 9;
    private static final int MSG_START_CENTER_FOCUS = 10;
    private static final int MSG_SET_TORCH = 11;

    /**
     * Number of preview callback buffers internalConfigureCameraBuffers tries to allocate; fewer
     * are added if an allocation fails.
     */
    private static final int CAM_BUFFERS = 3;

    //Managed by CameraWorkerThread, Only main thread can read these value directly
    private Camera.Parameters mCameraParams;

    /**
     * Receives preview frames; it is given the preview format and size each time buffers are
     * configured.
     */
    private final PreviewCallback mPreviewCallback;
    /**
     * mTorchPending is set by internalSetTorch and cleared once commitCameraParameter applies the
     * flash mode or preview stops; mSetTorchMode holds the requested on/off value until then.
     */
    private boolean mTorchPending = false;
    private boolean mSetTorchMode = false;
    /**
     * Marks that the running autofocus was started by a center focus, so onAutoFocus must restore
     * mLastFocusMode and focus again.
     */
    private boolean mCenterFocusTriggered = false;
    /**
     * Capability flags filled in by internalOpenCamera once the camera is acquired; a failed
     * acquire sets torch support to false.
     */
    private boolean mCapAutoFocusSupported = false;
    private boolean mCapTorchSupported;
    /**
     * Focus mode in use before a center focus switched to auto; onAutoFocus puts it back.
     */
    private String mLastFocusMode;
    /**
     * Preview size read after open; with mPixelFormat it sets the size of each callback buffer.
     */
    private Camera.Size mPreviewSize;
    private Context mContext;

    //Managed by worker thread
    private Camera mCamera = null;
    /**
     * True between a successful startPreview and the next stopPreview; it stops a second start and
     * limits buffer setup to a running preview.
     */
    private boolean mPreviewing = false;
    /**
     * Static and -1 when unknown; close and a failed texture bind reset it to -1 so the next
     * rotation call always sets the display orientation.
     */
    private static int mCurrentCameraOrientation = -1;
    private static ViewGroup mSurfaceViewGroup = null;
    /**
     * Pixel format info for the preview format; its bitsPerPixel sizes the callback buffers.
     */
    private PixelFormat mPixelFormat = null;

    /**
     * Becomes true after a successful open; until then isTorchSupported works its answer out from
     * cached parameters instead of mCapTorchSupported.
     */
    private boolean mCameraCapabilitiesAvailable = false;
    /**
     * Started in the constructor and owns the camera for the lifetime of this wrapper.
     */
    private final CameraWorkerThread mCameraThread;

    /**
     * Arguments of setRotationToMatchScreen, carried as a message payload to the worker.
     */
    private class RotationData
    {
        public Activity activity;
        public int width;
        public int height;
        public int rotation;
    }
    /**
     * Arguments of open, carried to the worker; handler is the UI handler that receives the
     * UI_MSG_ codes.
     */
    private class OpenCameraData
    {
        public Activity activity;
        public SurfaceTexture surfaceTexture;
        public int width;
        public int height;
        public ViewGroup surface;
        public int rotation;
        public Handler handler;
    }
    private class SettingDiff
    {
        String mOldValue;
        String mNewValue;
        SettingDiff(String oldVal, String newVal)
        {
            mOldValue = oldVal;
            mNewValue = newVal;
        }
    }

    /**
     * Message id and payload held in the pending queue while the worker's handler does not exist
     * yet.
     */
    private class CameraMessage
    {
        final int mMsgId;
        final Object mData;
        CameraMessage(int msgId, Object data)
        {
            mMsgId = msgId;
            mData = data;
        }
    }

    /**
     * Looper thread that runs all camera operations in posting order; mState is only read and
     * changed on this thread, inside stateOperation.
     */
    private class CameraWorkerThread extends HandlerThread
    {
        private Handler mHandler;
        private int mState;
        /**
         * One permit, used as a lock so creating the handler and flushing the queue cannot
         * interleave with postMessageToHandler; a message is either queued before the flush or
         * sent straight to the handler, never left behind in the queue.
         */
        private final Semaphore mHandlerSemaphore;
        private final ConcurrentLinkedQueue<CameraMessage> mPendingQueue;
        private final CameraWrapper mWrapper;

        CameraWorkerThread(CameraWrapper wrapper)
        {
            super("CameraWorkerThread");
            mWrapper = wrapper;
            mState = State_Closed;
            mHandlerSemaphore = new Semaphore(1);
            mPendingQueue = new ConcurrentLinkedQueue<>();
        }

        /**
         * Runs on the worker thread before its loop starts: it builds the handler, then replays
         * queued messages in FIFO order, so calls made before the thread was ready keep their
         * order.
         */
        @SuppressLint("HandlerLeak")
        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();
            try
            {
                mHandlerSemaphore.acquire();
                mHandler = new Handler(getLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // Each message id maps to one operation code; the payload is passed on
                        // unchanged and the state machine casts it.
                        switch (msg.what)
                        {
                            case MSG_OPEN_CAMERA:
                            {
                                OpenCameraData data = (OpenCameraData)msg.obj;
                                stateOperation(Op_OpenCamera, data);
                            }
                            break;
                            case MSG_CLOSE_CAMERA:
                            {
                                stateOperation(Op_CloseCamera, msg.obj);
                            }
                            break;
                            case MSG_START_PREVIEW:
                            {
                                stateOperation(Op_StartPreview, null);
                            }
                            break;
                            case MSG_SET_ROTATION:
                            {
                                RotationData data = (RotationData)msg.obj;
                                stateOperation(Op_SetRotation, data);
                            }
                            break;
                            case MSG_CONFIGURE_BUFS:
                            {
                                stateOperation(Op_Configure, null);
                            }
                            break;
                            case MSG_START_NORMAL_AF:
                            {
                                stateOperation(Op_StartAF, null);
                            }
                            break;
                            case MSG_START_CENTER_FOCUS:
                            {
                                stateOperation(Op_CenterAF, null);
                            }
                            break;
                            case MSG_STOP_PREVIEW:
                            {
                                stateOperation(Op_StopPreview, null);
                            }
                            break;
                            case MSG_SET_TORCH:
                            {
                                stateOperation(Op_SetTorch, msg.obj);
                            }
                            break;
                            default:
                                super.dispatchMessage(msg);
                        }
                    }
                };
                // Flushes messages that arrived before mHandler existed; the permit is still held,
                // so no new message can be sent ahead of them.
                CameraMessage msg;
                while((msg = mPendingQueue.poll()) != null)
                {
                    mHandler.obtainMessage(msg.mMsgId, msg.mData).sendToTarget();
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                mHandlerSemaphore.release();
            }
        }

        /**
         * Applies op only if the current state allows it and drops it otherwise. Closed accepts
         * open and torch. Open accepts rotation, torch, start preview and close. Started accepts
         * buffer configuration, stop preview, rotation, both autofocus kinds and torch. For
         * example, a startPreview that arrives while closed is ignored, so open must be posted
         * first.
         */
        private void stateOperation(int op, @Nullable Object data)
        {
            boolean opComplete = false;
            switch (mState)
            {
                case State_Closed:
                {
                    switch (op)
                    {
                        case Op_OpenCamera:
                        {
                            // A null payload leaves opComplete false, so the state does not
                            // change.
                            if(data == null)
                            {
                                break;
                            }
                            OpenCameraData oop = (OpenCameraData)data;
                            opComplete = mWrapper.internalOpenCamera(oop.activity, oop.surfaceTexture, oop.width, oop.height, oop.surface,
                                    oop.rotation, oop.handler);
                            // Only a successful open, or finding the camera already open, moves to
                            // Open; on failure the state stays Closed so a later open can try
                            // again.
                            if(opComplete)
                            {
                                mState = State_Open;
                            }
                        }
                        break;
                        case Op_SetTorch:
                        {
                            if(data == null)
                            {
                                break;
                            }
                            // With no camera the commit does nothing and the request stays pending
                            // until internalStartPreview commits it.
                            mWrapper.internalSetTorch((Boolean)data);
                        }
                        break;
                    }
                }
                break;
                case State_Open:
                {
                    switch(op)
                    {
                        case Op_SetRotation:
                        {
                            if(data == null)
                            {
                                break;
                            }
                            RotationData oop = (RotationData)data;
                            mWrapper.internalSetRotationToMatchScreen(oop.activity, oop.width, oop.height, oop.rotation);

                        }
                        break;
                        case Op_SetTorch:
                        {
                            if(data == null)
                            {
                                break;
                            }
                            mWrapper.internalSetTorch((Boolean)data);
                        }
                        break;
                        case Op_StartPreview:
                        {
                            mWrapper.internalStartPreview();
                            // The state becomes Started even when internalStartPreview skipped or
                            // failed to start the camera.
                            mState = State_Started;
                        }
                        break;
                        case Op_CloseCamera:
                        {
                            if(data == null)
                            {
                                break;
                            }
                            // Close is handled only in the Open state; internalClose releases the
                            // caller's semaphore when it actually releases the camera.
                            mWrapper.internalClose((Semaphore)data);
                            opComplete = true;
                            mState = State_Closed;
                        }
                        break;
                    }

                }
                break;
                case State_Started:
                {
                    switch (op) {
                        case Op_Configure:
                        {
                            // Allowed only while started, because internalConfigureCameraBuffers
                            // needs mPreviewing.
                            mWrapper.internalConfigureCameraBuffers();
                        }
                        break;
                        case Op_StopPreview:
                        {
                            // Returns to Open so that close, which only the Open state accepts,
                            // can run next.
                            mWrapper.internalStopPreview();
                            mState = State_Open;
                        }
                        break;
                        case Op_SetRotation:
                        {
                            if(data == null)
                            {
                                break;
                            }
                            RotationData oop = (RotationData)data;
                            mWrapper.internalSetRotationToMatchScreen(oop.activity, oop.width, oop.height, oop.rotation);
                        }
                        break;
                        case Op_StartAF:
                        {
                            mWrapper.internalTriggerAutoFocus();
                        }
                        break;
                        case Op_CenterAF:
                        {
                            mWrapper.internalTriggerCenterFocus();
                        }
                        break;
                        case Op_SetTorch:
                        {
                            if(data == null)
                            {
                                break;
                            }
                            mWrapper.internalSetTorch((Boolean)data);
                        }
                        break;
                        //Some ops that you cannot do while the preview is running
                    }
                }
                break;
            }
            // A close that was not carried out, because of the wrong state or a null payload,
            // still releases the caller's semaphore so close(String) does not wait forever. For
            // example, a close that arrives while Started matches no case, the permit is released,
            // and the camera stays open.
            if((!opComplete) && (op == Op_CloseCamera))
            {
                Semaphore sema = (Semaphore)data;
                if(sema != null)
                {
                    sema.release();
                }
            }
        }

        /**
         * Callable from any thread. While holding the permit it sends to the handler if one exists
         * and otherwise queues the message for onLooperPrepared to replay.
         */
        private void postMessageToHandler(int msgId, Object data)
        {
            try
            {
                mHandlerSemaphore.acquire();
                if(mHandler != null)
                {
                    mHandler.obtainMessage(msgId, data).sendToTarget();
                }
                else
                {
                    mPendingQueue.add(new CameraMessage(msgId, data));
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                mHandlerSemaphore.release();
            }
        }

        void startPreview()
        {
            postMessageToHandler(MSG_START_PREVIEW, null);
        }

        void stopPreview()
        {
            postMessageToHandler(MSG_STOP_PREVIEW, null);
        }

        void configureCameraBuffers()
        {
            postMessageToHandler(MSG_CONFIGURE_BUFS, null);
        }

        /**
         * Removes start-preview and open messages that have not run yet, so they do not run after
         * the close. If the handler does not exist yet, the NullPointerException is caught and
         * messages already queued stay queued.
         */
        void close(Semaphore sema)
        {
            try
            {
                //These operations won't make sense to happen if the camera is closed
                mHandler.removeMessages(MSG_START_PREVIEW);
                mHandler.removeMessages(MSG_OPEN_CAMERA);
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
            }
            postMessageToHandler(MSG_CLOSE_CAMERA, sema);
        }

        void open(OpenCameraData data)
        {
            postMessageToHandler(MSG_OPEN_CAMERA, data);
        }

        void setRotationToMatchScreen(RotationData data)
        {
            postMessageToHandler(MSG_SET_ROTATION, data);
        }

        void triggerAutoFocus()
        {
            postMessageToHandler(MSG_START_NORMAL_AF, null);
        }

        void triggerCenterFocus()
        {
            postMessageToHandler(MSG_START_CENTER_FOCUS, null);
        }

        void setTorch(boolean state)
        {
            postMessageToHandler(MSG_SET_TORCH, state);
        }
    }

    /**
     * Returns the instance that create stored in mThis.
     */
    public static CameraWrapper get()
    {
        return (CameraWrapper)mThis;
    }

    /**
     * Builds the shared instance on the first call; later calls return the same object.
     */
    public static CameraWrapper create(final Context context)
    {
        if (mThis == null)
        {
            mThis = new CameraWrapper();
        }
        return (CameraWrapper)mThis;
    }

    @Override
    public int getOrientation()
    {
        return mCurrentCameraOrientation;
    }

    @Override
    public int getSensorToDeviceRotation(int deviceRotation)
    {
        return 0;
    }

    /**
     * Reads live parameters from the camera on the calling thread instead of the cache.
     */
    @Override
    public int getPreviewFormat()
    {
        Camera.Parameters p = mCamera.getParameters();
        return p.getPreviewFormat();
    }

    /**
     * Until open has gathered the capabilities, support is worked out from cached parameters when
     * there are any; otherwise the stored flag is returned.
     */
    @Override
    public boolean isTorchSupported()
    {
        boolean retVal = mCapTorchSupported;
        if(!mCameraCapabilitiesAvailable)
        {
            Camera.Parameters params = mCameraParams;
            if(params != null)
            {
                retVal = isTorchSupported(params);
            }
        }
        return retVal;
    }

    /**
     * Starts the worker at once; focus state begins as Focused, and messages posted before the
     * looper is ready wait in the pending queue.
     */
    private CameraWrapper()
    {
        mFocusState = FocusState.Focused;
        mPreviewCallback = new PreviewCallback();
        mCameraThread = new CameraWorkerThread(this);
        mCameraThread.start();
    }

    @Override
    protected boolean isCamera2WrapperObject()
    {
        return false;
    }

    /**
     * Only posts the request and returns true before the worker runs, so the result does not show
     * whether preview started.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public boolean startPreview()
    {
        mCameraThread.startPreview();
        return true;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void stopPreview()
    {
        mCameraThread.stopPreview();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void configureCameraBuffers()
    {
        mCameraThread.configureCameraBuffers();
    }

    /**
     * Blocks the calling thread until the worker releases the semaphore, which happens after the
     * camera is released or when the close is not carried out.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void close(String from)
    {
        // Created with zero permits, so acquire waits for the worker's release.
        Semaphore sema = new Semaphore(0);
        mCameraThread.close(sema);
        try
        {
            sema.acquire();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        Log.i(TAG, "Wait for close complete");
    }

    /**
     * Asynchronous: failures reach the caller as UI_MSG_ codes on uiHandler, and success is
     * signalled through onCameraAvailable on the registered listeners.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void open(Activity a, SurfaceTexture texture, int width, int height, ViewGroup sgv, int rotation, Handler uiHandler)
    {
        OpenCameraData data = new OpenCameraData();
        data.activity = a;
        data.surfaceTexture = texture;
        data.width = width;
        data.height = height;
        data.surface = sgv;
        data.rotation = rotation;
        data.handler = uiHandler;
        mCameraThread.open(data);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void setRotationToMatchScreen(Activity a, int width, int height, int rotation)
    {
        RotationData data = new RotationData();
        data.activity = a;
        data.width = width;
        data.height = height;
        data.rotation = rotation;
        mCameraThread.setRotationToMatchScreen(data);
    }

    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerAutoFocus()
    {
        mCameraThread.triggerAutoFocus();
    }

    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerCenterFocus()
    {
        mCameraThread.triggerCenterFocus();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void setTorch(boolean on)
    {
        mCameraThread.setTorch(on);
    }

    /**
     * Reads the cached parameters, so it shows the last committed flash mode and not a pending
     * request; the torch mode is compared case-insensitively.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public boolean isTorchOn()
    {
        boolean retVal = false;
        try
        {
            Camera.Parameters params = mCameraParams;
            if (params != null)
            {
                String flash = params.getFlashMode();
                if ((flash != null) && !flash.isEmpty() && (flash.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH) == 0))
                {
                    retVal = true;
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "CameraWrapper.IsTorchOn", e);
        }
        return retVal;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public Camera.Parameters getCachedParameters()
    {
        return mCameraParams;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public Camera.Size getPreviewSize()
    {
        // Needs cached parameters, which exist only after open and before close.
        return mCameraParams.getPreviewSize();
    }

    @Nullable
    @Override
    public Point getPreviewSizeAsPoint()
    {
        Camera.Parameters params = mCameraParams;
        // Returns null when no parameters are cached, that is, before open or after close.
        return ((params == null)? null : (new Point(params.getPreviewSize().width, params.getPreviewSize().height)));
    }

    /**
     * Reads the sensor orientation of camera 0 and folds it into 0 to 359, for example 90 gives
     * (90 + 360) % 360 = 90; it then lays out the preview for the given size.
     */
    @WorkerThread
    private void internalSetRotationToMatchScreen(Activity activity, int width, int height, int rotation)
    {
        if (mCamera != null)
        {
            Log.v(TAG, "CT: internalSetRotationToMatchScreen");
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int orientation = (info.orientation + 360) % 360;
            // Only touch the display orientation when it is unknown or has changed
            if (mCurrentCameraOrientation == -1 || orientation != mCurrentCameraOrientation)
            {
                mCamera.setDisplayOrientation(orientation);
                mCurrentCameraOrientation = orientation;
            }
            calculateCameraPreviewLayout(activity, width, height);
        }
    }

    /**
     * True only when torch is among the supported flash modes and TorchBlacklist accepts the
     * device model; an error while reading the modes counts as unsupported.
     */
    private boolean isTorchSupported(Camera.Parameters p)
    {
        Log.v(TAG, "CT: internalIsTorchSupported");

        boolean retVal = false;
        try
        {
            final List<String> retrievedModes = p.getSupportedFlashModes();
            if ((retrievedModes == null) || !retrievedModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
            {
                return retVal;
            }
        }
        catch(Exception e)
        {
            return retVal;
        }
        retVal = TorchBlacklist.isSupported(Build.MODEL);
        return retVal;
    }

    /**
     * Does nothing unless a torch change is pending and the camera is open. It reads fresh
     * parameters, sets the flash mode, applies them, notifies the UI, clears the pending flag and
     * caches the parameters. If a RuntimeException is thrown the flag stays set, so the next
     * commit, for example at the next preview start, tries again.
     */
    @WorkerThread
    private void commitCameraParameter()
    {
        Log.v(TAG, "CT: commitCameraParameters");

        if (mTorchPending && (mCamera != null))
        {
            try
            {
                Camera.Parameters settings = internalGetParameters();
                if (settings != null)
                {
                    if (mSetTorchMode)
                    {
                        Log.v(TAG, "Setting flash mode to FLASH_MODE_TORCH");
                        settings.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    else
                    {
                        Log.v(TAG, "Setting flash mode to FLASH_MODE_OFF");
                        settings.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }

                    //Callback for when we assign camera parameters, about to get rid of the current auto-focus operation
                    if(mCamera != null)
                    {
                        mCamera.cancelAutoFocus();
                        mCamera.setParameters(settings);
                        if(mUIHandler != null)
                        {
                            mUIHandler.sendEmptyMessage(UI_MSG_TORCH_SUCCESS);
                        }
                        // Cleared only after setParameters succeeded, so a failed apply stays
                        // pending.
                        mTorchPending = false;
                        //Cache the parameters
                        mCameraParams = settings;
                    }
                }
            }
            catch (RuntimeException e)
            {
                Log.e(TAG, "Failed to set camera parameters");
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the device reports any camera at all.
     */
    private static boolean thereIsCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Returns true when the camera ends up open; if it is already open it returns true without
     * reopening. It keeps the surface and UI handler first, acquires camera 0, applies settings,
     * binds the preview texture, caches parameters and capabilities, and notifies listeners.
     */
    @WorkerThread
    private boolean internalOpenCamera(Activity activity, SurfaceTexture texture, int width, int height, ViewGroup surface, int rotation,
                                       Handler handler)
    {
        boolean retVal = false;
        mSurfaceViewGroup = surface;
        if (mCamera != null)
        {
            Log.e(TAG, "Attempting to open camera that is already open.");
            retVal = true;
        }
        else
        {
            mUIHandler = handler;

            try
            {
                if (thereIsCamera(CameraInitProvider.getAppContext()))
                {
                    //Retry a failed open attempt a few times before giving up
                    for (int x = 0; x < 3; x++)
                    {
                        // Up to three attempts, each failed one followed by a one-second sleep,
                        // including after the last; exceptions are ignored and only a non-null
                        // camera counts as success.
                        try
                        {
                            mCamera = Camera.open(0);
                        }
                        catch (Exception e)
                        {
                        }
                        if (mCamera != null)
                        {
                            break;
                        }
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                    // Both "no camera on the device" and "every attempt failed" go to the catch
                    // below, which posts UI_MSG_NO_CAMERA_EXCEPTION and returns false.
                    if (mCamera == null)
                    {
                        throw new RuntimeException();
                    }
                }
                else
                {
                    throw new RuntimeException();
                }
            }
            catch(RuntimeException e)
            {
                Log.e(TAG, "Couldn't acquire camera");
                mCapTorchSupported = false;
                handler.obtainMessage(UI_MSG_NO_CAMERA_EXCEPTION).sendToTarget();
                return retVal;
            }

            // The helper adjusts the parameters first; continuous-picture focus is then chosen
            // when the camera lists it. The support check reads fresh parameters from the camera,
            // not this edited copy.
            Camera.Parameters parameters = mCamera.getParameters();
            parameters = mCameraHelperObject.configureCamera(0, parameters);
            if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // Pixel format info is taken from the configured preview format; buffer configuration
            // later uses its bitsPerPixel.
            mPixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), mPixelFormat);
            mCamera.setParameters(parameters);

            // Turn off denoise; failures here are ignored
            try
            {
                // Applied in a second setParameters call so that a device rejecting this key still
                // keeps the settings applied above.
                parameters.set("denoise", "denoise-off");
                mCamera.setParameters(parameters);
            }
            catch(Throwable t)
            {
                Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", t);
            }

            //Match the camera display orientation to the screen
            internalSetRotationToMatchScreen(activity, width, height, rotation);

            // If the texture cannot be bound, the camera is released and its state reset so the
            // worker stays Closed and can retry. The UI is told only when isCurrentTexture still
            // matches; otherwise the failure is just logged.
            try
            {
                mCamera.stopPreview();
                mCamera.setPreviewTexture(texture);
            }
            catch(IOException e)
            {
                if (isCurrentTexture(texture))
                {
                    handler.obtainMessage(UI_MSG_CAMERA_IO_EXCEPTION).sendToTarget();
                    if(mCameraHelperObject != null)
                    {
                        mCameraHelperObject.onError(CameraHelper.CameraError.Error_IO_Exception);
                    }
                    e.printStackTrace();
                }
                else
                {
                    Log.v(TAG, "********* texture doesn't match");
                }
                mCamera.release();
                mCamera = null;
                mCurrentCameraOrientation = -1;
                mCameraParams = null;
                return retVal;
            }

            // Reads parameters again after every setParameters so the cache, format and size
            // reflect what the camera accepted; internalGetParameters also refreshes
            // mCameraParams.
            Camera.Parameters p = internalGetParameters();
            mPreviewFormat = p.getPreviewFormat();
            mPreviewSize = p.getPreviewSize();

            mCapAutoFocusSupported = isAutoFocusSupported();
            mCapTorchSupported = isTorchSupported(p);

            mCameraCapabilitiesAvailable = true;
            mCameraParams = p;
            // Listeners are called in order; an exception from one skips only that listener.
            for(CameraNotify listener : mCameraListeners)
            {
                try
                {
                    listener.onCameraAvailable();
                }
                catch(Exception e)
                {
                    continue;
                }
            }
            retVal = true;
        }
        return retVal;
    }

    /**
     * Fits the camera preview size to the given target size using live parameters. When the target
     * and preview orientations differ, the preview dimensions are swapped; if the preview is then
     * narrower, it is widened to the target and its height scaled. For example, target 1440x2560
     * with preview 1920x1080 swaps to 1080x1920, then the height becomes 1920 / 1080 * 1440 =
     * 2560, giving (1440, 2560).
     */
    @WorkerThread
    private static Point calculateAR(int width, int height)
    {
        CameraWrapper cw = CameraWrapper.get();
        Camera.Parameters p = cw.internalGetParameters(); // we should use the camera parameters, not our cached ones
        Camera.Size size = p.getPreviewSize();

        int previewWidth = size.width;
        int previewHeight = size.height;

        boolean portrait = (width > height);
        boolean cameraPortrait = (previewWidth > previewHeight);
        boolean reverse = (portrait != cameraPortrait);  // if orientations differ the preview dimensions are swapped

        if (reverse)
        {
            previewWidth = size.height;
            previewHeight = size.width;
        }
        if (previewWidth < width)
        {
            if (reverse)
            {
                previewHeight = (int)((float)previewHeight / (float)previewWidth * (float)width);
            }
            else
            {
                previewHeight = (int)((float)previewWidth / (float)previewHeight * (float)width);
            }
            previewWidth = width;
        }
        return new Point(previewWidth, previewHeight);
    }

    @WorkerThread
    private void calculateCameraPreviewLayout(Activity activity, int previewWidth, int previewHeight)
    {
    }

    /**
     * Cancels autofocus with errors ignored, releases the camera, clears the orientation and
     * cached parameters, then releases the caller's semaphore; with no camera held it only logs.
     */
    @WorkerThread
    private void internalClose(@NonNull Semaphore sema)
    {
        if (mCamera != null)
        {
            try
            {
                mCamera.cancelAutoFocus();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
            mSurfaceViewGroup = null;
            mCurrentCameraOrientation = -1;
            mCameraParams = null;
            sema.release();
        }
        else
        {
            Log.v(TAG, "Camera is already closed");
        }

    }

    /**
     * Starts only when the camera is open and not already previewing, then commits any torch
     * request made before preview. On failure the UI is notified and mPreviewing stays false.
     */
    @WorkerThread
    private void internalStartPreview()
    {
        if (mCamera != null && !mPreviewing)
        {
            try
            {
                mCamera.startPreview();
                mPreviewing = true;
                if (mTorchPending)
                {
                    commitCameraParameter();
                }
            }
            catch (RuntimeException e)
            {
                if(mUIHandler != null)
                {
                    mUIHandler.obtainMessage(UI_MSG_CAMERA_RUNTIME_EXCEPTION).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Each buffer holds width * height * bitsPerPixel / 8 bytes, for example 640 * 480 * 12 / 8 =
     * 460800. A buffer whose allocation runs out of memory is skipped after a GC hint. If at least
     * one buffer was added, frames reuse the buffers; otherwise the plain callback is used.
     */
    @WorkerThread
    private void internalConfigureCameraBuffers()
    {
        if (mCamera != null && mPreviewing)
        {
            mPreviewCallback.setPreviewData(mPreviewFormat, mPreviewSize);

            int dataBufferSize = mPreviewSize.width * mPreviewSize.height * mPixelFormat.bitsPerPixel / 8;
            int successfulBuffers = 0;
            for (int i = 0; i < CAM_BUFFERS; i++)
            {
                byte[] cameraBuffer = null;
                try
                {
                    cameraBuffer = new byte[dataBufferSize];
                }
                catch (OutOfMemoryError e)
                {
                    System.gc();
                }
                if (cameraBuffer != null)
                {
                    mCamera.addCallbackBuffer(cameraBuffer);
                    successfulBuffers += 1;
                }
            }
            if (successfulBuffers != 0)
            {
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
            }
            else
            {
                mCamera.setPreviewCallback(mPreviewCallback);
            }
        }
    }

    /**
     * Cancels autofocus with errors ignored, stops the preview and detaches the callback. It also
     * clears the torch request, so a pending torch change is not applied at the next start.
     */
    @WorkerThread
    private void internalStopPreview()
    {
        if (mCamera != null && mPreviewing)
        {
            try
            {
                mCamera.cancelAutoFocus();
            }
            catch (Exception ex)
            {
                Log.v(TAG, "Caught exception while stopping auto-focus. Ignoring it and moving on.");
            }
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mPreviewing = false;
            mSetTorchMode = false;
            mTorchPending = false;
        }
    }

    /**
     * Reads live parameters and refreshes the cache as a side effect; returns null when no camera
     * is open or the read throws, and the cache then keeps its earlier value.
     */
    @WorkerThread
    private Camera.Parameters internalGetParameters()
    {
        try
        {
            if (mCamera != null)
            {
                mCameraParams = mCamera.getParameters();
                return mCameraParams;
            }
        }
        catch(Exception e)
        {
            //Catch any weirdness getting parameters
        }
        return null;
    }

    /**
     * Records the request, then commits it at once if a camera is open; otherwise it waits as
     * pending.
     */
    @WorkerThread
    private void internalSetTorch(boolean on)
    {
        mSetTorchMode = on;
        mTorchPending = true;
        commitCameraParameter();
    }

    @WorkerThread
    private boolean isAutoFocusSupported()
    {
        return isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * False when no camera is open, the parameters cannot be read, or the supported list is null
     * or empty; the check also refreshes the cache through internalGetParameters.
     */
    @WorkerThread
    private boolean isFocusModeSupported(@NonNull String focusMode)
    {
        boolean retVal = false;
        try
        {
            if(mCamera != null)
            {
                Camera.Parameters p = internalGetParameters();
                if(p != null)
                {
                    List<String> supportedFocusModes = p.getSupportedFocusModes();
                    if((supportedFocusModes != null) && (supportedFocusModes.size() > 0))
                    {
                        retVal = supportedFocusModes.contains(focusMode);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "CameraWrapper.isFocusModeSupported", e);
        }
        return retVal;
    }

    /**
     * Cancels any running focus before starting a new one with this object as callback; skipped
     * when auto focus was not reported as supported at open.
     */
    @WorkerThread
    private void internalTriggerAutoFocus()
    {
        if (mCapAutoFocusSupported && (mCamera != null))
        {
            try
            {
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(this);
            }
            catch (Exception e)
            {
                Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
            }
        }
    }

    /**
     * Saves the current focus mode, switches to auto and starts a focus run; the flag makes
     * onAutoFocus restore the saved mode and focus once more. For example, continuous-picture
     * changes to auto, focuses, returns to continuous-picture, then autoFocus runs again.
     */
    @WorkerThread
    private void internalTriggerCenterFocus()
    {
        if (mCapAutoFocusSupported && (mCamera != null))
        {
            try
            {
                mCamera.cancelAutoFocus();
                mCenterFocusTriggered = true;
                mCameraParams = mCamera.getParameters();
                mLastFocusMode = mCameraParams.getFocusMode();
                internalSetFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.autoFocus(this);
            }
            catch (Exception e)
            {
                Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
            }
        }
    }

    /**
     * Called with each focus result; it always cancels the finished run. Only the first result
     * after a center focus restores the mode and refocuses, because the flag is cleared before the
     * second run starts.
     */
    @Override
    @WorkerThread
    public void onAutoFocus(boolean success, Camera cam)
    {
        try
        {
            if (mCamera != null)
            {
                Log.v(TAG, "onAutoFocus, result: " + success);
                mCamera.cancelAutoFocus();
                if (mCenterFocusTriggered)
                {
                    mCenterFocusTriggered = false;
                    internalSetFocusMode(mLastFocusMode);
                    mCamera.autoFocus(this);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.onAutoFocus", e);
        }
    }

    /**
     * Applies the mode only when the camera lists it, then caches the parameters; any error is
     * logged and the current mode stays as it is.
     */
    @WorkerThread
    private void internalSetFocusMode(@NonNull String mode)
    {
        try
        {
            if(isFocusModeSupported(mode) && (mCamera != null))
            {
                Camera.Parameters p = internalGetParameters();
                if(p != null)
                {
                    p.setFocusMode(mode);
                    mCamera.setParameters(p);
                    mCameraParams = p;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.SetFocusMode", e);
        }
    }
}
