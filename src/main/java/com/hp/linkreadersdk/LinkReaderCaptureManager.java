package com.hp.linkreadersdk;

import com.hp.linkreadersdk.payoff.DetectionCallback;

/**
 * The capture manager of the scanning screen; what it reads goes through its callback to the
 * LinkReaderDispatcher, which reports to the detection callback.
 */
public class LinkReaderCaptureManager {
    private TalbemexCaptureCallback captureManagerCallback;
    private DetectionCallback detectionCallback;

    public void setCaptureManagerCallback(TalbemexCaptureCallback captureManagerCallback) {
        this.captureManagerCallback = captureManagerCallback;
    }

    public DetectionCallback getDetectionCallback() {
        return detectionCallback;
    }

    public void setDetectionCallback(DetectionCallback detectionCallback) {
        this.detectionCallback = detectionCallback;
    }
}
