/*
 * Records the rendered scene to a video file by drawing it a second time into an encoder input
 * surface after frames that drew augmentations. startRecording prepares a SurfaceRecorderHelper
 * sized mWidth by mHeight and sets drawVideo only if preparation succeeds. drawToVideoIfNeeded
 * runs from drawSurfaces on the GL thread and draws only while that flag is set. stopRecording
 * clears the flag, then drains and releases the encoder and reports the output path or an error.
 * The handler hears nothing on a successful start; it gets one result on start failure or on stop.
 */
package com.rentatix.aurasmasdk.tracking;

import android.content.Context;
import android.opengl.GLES20;

import com.rentatix.aurasmasdk.ARController;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

public class GLRenderer10WithVideoRecord extends GLRenderer10 {

    /**
     * Static, so the lock is shared by every instance. It guards drawVideo and covers the whole
     * video draw.
     */
    private static final Object VIDEO_LOCK = new Object();

    private SurfaceRecorderHelper surfaceRecorderHelper;
    private ResultHandler<String> recordingResultHandler;
    private boolean drawVideo;
    
    public GLRenderer10WithVideoRecord(ARController controller, Context ctx) throws RentatixException {
        super(controller, ctx);
    }

    @Override
    public void startRecording(ResultHandler<String> recordingResultHandler, int rotation) {

        this.recordingResultHandler = recordingResultHandler;
        // The encoder shares this renderer's EGL display and config, so EGL must already be
        // started.
        surfaceRecorderHelper = new SurfaceRecorderHelper(mWidth, mHeight);
        try {
            // Can throw if encoder not supported
            surfaceRecorderHelper.prepareEncoder(context, rentatixEgl, rentatixEglDisplay,
                    rentatixEglConfig, rotation);

            // Have to wait until we know there is no problem encoding
            synchronized (VIDEO_LOCK) {
                drawVideo = true;
            }

        } catch (IllegalStateException e){
            // On any start failure the encoder is released and the error reported. drawVideo stays
            // false, so a later stopRecording returns without calling the handler.
            surfaceRecorderHelper.releaseEncoder(rentatixEgl, rentatixEglDisplay);
            recordingResultHandler.handleResult(null, new RentatixException("MediaCodec cannot be initialised", e,
                    RentatixErrorType.VIDEO_RECORD_CODEC_EXCEPTION));
        }
        catch (Exception e) {

            surfaceRecorderHelper.releaseEncoder(rentatixEgl, rentatixEglDisplay);
            recordingResultHandler.handleResult(null, new RentatixException("Cannot start recording", e,
                    RentatixErrorType.VIDEO_RECORD_CODEC_EXCEPTION));
        }
    }

    @Override
    public void stopRecording() {

        synchronized (VIDEO_LOCK) {

            // Clearing the flag under VIDEO_LOCK means no video draw is running and none can start
            // before the encoder below is drained and released. A second call returns immediately.
            if(!drawVideo) {
                return;
            }
            drawVideo = false;
        }

        try {
            surfaceRecorderHelper.drainEncoder(true);
            surfaceRecorderHelper.releaseEncoder(rentatixEgl, rentatixEglDisplay);
        } catch (IllegalStateException e) {
            // A failed drain is reported as an empty recording, after another release attempt
            // whose own failure is ignored.
            try {
                surfaceRecorderHelper.releaseEncoder(rentatixEgl, rentatixEglDisplay);
            } catch (IllegalStateException releaseException) {
                // an unstarted muxer throws again on stop; it is released and reported below
            }
            if (recordingResultHandler != null) {
                recordingResultHandler.handleResult(null,
                        new RentatixException("Recording is empty", e,
                                RentatixErrorType.VIDEO_RECORD_EXCEPTION));
            }
            return;
        }
        if (recordingResultHandler != null) {
            recordingResultHandler.handleResult(surfaceRecorderHelper.getOutputPath(), null);
        }
    }

    @Override
    protected int getNumFrameBuffers() {
        // Buffer 0 is the visible one; buffer 1 receives the video pass.
        return 2;
    }

    @Override
    protected void drawToVideoIfNeeded(int surfWidth, int surfHeight) {

        synchronized (VIDEO_LOCK) {
            if (drawVideo) {
                // drawSurfaces has released the context by now, so the encoder's input surface is
                // made current with the shared context, and pending encoded output is drained
                // first with false.
                surfaceRecorderHelper.mInputSurface.makeCurrent(rentatixEgl, rentatixEglDisplay, rentatixEglContext);
                surfaceRecorderHelper.drainEncoder(false);

                // Rerun the draw calls but write to the encoder
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[1]);
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

                // The viewport is set to the encoder's size, not the on-screen surface size,
                // before the scene is drawn again without an update.
                GLES20.glViewport(0, 0, surfaceRecorderHelper.getWidth(), surfaceRecorderHelper.getHeight());

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                controller.drawAllNoUpdate();

                // The swap hands the redrawn frame to the encoder's input surface.
                surfaceRecorderHelper.mInputSurface.swapBuffers(rentatixEgl, rentatixEglDisplay);
            }
        }
    }
}
