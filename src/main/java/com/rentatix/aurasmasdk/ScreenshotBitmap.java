/*
 * Holds a captured Bitmap together with the ScreenshotInfo describing it; both references are set
 * once in the constructor and returned as given.
 */
package com.rentatix.aurasmasdk;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

@KeepFullSDK
public class ScreenshotBitmap {

	private final Bitmap bitmap;
	private final ScreenshotInfo screenshotInfo;

	public ScreenshotBitmap(Bitmap bitmap, ScreenshotInfo screenshotInfo) {
		this.bitmap = bitmap;
		this.screenshotInfo = screenshotInfo;
	}

	public ScreenshotInfo getScreenshotInfo() {
		return screenshotInfo;
	}

	@KeepFullSDK
	public Bitmap getBitmap() {
		return bitmap;
	}
}
