/*
 * Native augmentation factory built from the native audio factory pointer and a Java WebAugFactory
 * object, which crosses JNI as an object rather than a pointer; AugmentationRestaurant takes its
 * pointer.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.tracking.WebAugFactory;

@JniWrapper
public class AugmentationFactoryCommonImpl extends NativeClass {
    private long augmentationFactoryCommonImpl;

    public AugmentationFactoryCommonImpl(AugmentationAudio augmentationAudioFactory, WebAugFactory webAugFactory) {
        init(augmentationAudioFactory.getPointer(), webAugFactory);
    }

    @Override
    long getPointer() { return augmentationFactoryCommonImpl;}

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();
    private native void init(long augmentationAudioFactoryPointer, WebAugFactory webAugFactory);
}
