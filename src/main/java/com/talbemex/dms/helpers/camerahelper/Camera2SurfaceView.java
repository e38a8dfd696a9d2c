package com.talbemex.dms.helpers.camerahelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2SurfaceView extends Camera1SurfaceView implements TextureView.SurfaceTextureListener {
    /**
     * Also names the frame thread.
     */
    private static String TAG = Camera2SurfaceView.class.getName();

    private Camera2Wrapper mPreviewer;

    private Surface mSurface = null;
    private HandlerThread mFrameThread;
    private Handler mFrameHandler;
    private boolean mCamera2Success = false;  // test for camera2 active
    private boolean mIsSurfaceDestroyed = false;

    public Camera2SurfaceView(Context context) {
        super(context);
        // Runs after the superclass setup. Each setup acts only in its own mode, so at most one
        // path initializes the view.
        setup();
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Registers this view as its own surface texture listener when the Camera2 pipeline is in use.
     */
    private void setup() {
        if (!isInEditMode() && CameraWrapperBase.useCamera2()) {
            if (haveCameraObject()) {
                setSurfaceTextureListener(this);
                mInitialized = true;
            }
        }
    }

    @Override
    public void initializeSurface() {
        super.initializeSurface();
        if (!mInitialized)
            setup();
    }

    @Override
    synchronized public boolean startCamera() {
        // A successful Camera2 start returns false. True can only come from the Camera1 fallback
        // after the Camera2 preview failed.
        if (CameraWrapperBase.useCamera2()) {
            if (!startPreview()) {
                // This is a situation where Camera2 does not actually return a useable preview.
                // In this case force the use of the Camera1 API pipeline.
                mForceUseOfCamera1Api = true;
                return super.startCamera();
            } else {
                return false;
            }
        } else {
            return super.startCamera();
        }
    }

    @Override
    synchronized public void stopCamera() {
        if (CameraWrapperBase.useCamera2())
            stopPreview();
        else
            super.stopCamera();
    }

    @Override
    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    /**
     * Implements the pixel format repacking.  Passes the original buffers into Planar,
     * returns the new buffer as an array.
     *
     * @param image Image to pack.
     * @return Repacked array.
     */
    private byte[] packYVU(Image image) {
        final byte[] yuvData;

        int h = image.getHeight();
        int w = image.getWidth();

        ByteBuffer buf = Camera2Wrapper.get().getConversionBuffer(w, h);

        buf.clear();
        Image.Plane[] planes = image.getPlanes();

        Buffer dst = buf;
        int pixelStride = planes[1].getPixelStride();
        int rowStride = planes[1].getRowStride();
        // A chroma row stride smaller than the width means each chroma row holds half the width;
        // otherwise the full width is used. With w = 640, a stride of 320 gives 320 and a stride
        // of 640 gives 640.
        int U_w2 = (rowStride < w) ? w / 2 : w;
        // Chroma rows are counted from the plane's capacity, and the division truncates. Capacity
        // 153600 with stride 640 gives 240 rows; one byte less gives 239.
        int U_h2 = planes[1].getBuffer().capacity() / planes[1].getRowStride();

        Planar.packYvuInterleaved(
                dst.flip(),
                planes[0].getBuffer(),
                planes[1].getBuffer(),
                planes[2].getBuffer(),
                w, h,
                U_w2, U_h2,
                pixelStride,
                rowStride);

        yuvData = buf.array();

        return yuvData;
    }

    /**
     * This method starts the Camera2 Pipeline for getting images and passing them into the image received block.  The
     * frame thread is only created if it does not exist yet.
     *
     * @return true if the preview was started.
     */
    private boolean startPreview() {
        mPreviewer = Camera2Wrapper.get();
        if (mPreviewer == null)
            return false;

        //noinspection MissingPermission
        mPreviewer.setCameraListener(mNotify);

        // Create a thread for receiving camera images:
        if (mFrameThread == null) {
            // Created once and reused across restarts; only stopPreview quits it.
            mFrameThread = new HandlerThread(TAG);
            mFrameThread.start();
            mFrameHandler = new Handler(mFrameThread.getLooper());
        }

        mPreviewer.setSurface(mSurface);

        final CameraHelperAdaptive helper = (CameraHelperAdaptive)Camera2Wrapper.get().getCameraObject();

        //noinspection MissingPermission
        mPreviewer.setImageReceiver(new Camera2Wrapper.ImageReceiver(mPreviewer.getMaxImageBuffers()) {
            @Override
            public void receiveImage(final Image image) {
                if (image != null) {
                    // Increase tracking count on in progress images.
                    addInProgress();

                    // Tell the camera to process frame
                    final int imageW = image.getWidth();
                    final int imageH = image.getHeight();

                    mFrameHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean released = false;
                            try {
                                byte[] bytes = packYVU(image);

                                // Closed right after packing and before the helper callback, so
                                // the image goes back to the camera while the helper works on the
                                // packed bytes.
                                image.close();
                                releaseInProgress();
                                released = true;

                                helper.onPreviewFrame(bytes, imageW, imageH);
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Frame processing failed", e);
                                if (!released) {
                                    image.close();
                                    releaseInProgress();
                                }
                            }
                        }
                    });

                }
            }
        });

        mCameraRunning = mPreviewer.startPreview();
        return mCameraRunning;
    }

    /**
     * This call does the opposite of start preview, calls the camera stop and also closes the frame thread.
     */
    private void stopPreview(){
        if (mPreviewer != null) {
            mPreviewer.stopPreview();
            mPreviewer.removeCameraListener(mNotify);
        }
        if (mFrameThread != null) {
            // quitSafely lets frames already posted finish. The fields are cleared so the next
            // start builds a new thread.
            mFrameThread.quitSafely();
            mFrameThread = null;
            mFrameHandler = null;
        }
        mCameraRunning = false;
    }

    /**
     * Creates the preview surface and starts the Camera2 preview if it is not already running.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The superclass registers the screen receiver and, in Camera1 mode, queues the start.
        super.onSurfaceTextureAvailable(surface, width, height);
        mCamera2Success = false;

        // A new Surface is made for each texture and released in onSurfaceTextureDestroyed.
        mSurface = new Surface(surface);

        // do not start a camera if one is already on
        if(!mCameraRunning && CameraWrapperBase.useCamera2()){
            if(startPreview()) {
                Log.i(TAG, "Using Camera2 API");
                mCamera2Success =  true;
            }
        }
        mIsSurfaceDestroyed = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The frame thread is not stopped here; startPreview reuses it on the next surface.
        boolean rv = super.onSurfaceTextureDestroyed(surface);

        // In Camera2 mode the preview is stopped here, and true is returned so the TextureView
        // releases the texture.
        if (CameraWrapperBase.useCamera2()) {
            if (mPreviewer != null) {
                mPreviewer.stopPreview();
            }

            rv = true;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        mCameraRunning = false;
        // Blocks visibility-driven restarts until a new surface is available.
        mIsSurfaceDestroyed = true;

        return rv;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface,width,height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }

    /**
     * Tracks the visibility of the calling object so we can stop the camera 2 pipeline when hidden and restart it
     * when visible again.
     *
     * @param changedView The View holding this camera control.
     * @param visibility  The new visibility.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Reacts only after Camera2 actually started on this view and while its surface exists.
        // GONE neither stops nor starts the preview.
        if (mCamera2Success && !mIsSurfaceDestroyed) {
            if (View.INVISIBLE == visibility) {
                if (mCameraRunning)
                    stopPreview();
            } else if (visibility == View.VISIBLE) {
                if (!mCameraRunning)
                    startPreview();
            }
        }
    }
}
