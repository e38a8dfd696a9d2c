package com.rentatix.aurasmasdk.jni.interfaces;

import com.rentatix.aurasmasdk.trackerevents.TrackerEvent;

/**
 * Native trackers report their events here.
 */
public interface TrackerEventHandler {
    void onTrackerEvent(TrackerEvent trackerEvent);
}
