package com.rentatix.aurasmasdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotInfo implements Parcelable {

	/**
	 * Required field that generates instances of the custom class for unmarshalling.
	 */
	public static final Parcelable.Creator<ScreenshotInfo> CREATOR
			= new Parcelable.Creator<ScreenshotInfo>() {
		public ScreenshotInfo createFromParcel(Parcel in) {
			return new ScreenshotInfo(in);
		}

		public ScreenshotInfo[] newArray(int size) {
			return new ScreenshotInfo[size];
		}
	};

	private final List<String> triggerEventIds;
	private final List<String> auraIds;
	private final double[] location;

	public ScreenshotInfo(List<String> triggerEventIds, List<String> auraIds, Location location) {
		this.triggerEventIds = triggerEventIds;
		this.auraIds = auraIds;
		// Stored as {latitude, longitude}, or null when no location is given.
		this.location = location == null ? null : new double[]{location.getLatitude(), location.getLongitude()};
	}

	public ScreenshotInfo(Parcel parcel) {
		// Three presence flags come first, in the order triggerEventIds, auraIds, location. This
		// must match writeToParcel.
		boolean[] existsBooleans = new boolean[3];
		parcel.readBooleanArray(existsBooleans);
		ArrayList<String> triggerEventIdsParcel = new ArrayList<String>();
		if (existsBooleans[0]) {
			parcel.readStringList(triggerEventIdsParcel);
		}
		// A list that was null when written comes back as an empty list, not null.
		triggerEventIds = triggerEventIdsParcel;

		List<String> auraIdsParcel = new ArrayList<String>();
		if (existsBooleans[1]) {
			parcel.readStringList(auraIdsParcel);
		}
		auraIds = auraIdsParcel;

		double[] location = new double[2];
		if (existsBooleans[2]) {
			parcel.readDoubleArray(location);
		}
		// Only location keeps null across the parcel round trip.
		this.location = existsBooleans[2] ? location : null;
	}

	/**
	 * A list of the ids of the TriggerEvents used in the making of the augmented reality.
	 */
	public List<String> getTriggerEventIds() {
		return triggerEventIds;
	}

	/**
	 * A list of the ids of the Auras shown in the augmented reality image.
	 */
	public List<String> getAuraIds() {
		return auraIds;
	}

	/**
	 * A double array of length 2 containing the location at which the image was taken, or null if no location was available.
	 * Location[0] is the latitude.
	 * Location[1] is the longitude.
	 */
	public double[] getLocation() {
		return location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flags and the optional values are written in the same order the Parcel constructor
		// reads them. Changing one side without the other corrupts reading.
		dest.writeBooleanArray(new boolean[]{triggerEventIds != null, auraIds != null, location != null});
		if (triggerEventIds != null) {
			dest.writeStringList(triggerEventIds);
		}
		if (auraIds != null) {
			dest.writeStringList(auraIds);
		}
		if (location != null) {
			dest.writeDoubleArray(location);
		}
	}

}
