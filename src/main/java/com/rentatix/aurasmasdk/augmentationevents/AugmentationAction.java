package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Base for trigger actions. Native code writes url and triggerId by field name and type, so
 * renaming or retyping either breaks that lookup.
 */
@JniObject
public abstract class AugmentationAction extends AugmentationEvent {
	public AugmentationAction(String augId) {
		super(augId);
	}

	/* Fields are accessed via JNI */
	private String url;

	/* Fields are accessed via JNI */
	private String triggerId;

	/**
	 * Returns the URL to load in the observed action.
	 * 
	 * @return
	 */
	public String getURL() {
		return this.url;
	}

	/**
	 * Returns the ID of the trigger that the action applies to.
	 * 
	 * @return
	 */
	public String getTriggerID() {
		return triggerId;
	}
}
