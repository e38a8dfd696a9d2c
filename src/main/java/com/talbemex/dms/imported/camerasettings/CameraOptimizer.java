package com.talbemex.dms.imported.camerasettings;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recommends camera settings from the camera settings knowledge base (KB), a JSON object holding its version under
 * "kbVersion". The KB's device rules are not known here, so no rule applies: the base parameters are kept, no Camera2
 * settings are given, and the default preview resolution is recommended.
 */
public class CameraOptimizer {
    private static final String TAG = "CameraOptimizer";
    private static final Point Default_Resolution = new Point(1280, 720);

    private CameraKB mKB = new CameraKB("", "");
    private boolean mLoaded = false;

    /**
     * @param json The KB, or null when there is none; a KB that does not parse is ignored.
     */
    public void loadKb(String json) {
        if (json == null)
            return;
        try {
            mKB = new CameraKB(new JSONObject(json).optString("kbVersion", ""), "");
            mLoaded = true;
        } catch (JSONException e) {
            Log.e(TAG, "Invalid camera settings KB", e);
        }
    }

    public boolean isCameraKbLoaded() {
        return mLoaded;
    }

    public CameraKB getCameraKB() {
        return mKB;
    }

    public Camera.Parameters getBestCameraParameters(Camera.Parameters baseParameters) {
        return baseParameters;
    }

    /**
     * @return "key=value;key=value", or null when there are no Camera2 settings for this device.
     */
    public String getBestCamera2Parameters(String cameraDeviceId) {
        return null;
    }

    public Point getRecommendedResolution() {
        return new Point(Default_Resolution);
    }
}
