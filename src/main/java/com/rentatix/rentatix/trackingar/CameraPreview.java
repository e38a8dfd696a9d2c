package com.rentatix.rentatix.trackingar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.StackableView;
import com.rentatix.rentatix.interfaces.TrackerInterface;

/**
 * Owns the ArTracker and starts or stops its preview as the surface appears and goes. Errors from
 * constructing the tracker are held until openCamera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, StackableView {

    private ArTracker camera;
    private TrackerInterface tracker;
    private RentatixNumberedException pendingError = null;

    private boolean surfaceReady = false;
    private boolean cameraFailed;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCamera();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCamera();
    }

    private void initCamera() {
        SurfaceHolder sh = getHolder();
        sh.addCallback(this);
        sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setZOrderMediaOverlay(false);

        try {
            // A general camera error is kept to rethrow later. Any other error only sets
            // cameraFailed and is later reported as camera-in-use.
            camera = new ArTracker(getContext());
            cameraFailed = false;
        } catch (RentatixNumberedException e) {
            if (e.getStringId() == R.string.rentatix_generalCameraError) {
                pendingError = e;
            } else {
                cameraFailed = true;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // After a construction failure the tracker is null, so the surface callbacks do nothing.
        if (!cameraFailed && null == pendingError) {
            try {
                camera.startPreview(getContext(), holder);
            } catch (RentatixNumberedException e) {
                ((Activity) getContext()).showDialog(e.getStringId());
            }

            // The surface is marked ready even when startPreview threw, after the error dialog was
            // shown.
            surfaceReady = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // nothing to do
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!cameraFailed && null == pendingError) {
            camera.stopPreview(holder);

            surfaceReady = false;
        }
    }

    public final ArTracker openCamera() throws RentatixNumberedException {
        // A held pendingError takes precedence over cameraFailed.
        if (cameraFailed && null == pendingError) {
            throw new RentatixNumberedException(getContext(), R.string.rentatix_cameraBeingUsedError);
        }
        if (null != pendingError) {
            throw pendingError;
        }
        return camera;
    }

    public final boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public final int getLayer() {
        return 0;
    }

    @Override
    public final void show() {
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hide() {
        //ignore
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps start autofocus only once the surface exists. The event is always consumed.
        if (surfaceReady && event.getActionMasked() == MotionEvent.ACTION_DOWN) {

            // start camera auto focus
            camera.autoFocus();
        }

        return true;
    }
}
