/*
 * Callback with a single no-argument method, onCameraAvailable.
 */
package com.talbemex.dis.interfaces;

public interface DISNotify {
    void onCameraAvailable();
}
