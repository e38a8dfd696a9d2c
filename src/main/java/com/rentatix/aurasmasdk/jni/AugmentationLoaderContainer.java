/*
 * Creates a native augmentation loader bound to an AugmentationRestaurant and links it back to
 * that restaurant.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class AugmentationLoaderContainer extends NativeClass {
    private long augmentationLoader;

    public AugmentationLoaderContainer(AugmentationRestaurant augmentationRestaurant) {
        init(augmentationRestaurant.getPointer());
        // Runs after init so the loader field handed to setLoader holds the value init left in it.
        augmentationRestaurant.setLoader(augmentationLoader);
    }

    @Override
    long getPointer() { return augmentationLoader;}

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();
    private native void init(long augmentationRestaurantPointer);
}
