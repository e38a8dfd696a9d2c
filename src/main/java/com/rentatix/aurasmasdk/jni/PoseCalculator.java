package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.Size;

/**
 * Given a successful recognition of a training from a {@link com.rentatix.aurasmasdk.view.RentatixView}
 * this class is used to align trackers into drawable poses. Specifically an assessment will be
 * made about how best to fill up the provided camera's view with the matched trainings.
 * <p/>
 * Input and orientation information is specified to get the correct visual pose to fill
 * the screen using {@link #setFullscreenSize(float, float, float, float) setFullscreenSize} and
 * {@link #setFullscreenRotation(int) setFullscreenRotation}.
 *
 *
 */
@JniWrapper
public class PoseCalculator extends NativeClass {

    /**
     * Native pointer written by native init.
     */
    private long poseCalculator;

    /**
     * Like NativeDrawer, builds a temporary camera only to pass its pointer to native init.
     */
    public PoseCalculator(Size cameraSize) {
        NativeCamera nativeCamera = new NativeCamera(cameraSize);
        init(nativeCamera.getPointer());
        // Destroyed right after init, so the native calculator must not use cameraPointer
        // afterwards.
        nativeCamera.destroy();
    }

    /// @cond INT

    @Override
    long getPointer() {
        return poseCalculator;
    }

    /**
     * Releases the native calculator. The temporary camera is already gone.
     */
    @Override
    public void destroy() { destroyNative(); }

    /// @endcond

    private native void init(long cameraPointer);

    /**
     * Only destroy calls this.
     */
    private native void destroyNative();

    /**
     * The rotation, in degrees of the OpenGL context
     *
     * @param degrees The degrees to rotate. From 0 upwards.
     */
    public native void setFullscreenRotation(int degrees);

    /**
     * A camera "view" is taken to be the entire GL context. If the context is
     * contained in some larger space recognition results will reflect that the
     * view is not the full frame.
     * <p/>
     * E.g. If running in split screen view 50% of the frame will be occupied by other images
     * and as such the GL view will be offset to the second window of data. The pixel offset
     * and dimensions of the view (returned from the
     * {@link com.rentatix.aurasmasdk.view.RentatixView}) must be given here.
     *
     * @param offsetX Pixel offset into the frame for the left hand side of the view (0 for full frame)
     * @param offsetY Pixel offset into the frame for the top of the view (0 for full frame)
     * @param width   Width of the view in pixels (frame width for full frame)
     * @param height  Height of the view in pixels (frame height for full frame)
     */
    public native void setFullscreenSize(float offsetX, float offsetY, float width, float height);
}
