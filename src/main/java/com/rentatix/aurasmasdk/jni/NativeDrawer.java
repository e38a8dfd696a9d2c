package com.rentatix.aurasmasdk.jni;

import android.util.Pair;

import com.rentatix.aurasmasdk.DataInjectionResult;
import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.Size;

import java.util.List;

/**
 * Drawer ndk augmentation class, provides access to methods that access native- such as inserting data and setting configs.
 *
 *
 */
@JniWrapper
public class NativeDrawer extends NativeClass {

    /**
     * Native pointer written by native init.
     */
    private long drawer;


    /**
     * Initialise the drawer ndk augmentation wrapper class, used for calling native implementation methods
     */
    public NativeDrawer(RentatixViewTrackerInterface rentatixViewTrackerInterface, TrackerEventHandlerContainer trackerEventHandlerContainer, Size perspectiveSize, AugmentationEventQueue augmentationEventQueue, AugmentationRestaurant augmentationRestaurant) {
        // Creates native camera wrapper object
        NativeCamera nativeCamera = new NativeCamera(perspectiveSize);
        // The camera lives only for this call and is destroyed right after init. The native drawer
        // must not use cameraPointer after init returns.
        init(rentatixViewTrackerInterface.getPointer(), trackerEventHandlerContainer.getPointer(), nativeCamera.getPointer(), augmentationEventQueue.getPointer(), augmentationRestaurant.getPointer());
        // Clean up native camera object
        nativeCamera.destroy();
    }

    ///  @cond INT
    @Override
    long getPointer() {
        // Other wrappers in this package pass this pointer to their native init.
        return drawer;
    }

    @Override
    public void destroy() {
        // After this the drawer can no longer be used. Call cleanupGL on the GL thread for GL
        // resources.
        destroyNative();
    }

    /// @endcond


    /**
     * Setup the GL camera using the values provided.
     *
     * @param width           the frame width
     * @param height          the frame height
     * @param perspectiveSize the perspective size
     * @param targetOrientation    the current target orientation from ::Rotation
     *
     * Note: This must only be called in the native GL thread
     */
    public void setupGlCamera(int width, int height, Size perspectiveSize, int targetOrientation){
        // Unpacks the Size into ints for the native overload. The same GL thread rule applies.
        setupGlCamera(width, height, perspectiveSize.width,  perspectiveSize.height, targetOrientation);
    }

    /**
     * Clean up any OpenGL allocated data.
     */
    public native void cleanupGL();

    /**
     * Updates and draws the Rentatix content obtained from the last call to the
     * {@link TrackerInterface}'s update method.
     *
     * @param renderMode    the current rendering mode
     * @param skipPreviousUpdate    Prevent skipping of the update of the two but last frames
     * @return True if a frame was drawn, false otherwise
     *
     * Note: This must only be called in the native GL thread
     */
    public native boolean drawAugmentations(int renderMode, boolean skipPreviousUpdate);

    /**
     * Get the overlays on the stage. These are tracked by their auraId and not revision. i.e. if
     * there was previously a overlay "1.2" and now the latest joined version is "1.3" this will return
     * overlay "1.3" to include in the list.
     *
     * @return The auraId's of the overlays on the stage.
     */
    public native List<String> getDrawnAuraIds();

    /**
     * Insert an asset into a running aura.
     *
     * @param trackedAuraIdRev The aura to insert the asset into. This is tracked by id not rev so if
     *                         you provide an overlay id "1" play will be stopped for all overlays
     *                         with idRev "1.x"
     * @param remoteUri        The URI for the asset to replace.
     * @param isVideo          Whether the asset is a video.
     * @param assetUri         The new asset to use.
     * @return A DataInjectionResult stating if it worked or not and why.
     */
    public native DataInjectionResult insertAssetIntoAura(String trackedAuraIdRev, String remoteUri, boolean isVideo, String assetUri);


    /**
     * Insert string data into a running aura.
     *
     * @param trackedAuraIdRev The aura to insert the data into. This is tracked by id not rev so if 
     *                         you provide an overlay id "1" play will be stopped for all overlays
     *                         with idRev "1.x"
     * @param data             The data to insert.
     * @return A DataInjectionResult stating if it worked or not and why.
     */
    public native DataInjectionResult insertDataToAura(String trackedAuraIdRev, String data);

    /**
     * Sets the camera drawer in drag mode or not. When true it will not animate the camera.
     */
    public native void setDragMode(boolean enabled);

    /**
     * Native initialisation of the drawer.
     *
     * @param rentatixViewTrackerPointer      The view tracker interface to draw for
     * @param trackerEventHandlerPointer     The event handler to use
     * @param cameraPointer                  The camera that this augmentation is drawn from
     * @param augmentationEventQueuePointer  The augmentation event queue this will post to
     * @param augmentationRestaurantPointer  The augmentation restaurant to use
     */
    private native void init(long rentatixViewTrackerPointer, long trackerEventHandlerPointer, long cameraPointer, long augmentationEventQueuePointer, long augmentationRestaurantPointer);

    /**
     * Clean up; the drawer will no longer be usable
     */
    private native void destroyNative();

    /**
     * Internal method to setup the GL camera
     */
    private native void setupGlCamera(int width, int height, int perspectiveWidth, int perspectiveHeight, int targetOrientation);

    /**
     * Interal method to get anchors from the drawer
     * @param anchorsOut  not used outside the sdk
     * @return if there are anchors
     */
    private native boolean getAnchors(double[] anchorsOut);

    /**
     * internal method to get anchors from the drawer
     * @return anchor coordinates
     */
    public Pair<Boolean, double[]> getAnchors(){
        // The native call fills exactly 9 values. The array is always returned, but its contents
        // count only when the first value of the pair is true.
        double[] anchors = new double[9];
        boolean anchorsExist = getAnchors(anchors);
        return Pair.create(anchorsExist, anchors);
    }
}
