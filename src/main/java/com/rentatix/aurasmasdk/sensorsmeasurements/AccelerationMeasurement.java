/*
 * Keeps the latest accelerometer reading in a process-wide shared instance. The first get call
 * builds the instance and registers it for UI-rate sensor updates if the device has an
 * accelerometer. Each update replaces the stored array. destroy unregisters the listener and
 * clears the shared field, so the next get builds and registers a new instance.
 */
package com.rentatix.aurasmasdk.sensorsmeasurements;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerationMeasurement implements SensorEventListener {

	/** The shared instance to allow SDK to access in a controlled way*/
	private static volatile AccelerationMeasurement accelerationMeasurementSharedInstance;
	private final Sensor accelerometerSensor;
	private final SensorManager sensorManager;
	private float [] lastAcceleration = {0, 0 , 0};

	private AccelerationMeasurement(Context context)
	{
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// With no sensor manager or no accelerometer, nothing is registered and getAcceleration
		// keeps returning {0, 0, 0}.
		accelerometerSensor = (null == sensorManager) ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (null != accelerometerSensor)
		{
			sensorManager.registerListener(this,
					 accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
		}

	}
	
	/** Return the singleton AccelerationMeasurement, creating the instance
	 * if not previously created.
	 */
	public static AccelerationMeasurement getAccelerationMeasurementSharedInstance(Context context) 
	{
		if (null == accelerationMeasurementSharedInstance)
		{
			synchronized(AccelerationMeasurement.class)
			{
				if (null ==accelerationMeasurementSharedInstance)
				{
					// Only the first caller's context is used; later contexts are ignored until
					// the instance is destroyed.
					accelerationMeasurementSharedInstance = new AccelerationMeasurement(context);					
				}
			}
		}
		return accelerationMeasurementSharedInstance;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The clone keeps a copy apart from the event's own array; the field is replaced, never
		// written into.
		lastAcceleration = event.values.clone();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	public float[] getAcceleration() {
		// Returns the stored array itself rather than a copy.
		return lastAcceleration;
	}


	/** 
	 * Method to terminate the activities running in the accelerometer
	 * @param accelerationInstance AccelerationMeasurement instance
	 */
	public static void destroyAccelerationMeasurementSharedInstance (AccelerationMeasurement accelerationInstance) {
		if (null != accelerationInstance.sensorManager && null != accelerationInstance.accelerometerSensor) 
		{
			accelerationInstance.sensorManager.unregisterListener(accelerationInstance, accelerationInstance.accelerometerSensor);
		}
		// The shared field is cleared whichever instance was passed in.
		accelerationMeasurementSharedInstance = null;
	}
}
