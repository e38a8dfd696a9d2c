package com.hp.linkreadersdk;

/**
 * States of the headless detector, reported to a DetectionCallback.
 */
public class HeadlessDetector {

    public enum DETECTOR_STATES {
        /** Frames are ignored. */
        STOPPED,
        /** Frames are read and what they hold is resolved. */
        DETECTING
    }
}
