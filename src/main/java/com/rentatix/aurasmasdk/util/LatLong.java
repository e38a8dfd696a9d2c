package com.rentatix.aurasmasdk.util;

import java.io.Serializable;

/**
 * A latitude and longitude in degrees. Serializable, because auras and triggers keep their
 * location as a serialized blob.
 */
public class LatLong implements Serializable {
	private static final long serialVersionUID = 9837535000006L;

	private final double latitude;
	private final double longitude;

	public LatLong(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
