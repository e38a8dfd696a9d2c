package com.rentatix.aurasmasdk.trackerevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * The engine needs a number of GL views to draw the current auras on.
 */
@JniObject
public class GLViewsRequired extends TrackerEvent {

    /* Field is accessed via JNI */
    private int numViewsRequired;

    public GLViewsRequired() {
        this.trackerEventType = TrackerEventType.GL_VIEWS_REQUIRED;
    }

    public int getNumViewsRequired() {
        return numViewsRequired;
    }
}
