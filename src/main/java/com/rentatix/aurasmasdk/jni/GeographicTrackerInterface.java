package com.rentatix.aurasmasdk.jni;

import android.location.Location;

import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationUpdateHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Represents a Tracker interface that tracks geographic auras.
 * The tracker receives location updates from the {@link LocationMeasurement} passed to the
 * {@link #GeographicTrackerInterface(TrackerEventHandlerContainer, LocationMeasurement, TriggerStore, AuraStore, PoseCalculator, BufferingBackgroundDrawer, List)} constructor
 * and is additionally updated periodically with {@link #updateGeographicTracker()}.
 */
@JniWrapper
public class GeographicTrackerInterface extends TrackerInterface implements LocationUpdateHandler {

    //tracker update interval 5 seconds
    private static final int GEOUPDATE_INTERVAL = 5;

    /**
     * Single-thread scheduler owned by this tracker. It is shut down in destroy.
     */
    private ScheduledExecutorService scheduledGeographicUpdateWorker;
    private long geographicTrackerInterface;
    private LocationMeasurement locationManager;
    // Guarded by this; set once the native tracker is released.
    private boolean destroyed;

    /**
     * Native init runs first, then this object registers as the location handler, then periodic
     * updates start. A null viewedTriggers becomes an empty list, so native code never receives
     * null.
     */
    public GeographicTrackerInterface(TrackerEventHandlerContainer trackerEventHandlerContainer, LocationMeasurement locationManager, TriggerStore triggerStore, AuraStore auraStore,
                                      PoseCalculator poseCalculator, BufferingBackgroundDrawer backgroundDrawer, List<String> viewedTriggers) {
        //native init
        init(trackerEventHandlerContainer.getPointer(), triggerStore.getPointer(),
                auraStore.getPointer(), poseCalculator.getPointer(), backgroundDrawer.getPointer(), viewedTriggers == null ? new ArrayList<String>(0) : viewedTriggers);

        //save field
        this.locationManager = locationManager;
        // From here on, locationUpdated can be called before the periodic worker exists.
        locationManager.setLocationUpdateHandler(this);

        //setup periodic update of tracking information (at 5 second interval)
        scheduledGeographicUpdateWorker = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay means the next run starts 5 seconds after the previous one ends, so slow
        // updates never overlap. The first run happens 5 seconds after construction.
        scheduledGeographicUpdateWorker.scheduleWithFixedDelay(
                new Runnable() {

                    @Override
                    public void run() {
                        updateGeographicTracker();
                    }
                }, GEOUPDATE_INTERVAL, GEOUPDATE_INTERVAL, TimeUnit.SECONDS);

    }

    /// @cond INT

    @Override
    long getPointer() {
        return geographicTrackerInterface;
    }

    @Override
    public void destroy() {
        // The worker stops and the handler is detached before the native tracker is released, so
        // no update reaches a destroyed tracker.
        scheduledGeographicUpdateWorker.shutdownNow();
        locationManager.setLocationUpdateHandler(null);
        synchronized (this) {
            destroyed = true;
            destroyNative();
        }
    }

    /// @endcond

    /**
     * Passes the new location to the tracker and then updates it using {@link #updateGeographicTracker()}
     */
    @Override
    public synchronized void locationUpdated(Location location) {
        // Synchronized, like updateGeographicTracker, so storing a location and the update that
        // follows do not interleave with the periodic update. The float accuracy is widened to
        // double.
        if (destroyed) {
            return;
        }
        updateGeographicLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        updateGeographicTracker();
    }

    /**
     * Get all the geographic aura IDs possible at the time of calling
     *
     * @return The Id of all the geographic auras
     */
    public native List<String> getAvailableGeographicAuras();

    /**
     * Set whether the geographic tracker can detach an aura
     *
     * @param enableDetaching       if set to true, the Aura would be detached when the user leaves the geographic area
     */
    public native void setDetachingAurasAvailability(boolean enableDetaching);

    /**
     * If an aura was attached due to detection of a geographic location this method will forcibly detach.
     */
    public native void stopDetachedAura();

    /**
     * Native initialisation using the pointers of the given components.
     */
    private native void init(long trackerEventHandlerPointer, long triggerStore, long auraStore,
                             long poseCalculatorPointer, long bufferingBackgroundDrawerPointer, List<String> viewedTriggers);

    /**
     * Releases the native tracker.
     */
    private native void destroyNative();

    /**
     * Starts an attach and detach aura if the geographic tracker detects it
     */
    private native void startGeographicAuraNative(String geoAuraId);

    /**
     * Only records the position. The tracker applies it on the next updateGeographicTrackerNative
     * call.
     */
    private native void updateGeographicLocation(double latitude, double longitude, double accuracy);

    /**
     * Update the tracker with the location information provided with
     * {@link #updateGeographicLocation(double, double, double) updateGeographicLocation}.
     */
    private native void updateGeographicTrackerNative();


    /**
     * Starts an attach and detach aura if the geographic tracker detects it
     */
    public void startGeographicAura(String geoAuraId) {
        // An immediate update follows, so the aura does not wait up to 5 seconds for the periodic
        // run.
        startGeographicAuraNative(geoAuraId);
        //kick off a geo update to ensure that the aura is shown
        updateGeographicTracker();
    }

    /**
     * Update the tracker with the location information provided with
     * {@link #updateGeographicLocation(double, double, double) updateGeographicLocation}.
     */
    public synchronized void updateGeographicTracker() {
        // The lock is shared with locationUpdated, so periodic and location-driven updates run one
        // at a time.
        if (destroyed) {
            return;
        }
        updateGeographicTrackerNative();
    }

}
