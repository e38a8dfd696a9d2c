package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Base of the events an augmentation raises. Native code builds the subclasses with the
 * augmentation id and writes type, linkId and auraId by field name.
 */
@JniObject
public abstract class AugmentationEvent {
	private final String augId;

	/* Fields are accessed via JNI */
	private int type;

	/* Fields are accessed via JNI */
	private String linkId;

	/* Fields are accessed via JNI */
	private String auraId;

	public AugmentationEvent(String augId) {
		this.augId = augId;
	}

	/**
	 * The type of the event; subclasses name their own.
	 */
	public AugmentationEventType getAugmentationEventTypeType() {
		return AugmentationEventType.UNKNOWN;
	}

	/**
	 * The usage event code the event is posted under.
	 */
	public int getType() {
		return type;
	}

	public String getLinkID() {
		return linkId;
	}

	public String getAuraID() {
		return auraId;
	}
}
