/*
 * Native owner of augmentation loading, built from the download manager and augmentation factory
 * pointers. A loader is attached later by AugmentationLoaderContainer through setLoader, and an
 * event queue through setAugmentationEventQueue.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class AugmentationRestaurant extends NativeClass {
    private long augmentationRestaurant;

    public AugmentationRestaurant(CoreDownloadManager downloadManager, AugmentationFactoryCommonImpl augmentationFactoryCommonImpl) {
        init(downloadManager.getPointer(), augmentationFactoryCommonImpl.getPointer());
    }

    @Override
    long getPointer() { return augmentationRestaurant;}

    @Override
    public void destroy() {
        destroyNative();
    }

    public void setAugmentationEventQueue(AugmentationEventQueue eventQueue) {
        // Passes only the queue's native pointer; the Java queue object is not kept here.
        setEventQueue(eventQueue.getPointer());
    }

    private native void destroyNative();
    native void setLoader(long loaderPointer);
    private native void init(long downloadManagerPointer, long augmentationFactoryPointer);
    private native void setEventQueue(long eventQueuePointer);
}
