package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * An aura on a world (trigger) finished; native code writes the ids.
 */
@JniObject
public class AuraFinished extends TrackerEvent {

    /* Fields are accessed via JNI */
    private String worldId;
    private String auraId;

    public AuraFinished() {
        this.trackerEventType = TrackerEventType.AURA_FINISHED;
    }

    public String getWorldId() {
        return worldId;
    }

    public String getAuraId() {
        return auraId;
    }
}
