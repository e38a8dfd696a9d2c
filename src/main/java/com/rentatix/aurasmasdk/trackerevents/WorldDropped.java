package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * A world (trigger) was dropped by a tracker; native code writes its id.
 */
@JniObject
public class WorldDropped extends TrackerEvent {

    /* Field is accessed via JNI */
    private String worldId;

    public WorldDropped() {
        this.trackerEventType = TrackerEventType.WORLD_DROPPED;
    }

    public String getWorldId() {
        return worldId;
    }
}
