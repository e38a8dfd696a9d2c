package com.rentatix.aurasmasdk.tracking;

import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.aurasmasdk.trackerevents.GLViewsRequired;
import com.rentatix.aurasmasdk.trackerevents.TrackerEvent;
import com.rentatix.aurasmasdk.trackerevents.TrackerEventType;

/**
 * Used internally to handle intercepting tracker events from the native SDK and then passing them on to the
 * internal callback
 */
public class ARControllerTrackerEventHandler implements TrackerEventHandler {

    public ARControllerTrackerEventHandler(InternalEventCallback callback) {
        super();
        this.callback = callback;
        // Defaults to one GL view until a GL_VIEWS_REQUIRED event reports another count.
        numGLViews = 1;
    }

    private int numGLViews;

    public int getNumGLViewsRequired() {
        return numGLViews;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler#onTrackerEvent
    * (com.rentatix.aurasmasdk.trackerevents.TrackerEvent)
    */
    @Override
    public void onTrackerEvent(TrackerEvent trackerEvent) {
        // Only GL_VIEWS_REQUIRED and EVERY_AURA_FINISHED are acted on; every other type is
        // ignored. The cast relies on the type tag matching the event class.
        if (trackerEvent.getTrackerEventType() == TrackerEventType.GL_VIEWS_REQUIRED) {
            GLViewsRequired glViewsRequired = (GLViewsRequired) trackerEvent;
            // Stored before the callback runs, so getNumGLViewsRequired already returns the new
            // count during setNumGLViews.
            numGLViews = glViewsRequired.getNumViewsRequired();
            callback.setNumGLViews(numGLViews);
        } else if (trackerEvent.getTrackerEventType() == TrackerEventType.EVERY_AURA_FINISHED) {
            callback.everyAuraFinished();
        }
    }

    private final InternalEventCallback callback;

    /**
     * The internal callback methods available for the EventHandler to call
     */
    public static interface InternalEventCallback {
        void everyAuraFinished();

        void setNumGLViews(int size);

    }

}
