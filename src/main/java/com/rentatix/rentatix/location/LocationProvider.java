package com.rentatix.rentatix.location;

import android.content.Context;
import android.location.Location;

import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.util.LatLong;

/**
 * The device's location for the older version: it hands on to the main SDK's shared LocationMeasurement.
 */
public final class LocationProvider {

    private final LocationMeasurement measurement;

    public LocationProvider(Context context) {
        measurement = LocationMeasurement.getLocationMeasurementSharedInstance(context,
                RentatixContextHolder.getGlobalOptions(context));
    }

    /**
     * The latest fix that the location updates gave, or null before the first.
     */
    public LatLong getLastLocation() {
        Location location = measurement.getPosition();
        return location == null ? null : new LatLong(location.getLatitude(), location.getLongitude());
    }
}
