package com.rentatix.rentatix.application;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.util.Size;
import android.view.View;

import com.rentatix.aurasmasdk.Point3d;
import com.rentatix.aurasmasdk.jni.interfaces.AugmentationEventHandler;
import com.rentatix.aurasmasdk.jni.interfaces.ErrorHandler;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.rentatix.interfaces.TrackerAssessmentListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.interfaces.TrackerMode;
import com.rentatix.rentatix.interfaces.TrainingAssessmentStatus;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the older version's native AR tracker, whose library is not in the repository
 * (DataManager.getTracker; the camera side is trackingar.ArTracker). It recognises nothing itself: it keeps
 * the handlers that the screens give it, through which a test raises the tracker's and the augmentations'
 * events as the engine would. It keeps the camera's latest preview frame, which ArTracker hands on, as the
 * picture a trigger is taken from; while it assesses frames it finds no issue in any. It caches, loads and
 * draws no augmentation.
 */
public final class Tracker implements TrackerInterface, AugmentationCacheCleaner {

    private final Set<TrackerAssessmentListener> assessmentListeners =
            new CopyOnWriteArraySet<TrackerAssessmentListener>();
    private TrackerEventHandler trackerEventHandler;
    private AugmentationEventHandler augmentationEventHandler;
    private boolean assessmentEnabled;
    private TrackerMode mode = TrackerMode.kTrackerTracking;
    private volatile byte[] previewFrame;

    Tracker() {
    }

    @Override
    public void setTrackerEventCallback(TrackerEventHandler handler) {
        trackerEventHandler = handler;
    }

    /**
     * Recognising nothing, it has nothing to start, stop or pause.
     */
    @Override
    public void trackerStart() {
    }

    @Override
    public void trackerStop() {
    }

    public void stop() {
    }

    @Override
    public void setRunning(boolean running) {
    }

    @Override
    public void setAugmentationEventHandler(AugmentationEventHandler handler) {
        augmentationEventHandler = handler;
    }

    public void setEventHandler(AugmentationEventHandler handler) {
        setAugmentationEventHandler(handler);
    }

    /**
     * No augmentation runs, so none fails.
     */
    @Override
    public void setAugmentationErrorCallback(ErrorHandler handler) {
    }

    /**
     * No augmentation runs, so none shows a web page.
     */
    @Override
    public void setWebView(View webView, Activity activity) {
    }

    @Override
    public void didDoubleTap(int x, int y) {
        // no augmentation is shown, so none takes the tap
    }

    @Override
    public boolean isDetecting() {
        return false;
    }

    /**
     * Nothing is cached: 0.
     */
    public int getCachedAugmentationCount() {
        return 0;
    }

    /**
     * With nothing cached, the clean-up is over at once.
     */
    @Override
    public void cleanUp(CleanUpCallback callback, double maxSeconds) {
        callback.onCleanUpFinished();
    }

    public void setAssessmentEnabled(boolean enabled) {
        assessmentEnabled = enabled;
    }

    public void setMode(TrackerMode mode) {
        this.mode = mode;
    }

    public void addAssessmentListener(TrackerAssessmentListener listener) {
        assessmentListeners.add(listener);
    }

    public void removeAssessmentListener(TrackerAssessmentListener listener) {
        assessmentListeners.remove(listener);
    }

    /**
     * A preview frame of the camera (NV21, of DataManager's preview size). While assessment is on and the
     * mode is assessing, each listener is told that it would do as a trigger picture.
     */
    public void onPreviewFrame(byte[] frame) {
        previewFrame = frame;
        if (assessmentEnabled && mode == TrackerMode.kTrackerAssessing) {
            for (TrackerAssessmentListener listener : assessmentListeners) {
                listener.onAssessmentChanged(TrainingAssessmentStatus.kTrainingGreen);
            }
        }
    }

    /**
     * The latest preview frame as ARGB pixels, row by row, of DataManager's preview size; null before the
     * first frame.
     */
    public int[] getPreviewJpegBytes() {
        byte[] frame = previewFrame;
        Size size = DataManager.getInstance().getPreviewSize();
        if (frame == null || size == null) {
            return null;
        }
        int width = size.getWidth();
        int height = size.getHeight();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(frame, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /**
     * The part of the preview that a trigger picture is cropped to: its middle half; empty before the
     * preview's size is known.
     */
    public RectF getCropRect() {
        Size size = DataManager.getInstance().getPreviewSize();
        if (size == null) {
            return new RectF();
        }
        return new RectF(size.getWidth() / 4f, size.getHeight() / 4f, size.getWidth() * 3 / 4f, size.getHeight() * 3 / 4f);
    }

    /**
     * Where the overlay model is shown on the screen; nothing is drawn.
     */
    public void setModelPosition(int z, float rotationX, float rotationY, int x, int y, boolean animate) {
    }

    /**
     * An overlay to show at its corners; nothing is drawn.
     */
    public void loadOverlay(String identifier, int type, double scale, Point3d[] corners) {
    }

    /**
     * An overlay to show at its size and rotation; nothing is drawn.
     */
    public void loadOverlay(String identifier, int type, double rotation, double scale, int width, int height) {
    }

    public void clearOverlay() {
    }
}
