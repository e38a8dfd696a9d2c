/*
 * Native queue of augmentation events; callbacks are registered by pointer, either from an
 * AugmentationCallbackContainer or directly through the package-private long overload that
 * AugmentationEventHandlerContainer uses.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class AugmentationEventQueue extends NativeClass{
    private long augmentationEventQueue;

    public AugmentationEventQueue() {
        init();
    }

    long getPointer() { return augmentationEventQueue;}

    public void destroy() {
        destroyNative();
    }

    public void addCallback(AugmentationCallbackContainer callbackContainer) {
        addCallback(callbackContainer.getPointer());
    }

    private native void destroyNative();

    private native void init();

    native void addCallback(long callbackPointer);
}
