package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.request.PostFormJsonRequest;
import com.rentatix.aurasmasdk.localcontent.LocalContentCache;
import com.rentatix.aurasmasdk.matching.MatchingHelper;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.sync.SyncResults;
import com.rentatix.aurasmasdk.sync.UpdateDatabaseTask;
import com.rentatix.aurasmasdk.sync.UpdateStoresTask;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One service exists per RentatixContext. All syncs run on a single scheduled thread. Each finished
 * SyncTask schedules the next one through the callback, so syncing continues until stop() shuts
 * the worker down.
 */
@KeepBasicSDK
/**
 * <p>The sync service is responsible for continuously updating the local
 * cache of data (such as <a>Aura</a>s, <a>Trigger</a>s and overlays).
 * The service will automatically handle the updating at regular
 * intervals.</p>
 */
public final class SyncService {

    private static final ALog LOG = new ALog("SyncService");

    /**
     * Used only after a pass whose response held no auras, triggers or overlays. 300 seconds is 5
     * minutes.
     */
    private static final int REFRESH_INTERVAL = 300; // In seconds - how often to refresh the local cache of data
    /**
     * Used whenever a pass ends in any exception, including a network failure or an interrupt.
     */
    private static final int FAIL_REFRESH_INTERVAL = 60; // In seconds - how often to retry if there's been an unexpected error

    // Constants for active data downloading
    private static final String INCLUDE_MODEL_DATA = "true";
    private static final String INCLUDE_DOCS = "true";
    private static final String INCLUDE_THUMBNAILS = "false";
    /**
     * Not a flag value. When the context's user agent name equals this string, includeSupers is
     * sent as "false"; for any other name it is "true".
     */
    private static final String INCLUDE_SUPERS_EXCLUSION = "Rentatix";
    /**
     * Sent as the "limit" parameter of each activeData request. Any non-empty response starts the
     * next request straight away, so changes arrive over repeated passes.
     */
    private static final String ACTIVE_DATA_DOWNLOAD_LIMIT = "20";
    private static final String INCLUDE_OVERLAYS = "true";
    /**
     * Degrees, sent as "distance" only when a position is known. 0.015 degrees of latitude is
     * about 111 km × 0.015 ≈ 1.7 km.
     */
    private static final String DEFAULT_RADIUS_DEGREE = "0.015";

    // Map of the service as a singleton for each context, this is populated
    // from the getService method with the contexts being passed
    private static Map<RentatixContext, SyncService> contextToServiceMap = new HashMap<RentatixContext, SyncService>();

    // The safe context passed to the sync service on creation
    private final RentatixContext rentatixContext;
    // The task used at the end of a sync to update the recents database
    private UpdateDatabaseTask updateDatabaseTask;
    // Boolean regarding predownloading overlays, true unless
    // flag has been passed disabling it
    private boolean preDownloadOverlayData = true;
    // Instance of the location manager passed to each sync task
    private LocationMeasurement locationManager;
    // The worker used to invoke any sync actions
    private ScheduledExecutorService scheduledSyncWorker;
    // Latch used to pause the sync task if stop is called
    private CountDownLatch pauseLatch = new CountDownLatch(0);
    // Boolean denoting if the sync service is currently running
    private volatile boolean isRunning = false;

    // Callback interface between the tasks that will be run
    // and this service to coordinate the above workers
    private SyncTask.SyncTaskCallback callback = new SyncTask.SyncTaskCallback() {

        // Each pass schedules its own successor, passing this same callback on to it.
        @Override
        public void onCompleted(boolean finishedSyncing) {

            // True only when the last response contained no auras, triggers or overlays.
            if (finishedSyncing) {

                // The sync has finished, set the worker to wait REFRESH_INTERVAL before starting the task again
                scheduledSyncWorker.schedule(new SyncTask(rentatixContext, this, updateDatabaseTask, locationManager, preDownloadOverlayData), REFRESH_INTERVAL, TimeUnit.SECONDS);

            } else {

                // The sync has not finished, set the worker to start the task again immediately
                scheduledSyncWorker.schedule(new SyncTask(rentatixContext, this, updateDatabaseTask, locationManager, preDownloadOverlayData), 0, TimeUnit.SECONDS);
            }
        }

        @Override
        public void onException(Exception ex) {

            // If an exception has been caught, set the sync to try
            // again after FAIL_REFRESH_INTERVAL seconds
            scheduledSyncWorker.schedule(new SyncTask(rentatixContext, this, updateDatabaseTask, locationManager, preDownloadOverlayData), FAIL_REFRESH_INTERVAL, TimeUnit.SECONDS);
        }

        // Reads the pauseLatch field on every call, so it waits on whichever latch stop() or
        // start() last set. It returns at once while the count is zero.
        @Override
        public void awaitOnPauseLatch() throws InterruptedException {

            pauseLatch.await();
        }
    };

