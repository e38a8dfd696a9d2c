/*
 * Records the device orientation in degrees in a shared listener and can snap it to the nearest
 * quarter turn. The first get call creates the listener and enables it. destroy disables it and
 * clears the shared field, so the next get creates a fresh one.
 */
package com.rentatix.aurasmasdk.sensorsmeasurements;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationMeasurement extends OrientationEventListener {
	
	/** The shared instance to allow SDK to access in a controlled way*/
	private static volatile OrientationMeasurement orientationMeasurementSharedInstance;
	/**
	 * -1 means no reading yet. The platform also reports -1 when the orientation is unknown, such
	 * as when the device lies flat.
	 */
	private int lastOrientation = -1;

	private OrientationMeasurement(Context context) {
		super(context);
		enable();
	}

	@Override
	public void onOrientationChanged(int orientation) {
		lastOrientation = orientation;
	}

	public static OrientationMeasurement getOrientationMeasurementSharedInstance(Context context) {
		if (null == orientationMeasurementSharedInstance) {
			synchronized(AccelerationMeasurement.class) {
				if(null == orientationMeasurementSharedInstance) {
					orientationMeasurementSharedInstance = new OrientationMeasurement(context);
				}
			}
		}
		return(orientationMeasurementSharedInstance);
	}

	public int getOrientation() {
		return (lastOrientation);
	}

	/**
	 * Uses 90-degree bands centred on each quarter turn. For example, 30 gives 0, 100 gives 90,
	 * 300 gives 270, and 320 wraps back to 0. Any negative value gives -1.
	 */
	public int getLastMeasurementIn90() {
		int orientationNormalised = -1;
		if (lastOrientation < 0) {
			orientationNormalised = -1; // indicates we do not have an orientation yet
		} else if (lastOrientation < 45) {
			orientationNormalised = 0;
		} else if (lastOrientation < 135) {
			orientationNormalised = 90;
		} else if (lastOrientation < 225) {
			orientationNormalised = 180;
		} else if (lastOrientation < 315) {
			orientationNormalised = 270;
		} else {
			orientationNormalised = 0;
		}
		return (orientationNormalised);
	}

	/**
	 * Method to terminate the activities running in the orientation listener
	 * @param orientationInstance OrientationMeasurement instance
	 */
	public static void destroyOrientationMeasurementSharedInstance (OrientationMeasurement orientationInstance) {
		if (null != orientationInstance) {
			// Disabling stops the orientation callbacks, so the last reading stays frozen on any
			// reference still held.
			orientationInstance.disable();
		}
		orientationMeasurementSharedInstance = null;
	}
}
