package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.rentatix.rentatix.trackingar.TrackerRenderer;

/**
 * Stand-in for the surface that the older version's native engine draws its GL augmentations on; the engine
 * is not in the repository. It is a plain SurfaceView on which nothing is drawn, so it runs no GL thread:
 * giving it a renderer, pausing, resuming, activating it and the events queued for its GL thread do nothing.
 */
public final class GLContainer extends SurfaceView {

    public GLContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Readies the surface for GL drawing.
     */
    public void initSurface() {
    }

    public void setTrackerRenderer(TrackerRenderer renderer) {
    }

    /**
     * Whether it draws frames.
     */
    public void setActive(boolean active) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Runs the event on the GL thread; there is none.
     */
    public void queueEvent(Runnable event) {
    }
}
