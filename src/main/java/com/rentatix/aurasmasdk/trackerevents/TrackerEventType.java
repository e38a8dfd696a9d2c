package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Tracker event types. Native code picks the constants by name.
 */
@JniObject
public enum TrackerEventType {
    ANYTHING_STARTED,
    EVERY_AURA_FINISHED,
    STARTED_FULLSCREEN,
    STARTED_ATTACHING,
    FINISHED_ATTACHING,
    STARTED_DETACHING,
    FINISHED_DETACHING,
    AURA_STATE_CHANGE,
    WORLD_FOUND,
    WORLD_DROPPED,
    AURA_STARTED,
    AURA_FINISHED,
    GL_VIEWS_REQUIRED
}
