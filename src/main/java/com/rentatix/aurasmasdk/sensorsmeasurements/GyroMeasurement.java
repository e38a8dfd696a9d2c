package com.rentatix.aurasmasdk.sensorsmeasurements;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Process-wide singleton; it starts listening when built. Values stay {0, 0, 0} if there is no
 * gyroscope.
 */
public class GyroMeasurement implements SensorEventListener {
	
	/** The shared instance to allow SDK to access in a controlled way*/
	private static volatile GyroMeasurement gyroMeasurementSharedInstance;
	private final Sensor gyroSensor;
	private final SensorManager sensorManager;
	private float [] lastRotation = {0, 0 , 0};

	private GyroMeasurement(Context context) {
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Null when there is no sensor service or gyroscope; then nothing is registered.
		gyroSensor = (null == sensorManager) ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (null != gyroSensor) {
			sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_UI);
		}

	}

	/** Return the singleton GyroMeasurement, creating the instance
	 * if not previously created.
	 */
	public static GyroMeasurement getGyroMeasurementSharedInstance(Context context) {
		if (null == gyroMeasurementSharedInstance) {
			synchronized (GyroMeasurement.class) {
				if (null == gyroMeasurementSharedInstance) {
					gyroMeasurementSharedInstance = new GyroMeasurement(context);
				}
			}
		}
		return gyroMeasurementSharedInstance;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copied so the stored values are not the event's own array.
		lastRotation = event.values.clone();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public float[] getRotation() {
		// Returns the stored array itself, not a copy.
		return lastRotation;
	}

	/**
	 * Method to terminate the activities running in the gyro sensor
	 * @param gyroInstance GyroMeasurement instance
	 */
	public static void destroyGyroMeasurementSharedInstance (GyroMeasurement gyroInstance) {
		// The argument must be non-null. The shared instance is cleared whatever instance is
		// passed.
		if (null != gyroInstance.sensorManager && null != gyroInstance.gyroSensor) {
			gyroInstance.sensorManager.unregisterListener(gyroInstance, gyroInstance.gyroSensor);
		}
		gyroMeasurementSharedInstance = null;
	}

}
