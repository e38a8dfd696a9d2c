package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Fullscreen request. Native code writes cameraPosition by name as an int, and it stays 0 until
 * written.
 */
@JniObject
public class AugmentationActionFullscreen extends AugmentationAction {
	public AugmentationActionFullscreen(String augId) {
		super(augId);
	}

	/* Fields are accessed via JNI */
	private int cameraPosition;

	/**
	 * Returns a hint as to a suitable camera position for the fullscreen display.
	 * 
	 * @return
	 */
	public int getCameraPosition() {
		return cameraPosition;
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_ACTION_FULLSCREEN;
	}
}
