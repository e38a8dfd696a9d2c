package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Native code writes message and isPermanent by field name and type, so keep both unchanged. Until
 * then they read null and false.
 */
@JniObject
public class AugmentationErrorEvent extends AugmentationEvent {
	public AugmentationErrorEvent(String augId) {
		super(augId);
	}

	/* Fields are accessed via JNI */
	private String message;

	/**
	 * Returns the observed error message.
	 * 
	 * @return
	 */
	public String getMessage() {
		return this.message;
	}

	/* Fields are accessed via JNI */
	private boolean isPermanent;

	/**
	 * Is the error permanent, or can it change state at a future date.
	 * 
	 * @return
	 */
	public boolean isPermanent() {
		return this.isPermanent;
	}

	@Override
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.AUGMENTATION_ERROR_EVENT;
	}
}
