/*
 * Immutable pixel dimensions, set directly or copied from a camera size.
 */
package com.rentatix.aurasmasdk.util;

import android.hardware.Camera;

/**
 * A width and height in pixels.
 */
public class Size {
	public final int width;
	public final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Camera is deprecated in Android.
	 */
	@SuppressWarnings("deprecation")
	public Size(Camera.Size size) {
		this(size.width, size.height);
	}
}
