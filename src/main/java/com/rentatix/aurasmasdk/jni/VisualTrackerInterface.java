package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.jni.interfaces.DetectionHandler;
import com.rentatix.aurasmasdk.util.Size;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
@JniWrapper
public class VisualTrackerInterface extends TrackerInterface {

    /**
     * Pointer to c++ VisualTrackerInterface.
     */
    @SuppressWarnings("WeakerAccess")
    private long visualTrackerInterface;
    // No Java code here reads or writes this field.
    private long serverDetectionRequestHandler;

    // Every wrapper passed in must still be live, because only its native pointer reaches init.
    public VisualTrackerInterface(TrackerEventHandlerContainer trackerEventHandler, Size cameraSize, TriggerStore triggerStore,
                           AuraStore auraStore, PoseCalculator poseCalculator, int initialScale, BufferingBackgroundDrawer bufferingBackgroundDrawer) {
        NativeCamera jniCamera = new NativeCamera(cameraSize);
        // The camera pointer goes second, between the handler and the trigger store. That order
        // must match the native init signature.
        init(trackerEventHandler.getPointer(), jniCamera.getPointer(), triggerStore.getPointer(), auraStore.getPointer(), poseCalculator.getPointer(), initialScale, bufferingBackgroundDrawer.getPointer());
        // The temporary camera lives only for the init call, so its pointer is valid only during
        // init. Destroying it before init would pass a freed pointer.
        jniCamera.destroy();
    }

    @Override
    long getPointer() {
        return visualTrackerInterface;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();

    private native void init(long trackerEventHandler, long camera, long triggerStore, long auraStore, long poseCalculator, int initialScale, long backgroundDrawer);

    /**
     * Whether the tracker allows detaching the aura that corresponds to the given trigger id.
     */
    public native boolean ableToDetachAura(String triggerId);

    public native void cleanupGL();

    /**
     * Sets the handler for server detection requests.
     */
    public native void setServerDetectionRequestHandler(DetectionHandler detectionHandler);

    // The width and height describe the frame in bytes. The timestamp is passed through unchanged.
    public native void updateTracker(byte[] bytes, int width, int height, boolean isCameraActiveCamera, double timeStamp);

    /**
     * Request an aura to be detached.
     * @param auraDrawGraphLeafId = the leaf ID of the aura to start drawing.
     * @return success.
     */
    public native boolean startDetachedAura(final String auraDrawGraphLeafId);

    /**
     * Request whichever aura to stop being displayed.
     */
    public native void stopDetachedAura();

    /**
     * Sets whether detaching auras is allowed.
     * @param availability - availability
     */
    public native void setDetachingAurasAvailability(boolean availability);

    /**
     * Sets the device location.
     *
     * @param lat latitude
     * @param lon longitude
     * @param alt altitude
     * @param acc accuracy
     */
    public native void setLocationInDegrees(double lat, double lon, double alt, double acc);

    /**
     * Sets the device rotation.
     *
     * @param Y Y-axis rotation in Radians
     * @param X X-axis rotation in Radians
     * @param Z Z-axis rotation in Radians
     * @param acc accuracy
     */
    public native void setRotationInRadians(double Y, double X, double Z, double acc);

    /**
     * Sets the device acceleration.
     *
     * @param X X-axis acceleration in m/s^2
     * @param Y Y-axis acceleration in m/s^2
     * @param Z Z-axis acceleration in m/s^2
     * @param acc accuracy
     */
    public native void setAccelerationInMPerS(double X, double Y, double Z, double acc);
}
