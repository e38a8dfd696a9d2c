/*
 * Builds a native augmentation event handler from the drawer, view tracker, event queue and
 * tracker event handler pointers, then registers its own pointer with that event queue.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class AugmentationEventHandlerContainer extends NativeClass {
    private long augmentationEventHandler;

    public AugmentationEventHandlerContainer(NativeDrawer drawer, RentatixViewTrackerInterface rentatixViewTrackerInterface, AugmentationEventQueue augmentationEventQueue, TrackerEventHandlerContainer trackerEventHandler) {
        init(drawer.getPointer(), rentatixViewTrackerInterface.getPointer(), augmentationEventQueue.getPointer(), trackerEventHandler.getPointer());
        // Must follow init, because it passes the augmentationEventHandler field, through the
        // package-private long overload of addCallback.
        augmentationEventQueue.addCallback(augmentationEventHandler);
    }

    @Override
    long getPointer() { return augmentationEventHandler;}

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();

    private native void init(long drawerPointer, long viewTrackerPointer, long eventQueuePointer, long trackerEventHandlerPointer);
}
