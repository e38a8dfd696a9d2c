package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Augmentation started event.
 */
@JniObject
public class AugmentationStarted extends AugmentationEvent {
	/**
	 * Native code writes triggerId by field name. It reads null until set, and renaming it breaks
	 * that write.
	 */
	public AugmentationStarted(String augId) {
		super(augId);
	}

	/* Field is accessed via JNI */
	private String triggerId;

	/**
	 * The trigger ID that activated this.
	 * 
	 * @return
	 */
	public String getTriggerID() {
		return triggerId;
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_STARTED;
	}

}
