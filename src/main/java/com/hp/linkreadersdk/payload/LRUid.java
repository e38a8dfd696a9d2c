package com.hp.linkreadersdk.payload;

/**
 * Identifier of a detected trigger: its kind and its payload text.
 */
public class LRUid {
    private final TriggerType triggerType;
    private final String payload;

    public LRUid(TriggerType triggerType, String payload) {
        this.triggerType = triggerType;
        this.payload = payload;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public String getPayload() {
        return payload;
    }
}
