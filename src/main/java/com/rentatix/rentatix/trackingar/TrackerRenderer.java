package com.rentatix.rentatix.trackingar;

import android.opengl.GLSurfaceView;

/**
 * Draws what the tracker shows into the AR view's GL container (GLContainer.setTrackerRenderer).
 */
public interface TrackerRenderer extends GLSurfaceView.Renderer {
}
