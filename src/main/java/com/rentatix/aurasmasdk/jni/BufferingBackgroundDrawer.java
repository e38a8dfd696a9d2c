/*
 * Native background drawer built on a BackgroundDrawingManagerGL pointer; updateTracker hands raw
 * frame bytes with their size, a new-frame flag and a millisecond timestamp to native code. Its
 * pointer feeds AudioTrackerInterface and RentatixViewTrackerInterface.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;

@JniWrapper
public class BufferingBackgroundDrawer extends NativeClass {

    private long bufferingBackgroundDrawer;

    public BufferingBackgroundDrawer(BackgroundDrawingManagerGL backgroundDrawingManagerGL) {
        init(backgroundDrawingManagerGL.getPointer());
    }

    @Override
    long getPointer() {return bufferingBackgroundDrawer;}

    @Override
    public void destroy() {
        destroyNative();
    }
    public native void updateTracker(byte[] data, int width, int height, boolean newFrame, double timestampMsec);

    private native void destroyNative();
    private native void init(long backgroundDrawingManagerGLPointer);
}
