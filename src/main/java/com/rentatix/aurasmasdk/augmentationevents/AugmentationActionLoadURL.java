/*
 * Load-URL action event; the URL and trigger ID come from fields inherited from AugmentationAction
 * and filled through JNI, and the type reported is AUGMENTATION_ACTION_LOAD_URL.
 */
package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

@JniObject
public class AugmentationActionLoadURL extends AugmentationAction {
	public AugmentationActionLoadURL(String augId) {
		super(augId);
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_ACTION_LOAD_URL;
	}
}
