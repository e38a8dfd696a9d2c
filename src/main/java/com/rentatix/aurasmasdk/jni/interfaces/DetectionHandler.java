package com.rentatix.aurasmasdk.jni.interfaces;

/**
 * The native visual tracker asks here for a frame to be matched on the server.
 */
public interface DetectionHandler {
    void onDetectionRequested(int[] pixels, int width, int height);
}
