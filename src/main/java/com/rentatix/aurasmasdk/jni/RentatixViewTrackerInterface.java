/*
 * Native view tracker built from a pose calculator pointer; trackers such as AudioTrackerInterface
 * and a BufferingBackgroundDrawer are attached by their native pointers, and updateTracker
 * advances it with a millisecond timestamp.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class RentatixViewTrackerInterface extends NativeClass {
    private long rentatixViewTrackerInterface;

    public RentatixViewTrackerInterface(PoseCalculator poseCalculator) {
        init(poseCalculator.getPointer());
    }

    @Override
    long getPointer() {
        return rentatixViewTrackerInterface;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    public void addTracker(TrackerInterface trackerInterface) {
        // Accepts any TrackerInterface subclass and passes only its getPointer value, so the
        // tracker must be constructed first.
        addTrackerNative(trackerInterface.getPointer());
    }
    public void setBackgroundDrawer(BufferingBackgroundDrawer bufferingBackgroundDrawer) {
        setBackgroundDrawerNative(bufferingBackgroundDrawer.getPointer());
    }

    public native void updateTracker(double timestampMsec);

    private native void addTrackerNative(long trackerPointer);
    private native void destroyNative();
    private native void init(long poseCalculatorPointer);
    private native void setBackgroundDrawerNative(long bufferingBackgroundDrawerPointer);

}
