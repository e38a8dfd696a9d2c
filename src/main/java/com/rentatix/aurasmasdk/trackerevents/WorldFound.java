package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * A world (trigger) was found by a tracker; native code writes its id.
 */
@JniObject
public class WorldFound extends TrackerEvent {

    /* Field is accessed via JNI */
    private String worldId;

    public WorldFound() {
        this.trackerEventType = TrackerEventType.WORLD_FOUND;
    }

    public String getWorldId() {
        return worldId;
    }
}
