package com.rentatix.rentatix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.exceptions.LocationNotFoundException;

/**
 * The device's location for the older version: it hands on to the main SDK's shared LocationMeasurement.
 */
public final class LocationProvider {

    private final Context context;
    private final LocationMeasurement measurement;

    public LocationProvider(Context context) {
        this.context = context;
        measurement = LocationMeasurement.getLocationMeasurementSharedInstance(context,
                RentatixContextHolder.getGlobalOptions(context));
    }

    /**
     * Asks the network and GPS providers for updates.
     */
    public void start() {
        measurement.startLocationUpdates();
    }

    public void startUpdates() {
        start();
    }

    public void stop() {
        measurement.stopLocationUpdates();
    }

    public void stopUpdates() {
        stop();
    }

    /**
     * Whether the device's location services (GPS or network) are on.
     */
    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Whether the updates have given a fix.
     */
    public boolean isLocationAvailable() {
        return measurement.getPosition() != null;
    }

    /**
     * The latest fix that the updates gave.
     *
     * @throws LocationNotFoundException before the first
     */
    public Location getLocation() throws LocationNotFoundException {
        Location location = measurement.getPosition();
        if (location == null) {
            throw new LocationNotFoundException();
        }
        return location;
    }

    /**
     * The latest fix that the location updates gave, or null before the first.
     */
    public LatLong getLastLocation() {
        Location location = measurement.getPosition();
        return location == null ? null : new LatLong(location.getLatitude(), location.getLongitude());
    }
}
