/*
 * Wraps a native audio factory created from an Android Context; AugmentationFactoryCommonImpl
 * reads its pointer through getPointer, and destroy calls the native teardown.
 */
package com.rentatix.aurasmasdk.jni;

import android.content.Context;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class AugmentationAudio extends NativeClass {
    private long augmentationAudioFactory;

    public AugmentationAudio(Context context) {
        init(context);
    }

    @Override
    long getPointer() { return augmentationAudioFactory;}

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();

    private native void init(Context context);
}
