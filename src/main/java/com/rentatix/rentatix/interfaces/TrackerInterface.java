package com.rentatix.rentatix.interfaces;

import android.app.Activity;
import android.view.View;

import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
import com.rentatix.aurasmasdk.jni.interfaces.ErrorHandler;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;

/**
 * The AR tracker as the AR screen drives it: started and stopped with the screen, it reports what it
 * recognises to the tracker event handler, the augmentations' events to the augmentation handler and its
 * errors to the error handler, and shows web augmentations in the web view it is given.
 */
public interface TrackerInterface {

    void setTrackerEventCallback(TrackerEventHandler handler);

    void trackerStart();

    void trackerStop();

    /**
     * Whether the tracker looks at the camera's frames.
     */
    void setRunning(boolean running);

    /**
     * Null stops the events.
     */
    void setAugmentationEventHandler(AugmentationEventHandler handler);

    void setAugmentationErrorCallback(ErrorHandler handler);

    /**
     * The web view for web augmentations and the activity that shows it; null for both when the screen goes.
     */
    void setWebView(View webView, Activity activity);

    /**
     * A double tap at the given screen point.
     */
    void didDoubleTap(int x, int y);

    /**
     * Whether it is recognising something it has not yet started to track.
     */
    boolean isDetecting();
}
