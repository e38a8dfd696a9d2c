package com.rentatix.aurasmasdk.augmentationevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Augmentation Event types.
 */
@JniObject
public enum AugmentationEventType {
	/**
	 * Unknown apart from the events hierarchy. Only relevant to 'instance of' with basic event and
	 * should not be used anywhere else.
	 */
	UNKNOWN,
	/**
	 * Trigger action events. Only relevant to 'instance of' and should not be used anywhere
	 * else.
	 */
	AUGMENTATION_ACTION,
	/*
	 * Error event.
	 */
	AUGMENTATION_ERROR_EVENT,
	/*
	 * Seek event.
	 */
	AUGMENTATION_SEEK_EVENT,
	/**
	 * Started event.
	 */
	AUGMENTATION_STARTED,
	/*
	 * AUGMENTATION_ACTION Load URL action.
	 */
	AUGMENTATION_ACTION_LOAD_URL,
	/*
	 * AUGMENTATION_ACTION Load URL (external) action.
	 */
	AUGMENTATION_ACTION_LOAD_URL_EXTERNAL,
	/*
	 * AUGMENTATION_ACTION Open info pane action.
	 */
	AUGMENTATION_ACTION_INFO_PANE,
	/*
	 * AUGMENTATION_ACTION Go Fullscreen action.
	 */
	AUGMENTATION_ACTION_FULLSCREEN,
	/*
	 * AUGMENTATION_ACTION Cancel Fullscreen action.
	 */
	AUGMENTATION_ACTION_FULLSCREEN_CANCEL
}
