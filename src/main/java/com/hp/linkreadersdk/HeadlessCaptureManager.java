package com.hp.linkreadersdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.hp.linkreadersdk.hpreveal.HPRevealCallback;
import com.hp.linkreadersdk.payload.LRUid;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.DetectionCallback;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.utils.Log;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.ImageReader;

import java.util.List;

/**
 * Reading without a screen: the host hands in its camera frames, and while processing each frame
 * goes to the reader library's image reader. What it reads is offered to the reveal callback and
 * otherwise resolved; payoffs nobody handles are presented.
 */
public class HeadlessCaptureManager {
    private static final int SYMBOLOGIES = BaseReader.buildSymbologyMask(
            BaseReader.ImageSymbology.Image_Talbemex, BaseReader.ImageSymbology.Image_QRCode);

    private TalbemexCaptureCallback captureManagerCallback;
    private DetectionCallback detectionCallback;
    private HPRevealCallback hpRevealCallback;
    private Context appContext;
    private ImageReader imageReader;
    private boolean processing;

    public void setCaptureManagerCallback(TalbemexCaptureCallback captureManagerCallback) {
        this.captureManagerCallback = captureManagerCallback;
    }

    public DetectionCallback getDetectionCallback() {
        return detectionCallback;
    }

    public void setDetectionCallback(DetectionCallback detectionCallback) {
        this.detectionCallback = detectionCallback;
    }

    public HPRevealCallback getHpRevealCallback() {
        return hpRevealCallback;
    }

    public void setHpRevealCallback(HPRevealCallback hpRevealCallback) {
        this.hpRevealCallback = hpRevealCallback;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Presents from the application context, so each screen the presenters start opens in a task
     * of its own, as Android asks of a start from outside an activity.
     */
    public void presentPayoff(Payoff payoff) {
        Injector.getObjectGraph().get(Presenter.class).presentPayoff(payoff, new ContextWrapper(appContext) {
            @Override
            public void startActivity(Intent intent) {
                super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    public void startProcessing() {
        processing = true;
        if (detectionCallback != null) {
            detectionCallback.didTransitionToState(HeadlessDetector.DETECTOR_STATES.DETECTING);
        }
    }

    public void stopProcessing() {
        processing = false;
        if (detectionCallback != null) {
            detectionCallback.didTransitionToState(HeadlessDetector.DETECTOR_STATES.STOPPED);
        }
    }

    /**
     * Reads one NV21 camera frame; frames that come while not processing are dropped.
     */
    public void readImageFrame(byte[] frame, int width, int height) {
        if (!processing) {
            return;
        }
        try {
            if (imageReader == null) {
                imageReader = new ImageReader(SYMBOLOGIES, null, CaptureFormat.YUV420);
            }
            List<ReadResult> results = imageReader.processImageFrame(frame, width, height);
            if (results != null) {
                for (ReadResult result : results) {
                    if (result.isNewRead()) {
                        didRead(result.getDecodedPayload());
                    }
                }
            }
        } catch (ReaderException e) {
            Log.e("LIVELINK_SDK", "Error while reading a camera frame", e);
        }
    }

    private void didRead(Payload payload) {
        TriggerType type = payload.getRepresentation(Payload.BasicRepresentation.QRCode) != null
                ? TriggerType.QRCODE : TriggerType.WATERMARK;
        if (hpRevealCallback == null || !hpRevealCallback.handleUID(new LRUid(type, payload.getPayloadString()))) {
            captureManagerCallback.didReadPayload(payload);
        }
    }
}
