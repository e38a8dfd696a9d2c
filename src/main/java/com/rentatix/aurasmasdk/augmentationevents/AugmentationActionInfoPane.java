/*
 * Info-pane action event; the URL and trigger ID come from fields inherited from
 * AugmentationAction and filled through JNI, and the type reported is
 * AUGMENTATION_ACTION_INFO_PANE.
 */
package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

@JniObject
public class AugmentationActionInfoPane extends AugmentationAction {
	public AugmentationActionInfoPane(String augId) {
		super(augId);
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_ACTION_INFO_PANE;
	}
}
