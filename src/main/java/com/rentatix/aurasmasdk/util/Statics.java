package com.rentatix.aurasmasdk.util;

import android.os.SystemClock;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Statics {

	/**
	 * The ALog assigned to this class used for logging information
	 */
	private static final ALog LOG = new ALog("Statics");
	
	/**
	 * Current time since the system booted up (in seconds)
	 * @return Time in seconds as a double
	 */
	public static double getTimestampSeconds() {
		// uptimeMillis counts since boot and is monotonic, not wall-clock time, e.g. 12345 ms
		// gives 12.345.
		double seconds = ((double)SystemClock.uptimeMillis()) / 1000;
		return seconds;
	}
	
	/**
	 * Takes the data argument and creates an MD5 hash.
	 * @param data bytes to create hash from
	 * @return String md5 hashed data
	 */
	public final static String md5(byte[] data) {
		String md5Result = null;
		// Null input returns null. A missing MD5 provider is logged and also returns null.
		if (data != null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(data);
				byte digestResult[] = messageDigest.digest();
				StringBuilder strBuild = new StringBuilder();
				for (int i = 0; i < digestResult.length; i++) {
					// Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
					// "ffffffff".
					String hex = Integer.toHexString(0xFF & digestResult[i]);
					// Pads to two digits, e.g. 0x0a becomes "0a", so the result is always 32
					// lowercase hex characters.
					while (hex.length() < 2) {
						hex = "0"+hex;
					}
					strBuild.append(hex);
				}
				md5Result = strBuild.toString();
			} catch (NoSuchAlgorithmException nsae) {
				LOG.error("Error getting md5sum", nsae);
			} 
		}
		
		return md5Result;
	}
}
