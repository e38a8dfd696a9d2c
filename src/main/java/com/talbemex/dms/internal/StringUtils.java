/*
 * Small static helpers for checking blank field values and for fixed-width zero padding.
 */
package com.talbemex.dms.internal;

/**
 * Utility class for any string manipulations
 */
public class StringUtils {
	public static boolean isFieldEmpty(String value) {
		// The literal text "null" also counts as empty.
		return value == null || value.equals("null") || value.length() == 0;
	}

	/**
	 * Pads on the left with zeros or trims from the left. For example, ("42", 5) gives "00042" and
	 * ("123456", 4) gives "3456".
	 */
	public static String padToLength(String value, int length) {
		int lengthDiff = length - value.length();
		if(lengthDiff > 0) {
			StringBuilder builder = new StringBuilder(value);
			for(int i = 0; i < lengthDiff; i++) {
				builder.insert(0, "0");
			}

			value = builder.toString();
		} else if(lengthDiff < 0)
			value = value.substring(-lengthDiff);

		return value;
	}
}
