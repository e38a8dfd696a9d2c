/*
 * Native GL background drawing manager sized from a Size at construction; setupGlCamera unpacks
 * the camera Size for the native call, and cleanupGL and destroy are separate native calls.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.Size;

@JniWrapper
public class BackgroundDrawingManagerGL extends NativeClass {
    private long backgroundDrawingManagerGL;

    public BackgroundDrawingManagerGL(Size backgroundSize) {
        init(backgroundSize.width, backgroundSize.height);
    }

    @Override
    long getPointer() {return backgroundDrawingManagerGL;}

    @Override
    public void destroy() {
        destroyNative();
    }

    public native void cleanupGL();

    public void setupGlCamera(int screenWidth, int screenHeight, Size cameraSize, int deviceRotation) {
        // Splits cameraSize into width and height because the native overload takes only primitive
        // ints.
        setupGlCamera(screenWidth, screenHeight, cameraSize.width, cameraSize.height, deviceRotation);
    }

    private native void destroyNative();

    private native void init(int width, int height);

    private native void setupGlCamera(int screenWidth, int screenHeight, int cameraWidth, int cameraHeight, int deviceRotation);

}
