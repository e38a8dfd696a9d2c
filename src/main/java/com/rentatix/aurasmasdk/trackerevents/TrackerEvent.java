package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * An event created by the native tracker. Events with no data of their own (ANYTHING_STARTED,
 * EVERY_AURA_FINISHED, STARTED_FULLSCREEN) are plain TrackerEvents whose type native code writes;
 * subclasses set their own type.
 */
@JniObject
public class TrackerEvent {

    /* Field is accessed via JNI */
    protected TrackerEventType trackerEventType;

    public TrackerEventType getTrackerEventType() {
        return trackerEventType;
    }
}
