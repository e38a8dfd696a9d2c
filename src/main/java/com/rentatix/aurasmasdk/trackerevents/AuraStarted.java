package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * An aura on a world (trigger) started; native code writes the ids.
 */
@JniObject
public class AuraStarted extends TrackerEvent {

    /* Fields are accessed via JNI */
    private String worldId;
    private String auraId;

    public AuraStarted() {
        this.trackerEventType = TrackerEventType.AURA_STARTED;
    }

    public String getWorldId() {
        return worldId;
    }

    public String getAuraId() {
        return auraId;
    }
}
