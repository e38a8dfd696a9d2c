/*
 * Loads an offline data bundle from a caller's stream on the context's thread pool and reports the
 * outcome through a ResultHandler. The bundle is extracted to disk and its JSON sync result is
 * parsed with Jackson. The parsed result then drives a store update, a database update and a pass
 * that copies each overlay's bundled data or queues a download for it, before the extracted
 * directory is removed. One service is kept per RentatixContext in a static map. listAuras pages
 * through the aura ids recorded by the latest load, and both methods lock the same list.
 */
package com.rentatix.aurasmasdk;

import android.util.Log;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.CoreDownloadManager;
import com.rentatix.aurasmasdk.sync.SyncResults;
import com.rentatix.aurasmasdk.sync.UpdateDatabaseTask;
import com.rentatix.aurasmasdk.sync.UpdateStoresTask;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.ResourceLoader;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows loading in a bundle of Auras and Overlays outside of syncing
 */
@KeepFullSDK
public final class BundleService {

    private static final ALog LOG = new ALog("Bundle");
    private final RentatixContext rentatixContext;
    /**
     * Ids of auras that UpdateStoresTask reported as new during the most recent load to reach the
     * database update. The list is replaced whole rather than appended to, and it is guarded by
     * synchronizing on the list itself.
     */
    private final List<String> lastAurasAdded;
    /**
     * RentatixContext does not override equals or hashCode, so entries are keyed by context
     * identity. The map is read and written only inside the synchronized getService.
     */
    private static Map<RentatixContext, BundleService> contextToServiceMap = new HashMap<RentatixContext, BundleService>();

    private BundleService (RentatixContext rentatixContext) {
        this.rentatixContext = rentatixContext;
        this.lastAurasAdded = new ArrayList<String>();
    }
    
    /**
     * Get A BundleService instance for the specified RentatixContext
     */
    @KeepFullSDK
    public static synchronized BundleService getService(RentatixContext rentatixContext) throws RentatixException {
        // HashMap accepts a null key, so without this check a null context would silently get its
        // own service.
        if (null == rentatixContext) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }
        // Created lazily under the class lock, so repeated calls for the same context return the
        // same instance.
        BundleService bs = contextToServiceMap.get(rentatixContext);
        if (bs == null) {
            bs = new BundleService(rentatixContext);
            contextToServiceMap.put(rentatixContext, bs);
        }
        
