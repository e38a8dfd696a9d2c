/*
 * Wraps a Java TrackerEventHandler for native code: init receives the handler object itself rather
 * than a pointer. Other wrappers use the resulting native handle through getPointer.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;

@JniWrapper
public class TrackerEventHandlerContainer extends NativeClass{

    /**
     * Read only through getPointer; no Java code here assigns it.
     */
    private long trackerEventHandler;

    public TrackerEventHandlerContainer(TrackerEventHandler trackerEventHandler) {
        init(trackerEventHandler);
    }

    @Override
    long getPointer() {
        return trackerEventHandler;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();

    private native void init(TrackerEventHandler trackerEventHandler);
}
