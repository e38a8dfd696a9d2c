package com.rentatix.rentatix.trackingar;

/**
 * Where the AR view stands: not tracking, looking for an aura, showing one on its trigger or full screen,
 * or showing an aura's information pane.
 */
public enum TrackingState {
    IDLE,
    DETECTING,
    TRACKING,
    TRACKING_FULLSCREEN,
    NON_TRACKING_INFO_PANE
}
