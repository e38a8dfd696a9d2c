package com.rentatix.rentatix.interfaces;

/**
 * What the tracker does with the camera's frames: assess them as a trigger picture, or track auras in them.
 */
public enum TrackerMode {
    kTrackerAssessing,
    kTrackerTracking
}
