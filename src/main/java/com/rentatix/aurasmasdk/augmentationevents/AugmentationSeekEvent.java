package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Native code writes timestamp as a double field by name. It reads 0.0 until written.
 */
@JniObject
public class AugmentationSeekEvent extends AugmentationEvent {
	public AugmentationSeekEvent(String augId) {
		super(augId);
	}

	/* Fields are accessed via JNI */
	private double timestamp;

	/**
	 * Returns the timestamp position of the seek.
	 * 
	 * @return
	 */
	public double getTimestamp() {
		return this.timestamp;
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_SEEK_EVENT;
	}
}
