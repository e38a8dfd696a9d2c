/*
 * Receives each newly chosen position, which is null when no provider has a usable fix.
 */
package com.rentatix.aurasmasdk.sensorsmeasurements;

import android.location.Location;

public interface LocationUpdateHandler {

	void locationUpdated(Location lastLocation);

}
