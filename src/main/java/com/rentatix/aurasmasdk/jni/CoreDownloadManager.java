/*
 * Native download coordinator built from the overlay store and data event handler pointers.
 * Callers ask it to preload an overlay by id and report each download's success or failure by the
 * same id; destroy calls nativeDestroy.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class CoreDownloadManager extends NativeClass {
    private long coreDownloadManager;

    public CoreDownloadManager(OverlayStore overlayStore, DataEventHandler dataEventHandler) {
        init(overlayStore.getPointer(), dataEventHandler.getPointer());
    }

    @Override
    long getPointer() { return coreDownloadManager;}

    @Override
    public void destroy() {nativeDestroy();}

    public native void preloadOverlay(String overlayId);
    public native void notifySuccessfullDownload(String overlayId);
    public native void notifyFailedToDownload(String overlayId);

    private native void nativeDestroy();
    private native void init(long overlayStorePointer, long dataEventHandlerPointer);

}
