/*
 * Wraps a native camera built from a Size: the constructor passes its width and height to native
 * init, getPointer exposes the camera handle, and destroy frees it natively.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.Size;

/**
 * Camera definition passed to the pose calculator
 *
 *
 */
@JniWrapper
class NativeCamera extends NativeClass {

    /**
     * Returned by getPointer; no Java code in this class assigns it.
     */
    private long camera;

    public NativeCamera(Size cameraSize) {
        init(cameraSize.width, cameraSize.height);
    }

    /// @cond INT

    @Override
    long getPointer() {
        return camera;
    }

    @Override
    public void destroy() { destroyNative(); }

    /// @endcond

    private native void init(int width, int height);

    private native void destroyNative();
}
