package com.rentatix.rentatix.application;

/**
 * Removes the augmentations that the tracker keeps on the device.
 */
public interface AugmentationCacheCleaner {

    /**
     * Told when a clean-up has finished.
     */
    interface CleanUpCallback {

        void onCleanUpFinished();
    }

    /**
     * Removes the cached augmentations, spending about maxSeconds at most, then tells the callback.
     */
    void cleanUp(CleanUpCallback callback, double maxSeconds);
}
