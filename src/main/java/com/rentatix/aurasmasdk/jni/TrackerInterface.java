package com.rentatix.aurasmasdk.jni;

/**
 * Superclass for all classes which provide trackers.
 */
public abstract class TrackerInterface extends NativeClass {
}
