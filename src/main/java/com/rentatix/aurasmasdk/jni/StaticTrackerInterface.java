package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.Anchors;
import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

/**
 * Trivially manages the object required to tell an {@link com.rentatix.aurasmasdk.view.RentatixView}
 * to track a single image or overlay. This class is instantiated with the image to track
 * and an orientation for the image
 * <p/>
 * If an instance of this class is set to be the training manager for an {@link com.rentatix.aurasmasdk.view.RentatixView}
 * then no interaction with the trigger and aura stores is required. This is because the only
 * trigger being tracked is the one given to this class and the only stops/repeats that will
 * occur are the ones triggered by interaction with the drawn overlays.
 *
 *
 */
@JniWrapper
public class StaticTrackerInterface extends TrackerInterface {

    /**
     * Native pointer written by whichever init the constructor ran.
     */
    private long staticTrackerInterface;

    /**
     * Instantiates a new static tracker for a particular image to track.
     *
     * @param idRev             id and revision of the aura
     * @param auraStore         The {@link com.rentatix.aurasmasdk.jni.AuraStore} that contains the
     *                          aura which is being tracked
     * @param orientation       ::Orientation of the tracked trigger
     * @param triggerSize       Trigger size
     */
    public StaticTrackerInterface(String idRev, AuraStore auraStore, RentatixViewOrientation orientation, Size triggerSize) {
        // Tracks an aura from the store, so the store must stay alive for this tracker's lifetime.
        // The orientation enum and the Size are unpacked into ints.
        initAura(idRev, auraStore.getPointer(), orientation.getValue(), triggerSize.width, triggerSize.height);
    }

    /**
     * Instantiates a new static tracker for a particular image to track from an overlay
     *
     * @param overlayId         id and revision of the overlay
     * @param anchors           The {@link com.rentatix.aurasmasdk.Anchors} to use for the overlay.
     * @param orientation       ::Orientation of the tracked trigger
     * @param triggerSize       Trigger size
     * @param makeMovable       Makes this overlay movable.
     */
    public StaticTrackerInterface(String overlayId, Anchors anchors, RentatixViewOrientation orientation, Size triggerSize, boolean makeMovable) {
        // Tracks a single overlay. The Anchors object goes to native code as-is and no store is
        // involved.
        initOverlay(overlayId, anchors, orientation.getValue(), triggerSize.width, triggerSize.height, makeMovable);
    }

    /// @cond INT
    @Override
    long getPointer() {
        return staticTrackerInterface;
    }

    @Override
    public void destroy() { destroyNative(); }

    /// @endcond

    private native void initAura(String idRev, long auraStorePointer, int orientation, int triggerWidth, int triggerHeight);

    /**
     * Native setup for the overlay form.
     */
    private native void initOverlay(String overlayId, Anchors anchors, int orientation, int triggerWidth, int triggerHeight, boolean makeMovable);

    /**
     * Releases the native tracker.
     */
    private native void destroyNative();

    /**
     * Sets the background drawer used by this static tracker.
     */
    public void setBackgroundDrawer(TrainingBackgroundDrawer trainingBackgroundDrawer) {
        // Unpacks the drawer's native pointer for the native overload.
        setBackgroundDrawer(trainingBackgroundDrawer.getPointer());
    }

    /**
     * Public overload that takes the raw pointer. The pointer must come from a live
     * TrainingBackgroundDrawer.
     */
    public native void setBackgroundDrawer(long trainingBackgroundDrawerPointer);
}
