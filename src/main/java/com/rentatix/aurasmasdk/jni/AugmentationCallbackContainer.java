/*
 * Wraps a native augmentation callback that combines a Java AugmentationEventHandler with the
 * native aura store pointer; AugmentationEventQueue.addCallback takes this container and passes on
 * its pointer.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;

@JniWrapper
public class AugmentationCallbackContainer extends NativeClass {
    private long augmentationCallback;

    public AugmentationCallbackContainer(AugmentationEventHandler augmentationEventHandler, AuraStore auraStore) {
        // The AuraStore must already be constructed, since only its pointer is passed.
        init(augmentationEventHandler, auraStore.getPointer());
    }

    @Override
    long getPointer() {
        return augmentationCallback;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();
    private native void init(AugmentationEventHandler augmentationEventHandler, long auraStorePointer);
}
