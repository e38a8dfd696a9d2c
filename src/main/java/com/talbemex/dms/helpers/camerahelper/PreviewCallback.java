package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.support.annotation.WorkerThread;
import android.util.Log;

/**
 * Callback class for receiving preview frames as byte arrays. Called each time a new frame is available.
 * Stores frames in a shared queue for asynchronous processing by the main frame reader thread.
 * @see Camera.PreviewCallback
 */
class PreviewCallback implements Camera.PreviewCallback {
    private static final String TAG = "PreviewCallback";

    private final FrameQueue mFrameQueue;
    /**
     * Static, so each new PreviewCallback replaces the data shared by every instance.
     */
    private static PreviewData mPreviewData = null;

    private class PreviewData {
        public Camera.Size mPreviewSize;
        public int mPreviewFormat;
    }
    public PreviewCallback() {
        mPreviewData = new PreviewData();
        mFrameQueue = FrameQueue.getInstance();
    }

    /**
     * Must be called before the first frame arrives, because onPreviewFrame() reads the size
     * without a null check.
     */
    public void setPreviewData(int format, Camera.Size sz) {
        mPreviewData.mPreviewSize = sz;
        mPreviewData.mPreviewFormat = format;
        Log.v(TAG, "Preview size: " + sz.width + "x" + sz.height);
    }

    @WorkerThread
    @Override // PreviewCallback
    public void onPreviewFrame(byte[] data, Camera camera) {

        byte[] freeBuffer = mFrameQueue.pushFrame(data, mPreviewData.mPreviewSize.width,
                                                  mPreviewData.mPreviewSize.height);
        // Buffers go back to the camera through addCallbackBuffer; with no free buffer, the camera
        // drops preview frames.
        if (freeBuffer != null) {
            camera.addCallbackBuffer(freeBuffer);
        }

        byte[] returnFrame = null;
        // Frames the consumer queued for return are recycled here too.
        while ((returnFrame = mFrameQueue.mReturnFrames.poll()) != null) {
            camera.addCallbackBuffer(returnFrame);
        }
    }
}
