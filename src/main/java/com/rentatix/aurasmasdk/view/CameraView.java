package com.rentatix.aurasmasdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.tracking.CameraHandler;
import com.rentatix.aurasmasdk.util.ALog;

/**
 * This view would contain the preview of the camera
 * being used.
 * It contains a handle to the camera being used
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final ALog LOG = new ALog(CameraView.class.getSimpleName());

    private SurfaceHolder holder;
    private CameraHandler camera;
    private boolean cameraIsInuse;
    private boolean cameraPreviewIsSetup=false;

    /**
     * Constructor for the CameraView class
     *
     * @param context
     */
    public CameraView(Context context) {
        super(context);
        setupSurface();
    }


    /**
     * Constructor for the CameraView class
     *
     * @param context
     * @param attrs
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSurface();
    }

    /**
     * Constructor for the CameraView class
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupSurface();
    }

    /**
     * Setup the surface for the view
     */
    private void setupSurface() {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // Camera previews need this type before Android 3.0. Later versions set it automatically
        // and ignore the call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Keeps the preview surface behind the window, so sibling views draw over the camera
        // image.
        setZOrderMediaOverlay(false);

    }

    /**
     * Sets the camera and starts its preview on this view's surface
     */
    void setCamera(CameraHandler camera) throws RentatixException {
        this.camera = camera;
        // Called before the surface may exist. surfaceCreated repeats the start once it does.
        camera.startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("CameraStuff", "Calling surfaceChanged");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraStuff", "Calling surfaceDestroyed");
        // The preview is stopped whenever the surface goes away and is restarted in
        // surfaceCreated. The camera handle is kept.
        if (camera != null) {
            camera.stopPreview();
            cameraPreviewIsSetup = false;
        }
    }

    /**
     * Return a pointer to the camera
     *
     * @return the camera which the view is currently holding
     */
    public CameraHandler getCamera() {
        return camera;
    }

    /**
     * used to determine if the cameraPreview is currently started and set up properly
     *
     * @return true if camera is started and set up properly
     */
    public boolean isCameraPreviewSetup() {
        return cameraPreviewIsSetup;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // Restarts the preview on a recreated surface. This callback cannot throw the
                // checked exception, so failures are only logged.
                camera.startPreview(holder);
                cameraPreviewIsSetup = true;
            } catch (RentatixException e) {
                LOG.error("Error starting preview", e);
            }
        }
    }
}
