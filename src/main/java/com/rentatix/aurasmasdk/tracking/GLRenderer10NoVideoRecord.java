/*
 * Renderer variant that keeps a single visible frame buffer and produces no video. Every recording
 * request is answered at once through its handler with VIDEO_RECORD_NOT_SUPPORTED_ANDROID_VERSION.
 */
package com.rentatix.aurasmasdk.tracking;

import android.content.Context;

import com.rentatix.aurasmasdk.ARController;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

public class GLRenderer10NoVideoRecord extends GLRenderer10 {

    /**
     * Kept so that stopRecording reports to the handler passed to startRecording.
     */
    private ResultHandler<String> recordingResultHandler; 
    
    public GLRenderer10NoVideoRecord(ARController controller, Context ctx) throws RentatixException {
        super(controller, ctx);
    }

    @Override
    public void startRecording(ResultHandler<String> recordingResultHandler, int rotation) {
        this.recordingResultHandler = recordingResultHandler;
        recordingResultHandler.handleResult(null, new RentatixException("This devices android version id too low for video recording",
                null, RentatixErrorType.VIDEO_RECORD_NOT_SUPPORTED_ANDROID_VERSION));
    }

    @Override
    public void stopRecording() {
        // Reports nothing if startRecording was never called.
        if(recordingResultHandler != null) {
            recordingResultHandler.handleResult(null, new RentatixException("This devices android version id too low for video recording",
                    null, RentatixErrorType.VIDEO_RECORD_NOT_SUPPORTED_ANDROID_VERSION));
        }
    }
    
    @Override
    protected int getNumFrameBuffers() {
        // Only the visible buffer is needed, because there is no video pass.
        return 1;
    }

    @Override
    protected void drawToVideoIfNeeded(int surfWidth, int surfHeight) {
        // do nothing
    }
}
