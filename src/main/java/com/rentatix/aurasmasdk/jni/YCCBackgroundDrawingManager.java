/*
 * Owns a native manager for YCC camera background drawing, sized from the camera dimensions. GL
 * setup, GL cleanup and deleting the training image textures are all native calls made through the
 * handle it holds.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.Size;

@SuppressWarnings({"UnusedDeclaration"})
@JniWrapper
public class YCCBackgroundDrawingManager extends NativeClass{

    @SuppressWarnings("WeakerAccess")
    private long yccBackgroundDrawingManager;

    public YCCBackgroundDrawingManager(final Size sizeCamera) {
        // Only the width and height of the camera size reach native code.
        init(sizeCamera.width, sizeCamera.height);
    }

    @Override
    long getPointer() {
        return yccBackgroundDrawingManager;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    // A rotation for the detection plane is passed along with a width and height, separate from
    // the camera size given at construction.
    public native void setupGlCamera(int detectionPlaneRotation, int width, int height);

    private native void init(int width, int height);

    private native void destroyNative();

    public native void cleanupGL();

    public native void deleteTrainingImageTextures();
}
