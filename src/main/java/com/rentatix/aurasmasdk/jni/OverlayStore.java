package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.BasicCouchObject;

import java.util.List;

/**
 *
 *The NDK overlay store - used for storing and copying augmentation data. Note that this overlay store is not the same as the overlay store for storing
 * overlay entities in memory outside the NDK.
 *
 */
@JniWrapper
public class OverlayStore extends NativeStore<Overlay>
{

    /**
     * Native pointer written by native init.
     */
    private long overlayStore;
    /**
     * Creates a new overlay store using rootStorageDir as the first path to look into for
     * storage of overlay data.
     *
     * @param rootStorageDir The first directory to check for overlay storage.
     */
    public OverlayStore(String rootStorageDir)
    {
        // rootStorageDir is only the first location checked for overlay data.
        init(rootStorageDir);
    }

    /// @cond INT

    @Override
    long getPointer() {
        return overlayStore;
    }

    /**
     * Releases the native store. DataEventHandler checks for a missing store before each add or
     * insert.
     */
    @Override
    public void destroy() { destroyNative(); }

    /// @endcond

    ///----------------------------------------------------------- <br/>
    ///                    PUBLIC OVERLAY STORE                     <br/>
    ///-----------------------------------------------------------
    /**
     * Adds an overlay via the Rentatix core
     * @param overlay The overlay to add
     */
    public native void add(Overlay overlay);

    /**
     * Checks if an overlay with this id is present.
     *
     * @param overlayId The ID to check for.
     * @return Whether or not a Overlay with the given ID is in the store.
     */
    public native boolean containsObjectWithId(String overlayId);

    /**
     * Get a list of all known ids for overlays
     * @return a list of ids
     */
    public native List<String> getAllIds();

    
    /**
     * Get the rev for an overlays by its overlay id
     * @param overlayId The overlay to get the rev for
     * @return the rev of the overlay
     */
    public native String getOverlayRev(String overlayId);

    /**
     * Attempts to delete any elements associated with the given id.
     *
     * @param id the overlay id to delete
     * @return Whether or not the object was actually deleted.
     */
    public native boolean attemptDelete(String id);

    /**
     * Get an overlay by its id
     * @param id the id of the overlay to get
     * @return an overlay data object
     */
    public native Overlay getById(String id);

    /**
     * @return A list of all the IDs and revisions for all the .aur's on the device.
     */
    public native List<BasicCouchObject> getAllIdRevs();

    ///-----------------------------------------------------------<br/>
    ///                     NATIVE OVERLAY STORE                   <br/>
    ///-----------------------------------------------------------<br/>
    /**
     * Inserts the bytes into the associated overlay
     * @param inputBytes The bytes of the overlay data to insert
     * @param id the overlay for which to insert the data
     * @param revision the revision of the overlay/id to insert
     */
    public native void insertOverlayData(byte[] inputBytes, String id, String revision);

    /**
     *inserts the bytes into the associated overlay data
     * @param id the overlay id for which to insert data
     * @param tempFile the temp file path with content to copy from
     * @param revision the revision of the overlay to copy data for
     * @param removeIncomplete remove incomplete
     */
    public native void copyAugmentationDataFromTempFile(String id, String tempFile, String revision, boolean removeIncomplete);

    /**
     * Get the data URLs used by an overlay.
     * @param couchOverlay The id of the overlay.
     * @return An array of the data URLs.
     */
    public native String[] getDataURLsForOverlay(String couchOverlay);


    /**
     * Native setup for the store, rooted at rootStorageDir.
     */
    private native void init(String rootStorageDir);
    /**
     * Releases the native store. The wrapper must not be used afterwards.
     */
    private native void destroyNative();
}
