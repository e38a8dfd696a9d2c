/*
 * Fullscreen-cancel action event with no fields of its own; it inherits the JNI-filled URL and
 * trigger ID and reports AUGMENTATION_ACTION_FULLSCREEN_CANCEL as its type.
 */
package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

@JniObject
public class AugmentationActionFullscreenCancel extends AugmentationAction {
	public AugmentationActionFullscreenCancel(String augId) {
		super(augId);
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_ACTION_FULLSCREEN_CANCEL;
	}
}
