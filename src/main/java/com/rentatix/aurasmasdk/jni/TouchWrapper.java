/*
 * Wraps a native touch handler and forwards screen gestures to it. The constructor hands the
 * native handles of a drawer, a view tracker and an augmentation event queue to init, so those
 * three objects must be built first. Swipe, zoom and rotate are split into start, continue and end
 * calls, while single and double taps are one call each; all of them run in native code.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class TouchWrapper extends NativeClass {

    /**
     * Handle returned by getPointer; no Java code in this class ever writes it.
     */
    private long touchWrapper;

    public TouchWrapper(final NativeDrawer drawer, final RentatixViewTrackerInterface rentatixViewTrackerInterface, final AugmentationEventQueue augmentationEventQueue) {
        // Only the three pointer values reach native code, not the Java objects themselves.
        init(drawer.getPointer(), rentatixViewTrackerInterface.getPointer(), augmentationEventQueue.getPointer());
    }

    @Override
    long getPointer() {
        return touchWrapper;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();

    private native void init(long nativeDrawer, long touchableTracker, long augmentationEventQueue);

    public native void continueRotate(float x, float y, double accumulatedRotation);

    public native void continueSwipe(float dx, float dy);

    public native void continueZoom(float cx, float cy, double span, double accumulatedScale);

    public native void didDoubleTap(float dx, float dy);

    public native void didTap(float dx, float dy);

    public native void endRotate(float cx, float cy, double rotVel);

    public native void endSwipe(float velocityX, float velocityY);

    public native void endZoom(float cx, float cy, double speed, double scaleRate);

    public native void startRotate(float cx, float cy, double span);

    public native void startSwipe(float dx, float dy);

    public native void startZoom(float x, float y, double span, double ratio);

}