        return bs;
    }


    /**
     * Load an Offline Data Bundle from a stream
     */
    @KeepFullSDK
    public void loadBundleFromStream(final InputStream fileInputStream,
                                     final ResultHandler<Boolean> callback) {
        // Runs on the Rentatix thread pool. callback must be non-null: it is called on every path,
        // including the catch.
        rentatixContext.postOnThreadingModel(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown here, from extraction, parsing or the tasks, is reported as
                // BUNDLE_FAILED by the catch below.
                try {
                    ResourceLoader.extractOfflineBundle(rentatixContext, fileInputStream);
                    // The caller's stream is closed here once extraction succeeds, so the caller
                    // must not reuse it.
                    fileInputStream.close();
                    File offlineData = ResourceLoader.getOfflineDataPath(rentatixContext);
                    File syncResultsFile = ResourceLoader.getOfflineJSON(offlineData);
                    if (!syncResultsFile.exists()) {
                        Log.e("Rentatix", "Failed to get Offline data - json does not exist");
                        callback.handleResult(false,
                                new RentatixException(null, null,
                                        RentatixErrorType.BUNDLE_JSON_FAILED));
                    }
                    else {

                        ObjectMapper jacksonMapper = new ObjectMapper();
                        // Fields in the JSON that SyncResults does not declare are ignored instead
                        // of failing the parse.
                        jacksonMapper.configure(
                                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                                false);
                        SyncResults bundleSyncResults = jacksonMapper.readValue(syncResultsFile, SyncResults.class);
                        ResourceLoader.deleteOfflineJSON(offlineData);

                        // Filled by the callbacks below while updateStoresTask.run() executes
                        // synchronously on this thread, because run() is called directly and not
                        // posted.
                        final List<String> newAuras = new ArrayList<String>();
                        final List<Overlay> newOverlays = new ArrayList<Overlay>();


                        UpdateStoresTask updateStoresTask = new UpdateStoresTask(
                                rentatixContext, bundleSyncResults, 
                                new UpdateStoresTask.NewAuraCallback() {
                                    @Override
                                    public void onNewAura(Aura aura) {
                                        newAuras.add(aura.getId());
                                    }
                                },
                                new UpdateStoresTask.NewOverlayCallback() {
                                    @Override
                                    public void onNewOverlay(Overlay overlay) {
                                        newOverlays.add(overlay);
                                        
                                    }
                                } );
                        // The order matters here. Stores go first so the callbacks fill both
                        // lists, then the database, then lastAurasAdded. The overlay pass reads
                        // files from offlineData, so it must run before removeDirectory.
                        updateStoresTask.run();

                        UpdateDatabaseTask updateDatabaseTask = new UpdateDatabaseTask(rentatixContext);
                        updateDatabaseTask.setSyncResults(bundleSyncResults);
                        updateDatabaseTask.run();

                        // Clearing and refilling under the lock means listAuras never sees a
                        // partly filled list.
                        synchronized (lastAurasAdded) {
                            lastAurasAdded.clear();
                            lastAurasAdded.addAll(newAuras);
                        }

                        InsertBundledOverlayDataIntoTrackerTask insertOverlayTask = new InsertBundledOverlayDataIntoTrackerTask(rentatixContext,newOverlays,offlineData);
                        insertOverlayTask.run();
                        
                        // Removes the extracted bundle only after the overlay pass has consumed
                        // its per-overlay files.
                        ResourceLoader.removeDirectory(offlineData);
                        callback.handleResult(true, null);
                    }

                }
                catch (Exception e) {
                    Log.e("Rentatix", "Offline data bundle exception: ", e);
                    callback.handleResult(false, new RentatixException(null, e, RentatixErrorType.BUNDLE_FAILED));
                }
            }
        });
    }

    /** List the Auras that were added from the last succesful call to loadBundleFromStream
        @param options list options including paging arguments
        @see ListOptions
    */
    @KeepFullSDK
    public void listAuras(final ListOptions options, final ResultHandler<List<String>> callback) {
        // Runs on the thread pool. The ids come back in the order the NewAuraCallback saw them.
        rentatixContext.postOnThreadingModel(new Runnable() {
            @Override
            public void run() {
                synchronized (lastAurasAdded) {
                    // For example, with 5 ids and skip 7 the result is empty. With skip 5 the else
                    // branch runs, computes a length of min(0, limit) = 0 and also returns an
                    // empty list.
                    if (lastAurasAdded.isEmpty() || lastAurasAdded.size() < options.getSkip()) {
                        callback.handleResult(new ArrayList<String>(0), null);
                    }
                    else {
                        // For example, with 10 ids, skip 4 and limit 3, min(6, 3) = 3, so the ids
                        // at indices 4, 5 and 6 are returned. With limit 20 the length is 6,
                        // giving indices 4 through 9.
                        final int lengthOfReturnArray = Math.min(lastAurasAdded.size() - options.getSkip(), options.getLimit());
                        List<String> returnArray = new ArrayList<String>(lengthOfReturnArray);
                        for (int i = options.getSkip(); i < options.getSkip() + lengthOfReturnArray; ++i) {
                            returnArray.add(lastAurasAdded.get(i));
                        }
                        callback.handleResult(returnArray, null);
                    }
                }
            }
        });
    }


    /**
     * For each overlay from a bundle, the task moves its bundled data file into the overlay store
     * when the bundle contains one. Otherwise it asks the download manager to preload that
     * overlay.
     */
    public static class InsertBundledOverlayDataIntoTrackerTask implements Runnable {
        private final List<Overlay> overlays;
        private final File offlineDataFile;
        private final RentatixContext rentatixContext;

        public InsertBundledOverlayDataIntoTrackerTask(RentatixContext rentatixContext,List<Overlay> overlays, File offlineData) {
            this.overlays = overlays;
            this.offlineDataFile = offlineData;
            this.rentatixContext = rentatixContext;
        }

        @Override
        public void run() {
            for (Overlay o : overlays) {
                // Returns a path to the overlay's data inside the extracted bundle, or null when
                // the bundle holds none for this id.
                String bundledOverlayDataFile = ResourceLoader.hasOfflineData(offlineDataFile, o.getId());
                if (null != bundledOverlayDataFile) {
                    // The copy is stored under the overlay's id and rev.
                    rentatixContext.getOverlayStore().copyAugmentationDataFromTempFile(
                            bundledOverlayDataFile,
                            o.getId(),
                            o.getRev(),
                            false );
                    // The bundled file is deleted after the copy.
                    File tempFile = new File(bundledOverlayDataFile);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                else {
                    // When the bundle has no data for the overlay, its data is fetched through the
                    // download manager instead.
                    final CoreDownloadManager downloadManager = rentatixContext.getCoreDownloadManager();
                    downloadManager.preloadOverlay(o.getId());
                }
            }         
        }

    }    
}
