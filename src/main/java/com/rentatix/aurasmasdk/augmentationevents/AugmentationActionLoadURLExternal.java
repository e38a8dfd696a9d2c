/*
 * External load-URL action event; the URL and trigger ID are inherited JNI-filled fields, and the
 * type reported is AUGMENTATION_ACTION_LOAD_URL_EXTERNAL, which is how handlers tell it from the
 * in-app variant.
 */
package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

@JniObject
public class AugmentationActionLoadURLExternal extends AugmentationAction {
	public AugmentationActionLoadURLExternal(String augId) {
		super(augId);
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_ACTION_LOAD_URL_EXTERNAL;
	}
}
