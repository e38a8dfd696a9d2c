package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an event created by the native SDK that can be queried in order to get a link and overlay Id for each
 * element of the aura that is currently being displayed
 */
@JniObject
public class AuraStateChangeEvent extends TrackerEvent {

    /**
     * Private so it can only be set from the JNI
     */
    private void addStateElement(AuraStateElement e) {
        state.add(e);
    }

    /**
     * size is only the initial capacity. The list starts empty and gains one element per
     * addStateElement call from the native side.
     */
    public AuraStateChangeEvent(int size) {
        state = new ArrayList<AuraStateElement>(size);

        this.trackerEventType = TrackerEventType.AURA_STATE_CHANGE;
    }

    private String worldId;
    private String auraId;
    private final List<AuraStateElement> state;

    public String getWorldId() {
        return worldId;
    }

    public String getAuraID() {
        return auraId;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller are seen by every
     * other holder of this event.
     */
    public List<AuraStateElement> getState() {
        return state;
    }

    @JniObject
    public static class AuraStateElement {
        private String linkId;
        private String overlayId;


        public String getLinkId() {
            return linkId;
        }

        public String getOverlayId() {
            return overlayId;
        }

    }
}
