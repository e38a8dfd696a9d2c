/*
 * Tracks a best-known device position in a shared instance. The constructor obtains a
 * LocationManager only when location permission is held, or the platform predates runtime
 * permissions, and the options allow GPS. Without a LocationManager every method does nothing and
 * the position stays null. After startLocationUpdates registers for network and GPS updates, each
 * callback picks the most accurate last-known fix across the enabled providers. It stores that fix
 * and passes it to the update handler.
 */
package com.rentatix.aurasmasdk.sensorsmeasurements;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.rentatix.aurasmasdk.GlobalOptions;

import java.util.List;

public class LocationMeasurement implements LocationListener {
	
	/** The shared instance to allow SDK to access in a controlled way*/
	private static volatile LocationMeasurement locationMeasurementSharedInstance;
	
	private LocationUpdateHandler locationUpdateHandler;
	final Context context;

	
	LocationManager locationManager;
	
	private Location lastLocation;
	
	private LocationMeasurement(Context context, GlobalOptions globalOptions){
		this.context = context;
		// Permission is checked only here, so granting it later does not change an existing
		// instance. Null options count as allowing GPS.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission(context)) && (globalOptions == null || globalOptions.shouldUseGPS())) {
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static boolean hasLocationPermission(final Context context) {
		// Either coarse or fine permission is enough.
		return (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/** Return the singleton LocationMeasurement, creating the instance
	 * if not previously created.
	 */
	public static LocationMeasurement getLocationMeasurementSharedInstance(Context context, GlobalOptions globalOptions) {
		if (null == locationMeasurementSharedInstance) {
			synchronized(LocationMeasurement.class) {
				if(null == locationMeasurementSharedInstance) {
					// Only the first call's context and options are used.
					locationMeasurementSharedInstance = new LocationMeasurement(context, globalOptions);
				}
			}
		}
		return(locationMeasurementSharedInstance);
	}
	
	public void setLocationUpdateHandler(LocationUpdateHandler locationUpdateHandler){
		this.locationUpdateHandler = locationUpdateHandler;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// The location passed in is not used; instead the last known fix of each enabled provider
		// is polled.
		if(locationManager != null) {
			List<String> providers = locationManager.getProviders(true);
			Location bestLocation = null;
			// Starting at 10,000,000 metres lets any real accuracy radius win. For example,
			// network at 30 m and GPS at 8 m picks GPS. Equal radii keep the provider listed
			// first, and fixes without an accuracy are skipped.
			float bestAccuracy = 10000000;
			if (providers != null && providers.size() > 0) {
				for (String thisProvider : providers) {
					Location thisLocation = locationManager.getLastKnownLocation(thisProvider);
					if (null != thisLocation && thisLocation.hasAccuracy()) {
						float thisAccuracy = thisLocation.getAccuracy();
						if (thisAccuracy < bestAccuracy) {
							bestAccuracy = thisAccuracy;
							bestLocation = thisLocation;
						}
					}
				}
			}
			// If no provider has a fix with an accuracy, the stored position becomes null and the
			// handler is called with null.
			lastLocation = bestLocation;
			if (locationUpdateHandler != null) {
				locationUpdateHandler.locationUpdated(lastLocation);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing is ever done with this callback
	}

	@Override
	public void onProviderEnabled(String provider) {
		// nothing is ever done with this callback
	}

	@Override
	public void onProviderDisabled(String provider) {
		// nothing is ever done with this callback
	}
	
	public Location getPosition() {
		return(lastLocation);
	}

	public void startLocationUpdates() {
		if(locationManager != null) {
			// Request updates every 20 seconds from each of the network
			// and GPS providers that is available.
			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
				// A 1-metre minimum distance applies alongside the interval. Callbacks use the
				// main looper, so onLocationChanged and the update handler run on the main thread.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20 * 1000, 1, this, Looper.getMainLooper());
			}
			if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20 * 1000, 1, this, Looper.getMainLooper());
			}
		}
	}

	public void stopLocationUpdates() {
		if(locationManager != null) {
			// Removes this listener from every provider it was registered with.
			locationManager.removeUpdates(this);
		}
	}

}
