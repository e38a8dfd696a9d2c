package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * An aura started or finished attaching or detaching. Native code writes the type
 * (STARTED_ATTACHING, FINISHED_ATTACHING, STARTED_DETACHING or FINISHED_DETACHING) and the ids.
 */
@JniObject
public class AttachmentEvent extends TrackerEvent {

    /* Fields are accessed via JNI */
    private String triggerId;
    private String auraId;

    public String getTriggerId() {
        return triggerId;
    }

    public String getAuraId() {
        return auraId;
    }
}
