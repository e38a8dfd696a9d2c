package com.rentatix.aurasmasdk.jni.interfaces;

import com.rentatix.aurasmasdk.augmentationevents.AugmentationEvent;

/**
 * Native augmentations report their events here.
 */
public interface AugmentationEventHandler {
    void onAugmentationEvent(AugmentationEvent augmentationEvent);
}