    /**
     * Private constructor. SDK developers must call getService()
     *
     * @param context     Safe {@link com.rentatix.aurasmasdk.RentatixContext}
     */
    private SyncService(RentatixContext context) {

        rentatixContext = context;
        updateDatabaseTask = new UpdateDatabaseTask(rentatixContext);
        locationManager = LocationMeasurement.getLocationMeasurementSharedInstance(rentatixContext.getAndroidContext(), rentatixContext.getGlobalOptions());
    }

    /**
     * Constructor for testing purposes
     *
     * @param context             Safe {@link com.rentatix.aurasmasdk.RentatixContext}
     * @param locationMeasurement Instance of {@link LocationMeasurement}
     */
    @IncreasedVisibilityForTests
    protected SyncService (RentatixContext context, LocationMeasurement locationMeasurement) {

        // Uses the supplied LocationMeasurement in place of the shared instance.
        // updateDatabaseTask is not created by this constructor.
        rentatixContext = context;
        locationManager = locationMeasurement;
    }

    /**
     * <p>Returns the singleton instance for this manager.</p>
     *
     * @param rentatixContext    Safe {@link com.rentatix.aurasmasdk.RentatixContext}
     * @return {@link com.rentatix.aurasmasdk.SyncService}
     * @throws RentatixException
     */
    @KeepBasicSDK
    public static synchronized SyncService getService(RentatixContext rentatixContext) throws RentatixException {

        if (rentatixContext == null) {

            throw new RentatixException((String) null, new NullPointerException("rentatixContext is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        // Keyed by the context object. Nothing in this class removes entries, so each service and
        // its context stay referenced once created.
        SyncService result = contextToServiceMap.get(rentatixContext);

        if (result != null) {

            return result;
        }

        result = new SyncService(rentatixContext);
        contextToServiceMap.put(rentatixContext, result);
        return result;
    }

    /**
     * <p>Select whether the sync service is currently running.</p>
     *
     * @return Boolean describing if the sync service is running.
     */
    @KeepBasicSDK
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * <p>Starts a sync immediately.
     * If the sync service is not running, it is started.</p>
     */
    @KeepBasicSDK
    public synchronized void syncNow() {

        // When already running, this adds an extra immediate task alongside the one the callback
        // has already scheduled.
        if (!isRunning()) {

            // Sync isn't running, start it up and it will automatically
            // invoke a sync
            start();

        } else {

            // Sync is currently running, add a scheduled task that will
            // be invoked immediately and repeated until caught up, without joining the periodic chain
            scheduledSyncWorker.schedule(new SyncTask(rentatixContext, new SyncTask.SyncTaskCallback() {
                @Override
                public void onCompleted(boolean finishedSyncing) {
                    if (!finishedSyncing) {
                        scheduledSyncWorker.schedule(new SyncTask(rentatixContext, this, updateDatabaseTask, locationManager, preDownloadOverlayData), 0, TimeUnit.SECONDS);
                    }
                }

                @Override
                public void onException(Exception ex) {
                }

                @Override
                public void awaitOnPauseLatch() throws InterruptedException {
                    callback.awaitOnPauseLatch();
                }
            }, updateDatabaseTask, locationManager, preDownloadOverlayData), 0, TimeUnit.SECONDS);
        }
    }

    /**
     * <p>Starts the sync service. No guarantees on thread.</p>
     */
    @KeepBasicSDK
    public synchronized void start() {

        // Read if the GlobalOptions has an override on preDownloading overlays
        preDownloadOverlayData = !(rentatixContext.getGlobalOptions() != null && rentatixContext.getGlobalOptions().hasDisabledPreDownloadingOverlayData());

        // Only start the sync service if it is not running
        if (!isRunning()) {

            // preDownloadOverlayData is re-read on every start() call, even while running. Tasks
            // that already exist keep the value they were built with; tasks the callback builds
            // later pick up the new one. The first task is scheduled before the latch is opened,
            // so it waits in awaitOnPauseLatch until countDown releases it.
            isRunning = true;

            // After stop() the old executor is shut down and would refuse new tasks, so a fresh
            // single-thread executor replaces it.
            if ((scheduledSyncWorker == null) || scheduledSyncWorker.isShutdown()) {

                // Creates a single threaded scheduled executor
                scheduledSyncWorker = Executors.newSingleThreadScheduledExecutor();
            }

            // Invokes an immediate sync task
            scheduledSyncWorker.schedule(new SyncTask(rentatixContext, callback, updateDatabaseTask, locationManager, preDownloadOverlayData), 0, TimeUnit.SECONDS);

            // Starts the location updates
            locationManager.startLocationUpdates();

            // Opens the sync gates
            pauseLatch.countDown();
        }
    }

    /**
     * <p>Stops the sync service from continuously running.
     * Running syncs are interrupted and given a short time to terminate.
     * This is a no-op if the service is not running.</p>
     *
     * @return True if the sync service finished the currently running tasks.
     */
    @KeepBasicSDK
    public synchronized boolean stop() throws InterruptedException {

        // Stays true when the service was not running, making stop() a no-op that reports success.
        boolean didStop = true;

        // Only stop the service if it is running
        if (isRunning()) {

            // Didn't stop, so set this to false
            didStop = false;

            // Locks the sync gates
            pauseLatch = new CountDownLatch(1);

            // Stops the scheduled sync worker
            if ((scheduledSyncWorker != null) && !scheduledSyncWorker.isShutdown()) {

                // The latch is closed before the interrupt. A task that gets past its current
                // blocking point then halts at its next checkpoint instead of going on to the next
                // step.
                scheduledSyncWorker.shutdownNow();
                // Waits at most 500 ms. On timeout didStop is false, but the service is marked as
                // not running and location updates are stopped either way.
                didStop = scheduledSyncWorker.awaitTermination(500, TimeUnit.MILLISECONDS);
            }

            // Stops the location manager
            locationManager.stopLocationUpdates();

            // The worker is shut down either way, so set this to be not running
            isRunning = false;
        }

        return didStop;
    }

    /**
     * One sync pass: read local revisions, post them to the server, apply the response, then
     * report through the callback. The overlay flag is fixed when the task is constructed.
     */
    @IncreasedVisibilityForTests
    protected static class SyncTask implements Runnable {

        private final RentatixContext internalRentatixContext;
        private UpdateDatabaseTask updateDatabaseTask;
        private SyncTaskCallback callback;
        private LocationMeasurement locationManager;
        private boolean preDownloadOverlayData;

        /**
         * @param rentatixContext      Safe {@link com.rentatix.aurasmasdk.RentatixContext}
         * @param callback            Interface to pass information back to the service
         * @param updateDatabaseTask  Task that will update the database
         * @param locationManager     {@link com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement} instance
         * @param preDownloadOverlays Boolean denoting if overlays should be pre-downloaded
         */
        protected SyncTask(RentatixContext rentatixContext, SyncTaskCallback callback,
                           UpdateDatabaseTask updateDatabaseTask, LocationMeasurement locationManager,
                           boolean preDownloadOverlays) {

            this.internalRentatixContext = rentatixContext;
            this.updateDatabaseTask = updateDatabaseTask;
            this.callback = callback;
            this.locationManager = locationManager;
            this.preDownloadOverlayData = preDownloadOverlays;
        }

        /**
         * Method designed to syncronously invoke the request to the server for
         * up to date local targets.
         */
        @Override
        public void run() {

            // Everything is inside the try, so any failure ends in onException, which schedules a
            // retry. awaitOnPauseLatch is checked twice: before reading the stores and again
            // before building the request.
            try {

                // Pause here if the sync service is waiting to stop
                callback.awaitOnPauseLatch();

                // Returns revision hints for current items in stores
                List<BasicCouchObject> auras = this.internalRentatixContext.getAuraStore().getAllIdRevs();
                List<BasicCouchObject> triggers = this.internalRentatixContext.getTriggerStore().getAllIdRevs();
                List<BasicCouchObject> overlays = this.internalRentatixContext.getOverlayStore().getAllIdRevs();

                // Pause here again if the sync service is waiting to stop
                callback.awaitOnPauseLatch();

                // Set up a request with information about current data downloaded
                PostFormJsonRequest<SyncResults> syncRequest =
                        new PostFormJsonRequest<SyncResults>(TypeFactory.defaultInstance().uncheckedSimpleType(SyncResults.class));
                syncRequest.setRentatixServerType(ServerType.PHONE);
                syncRequest.setEndpoint("/phone/activeData");
                syncRequest.addParam("includeModelData", INCLUDE_MODEL_DATA);
                syncRequest.addParam("includeDocs", INCLUDE_DOCS);
                syncRequest.addParam("includeThumbnails", INCLUDE_THUMBNAILS);
                syncRequest.addParam("includeOverlays", INCLUDE_OVERLAYS);
                // Only the exact user agent name in INCLUDE_SUPERS_EXCLUSION turns this off.
                syncRequest.addParam("includeSupers", INCLUDE_SUPERS_EXCLUSION.equals(internalRentatixContext.getUseragentName()) ? "false" : "true");
                syncRequest.addParam("limit", ACTIVE_DATA_DOWNLOAD_LIMIT);

                // Adds the position and search radius in degrees, if the lat/long position exists
                if ((this.locationManager != null) && (this.locationManager.getPosition() != null)) {

                    syncRequest.addParam("latitude", Double.toString(this.locationManager.getPosition().getLatitude()));
                    syncRequest.addParam("longitude", Double.toString(this.locationManager.getPosition().getLongitude()));
                    // The distance is only meaningful with a position, e.g. latitude=51.5,
                    // longitude=-0.12, distance=0.015.
                    syncRequest.addParam("distance", DEFAULT_RADIUS_DEGREE);
                }

                // If the targeting service is in use, add this to the request
                JSONObject targetParams = TargetingService.getTargeting(internalRentatixContext);
                // Omitted when no targeting is stored or the stored JSON cannot be parsed.
                if (targetParams != null) {

                    syncRequest.addParam("segment", targetParams.toString());
                }

                // Add each aura, trigger and overlay id and revision hint to request
                for (BasicCouchObject aura : auras) {

                    // The prefix keeps aura, trigger and overlay ids apart in one parameter set.
                    // For example, aura id "x1" at revision "3-ab" is sent as a_x1=3-ab.
                    syncRequest.addParam(String.format("a_%1$s", aura.getId()), aura.getRev());
                }

                for (BasicCouchObject trigger : triggers) {

                    syncRequest.addParam(String.format("t_%1$s", trigger.getId()), trigger.getRev());
                }

                for (BasicCouchObject overlay : overlays) {

                    syncRequest.addParam(String.format("o_%1$s", overlay.getId()), overlay.getRev());
                }

                // Sync request to the server will now be sent
                SyncResults activeDataResponse =
                        this.internalRentatixContext.getClient().<SyncResults>submit(syncRequest).get();

                // Once sync has finished, if the service has stopped then don't try to process the results
                if (Thread.interrupted()) {

                    // Thread.interrupted() clears the flag. The exception lands in the catch below
                    // and becomes an onException call.
                    throw new InterruptedException("Interrupted after sync response.");
                }

                // Clear the inactive and deleted data from the matching cache
                // and from the local cache
                MatchingHelper.filterOutCachedDataFromInvaldList(this.internalRentatixContext.getMatchingCache(), activeDataResponse.inactive);
                MatchingHelper.filterOutCachedDataFromInvaldList(this.internalRentatixContext.getMatchingCache(), activeDataResponse.deleted);
                LocalContentCache.filterOutCachedDataFromInvaldList(this.internalRentatixContext.localContentCache(), activeDataResponse.inactive);
                LocalContentCache.filterOutCachedDataFromInvaldList(this.internalRentatixContext.localContentCache(), activeDataResponse.deleted);

                // Update the local stores, preloading new overlays if enabled
                UpdateStoresTask updateStoresTask = new UpdateStoresTask(internalRentatixContext, activeDataResponse, null, new UpdateStoresTask.NewOverlayCallback() {
                    @Override
                    public void onNewOverlay(Overlay overlay) {


                        // Reads the task's own flag, fixed when this task was constructed, not the
                        // service's current value.
                        if (preDownloadOverlayData) {

                            internalRentatixContext.getCoreDownloadManager().preloadOverlay(overlay.getId());
                        }
                    }
                });
                // Called directly, so store updates run on the sync thread before the recents
                // database is updated.
                updateStoresTask.run();

                // Update the database on recent items
                this.updateDatabaseTask.setSyncResults(activeDataResponse);
                // setSyncResults must come before run() so the database task works on this pass's
                // response.
                this.updateDatabaseTask.run();

                // Depending on the changes returned from the server we can decide when to
                // invoke the next sync. If we know there are more changes then we do not want
                // to wait REFRESH_INTERVAL.
                boolean hasReachedUpToDateView = true;

                // Any returned item means more changes may be pending, so the next pass runs
                // immediately. Only an empty response waits REFRESH_INTERVAL.
                if ((activeDataResponse.auras.size() > 0) ||
                        (activeDataResponse.triggers.size() > 0) ||
                        (activeDataResponse.overlays.size() > 0)) {

                    hasReachedUpToDateView = false;
                }

                this.callback.onCompleted(hasReachedUpToDateView);

            // Catch any exceptions and report them if possible
            } catch (Exception ex) {

                LOG.error("SyncService exception", ex);

                // The callback is whatever was passed to the constructor, so it is checked before
                // reporting.
                if (this.callback != null) {

                    this.callback.onException(ex);
                }

            }
        }

        /**
         * Interface to allow callback between sync task and service
         */
        @IncreasedVisibilityForTests
        interface SyncTaskCallback {

            /**
             * Called when sync task has finished.
             *
             * @param finishedSyncing True if the sync has caught up with the
             *                        server.
             */
            void onCompleted(boolean finishedSyncing);

            /**
             * Called if any exceptions occured during the task.
             *
             * @param ex Exception thrown during sync.
             */
            void onException(Exception ex);

            /**
             * Synchronously wait for any pause latch to clear.
             *
             * @throws InterruptedException
             */
            void awaitOnPauseLatch() throws InterruptedException;
        }
    }
}
