/*
 * Java handle for a native audio tracker: the constructor passes the native pointers of the event
 * handler, trigger store, aura store, pose calculator and background drawer to init, and every
 * other call goes straight to native methods. As a TrackerInterface, its pointer can be handed to
 * RentatixViewTrackerInterface.addTracker.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class AudioTrackerInterface extends TrackerInterface {
    /**
     * Read by getPointer; no Java code here assigns it, so it stays 0 unless set through JNI.
     */
    private long audioTrackerInterface;

    public AudioTrackerInterface(TrackerEventHandlerContainer trackerEventHandler, TriggerStore triggerStore, AuraStore auraStore, PoseCalculator poseCalculator, BufferingBackgroundDrawer bufferingBackgroundDrawer) {
        init(trackerEventHandler.getPointer(), triggerStore.getPointer(), auraStore.getPointer(), poseCalculator.getPointer(), bufferingBackgroundDrawer.getPointer());
    }

    @Override
    long getPointer() {
        return audioTrackerInterface;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();
    public native void stopDetachedAura();
    public native void setDetachingAurasAvailability(boolean isAvailable);
    public native void updateAudioTracker(byte[] data, int bitDepth, double timeMsec);

    private native void init(long trackerEventHandlerPointer,
                             long triggerStorePointer,
                             long auraStorePointer,
                             long poseCalculatorPointer,
                             long bufferingBackgroundDrawerPointer);
}
