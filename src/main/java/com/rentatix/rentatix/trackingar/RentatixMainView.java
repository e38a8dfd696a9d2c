/*
 * Serves as the root view of the AR screen and must be inflated inside a MainActivity. It inflates
 * the main layout, takes the camera from the CameraPreview, and collects the GL container, the
 * embedded web view, the info pane slider and the social popup. MainActivity calls resumeViews
 * from onResume and pauseViews from onPause. When opening the camera fails, cameraError is set and
 * setUp stops early, leaving the later views null. Because of this, resumeViews returns at once
 * and pauseViews skips the GL container. A tap on the preview, once its surface is ready, focuses
 * the camera.
 */
package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.ui.AspectFrameLayout;
import com.rentatix.rentatix.ui.GLContainer;
import com.rentatix.rentatix.ui.TranslatedWebView;
import com.rentatix.rentatix.ui.ViewStackController;
import com.rentatix.rentatix2.views.popup.SlidingDrawer;
import com.rentatix.rentatix2.views.popup.WebviewPopup;

public final class RentatixMainView extends ViewStackController {

    private MainActivity activity;
    private AspectFrameLayout aspectFrame;

    private ArTracker camera;
    private GLContainer glContainer;
    private TranslatedWebView webEmbed;

    private SlidingDrawer infoPaneSlider;
    private WebviewPopup socialPopup;

    private View autoFocusHint;
    private boolean hasAutofocus;

    private boolean cameraError;

    public RentatixMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public RentatixMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    private void setUp(Context context) {
        // The context must be a MainActivity, or this cast throws.
        activity = (MainActivity) context;

        LayoutInflater.from(context).inflate(R.layout.rentatix_mainlayout, this);
        aspectFrame = (AspectFrameLayout) findViewById(R.id.rentatix_mainAspectFrame);
        autoFocusHint = findViewById(R.id.rentatix_autoFocusHint);

        CameraPreview cameraPreview = (CameraPreview) findViewById(R.id.rentatix_cameraPreview);
        // Without a preview a camera error dialog is shown, and the camera and the views looked up
        // below stay null.
        if(cameraPreview == null){
            activity.showDialog(R.string.rentatix_generalCameraError);
        } else {
            try {
                // openCamera throws the error the preview kept from its construction.
                camera = cameraPreview.openCamera();
            } catch (RentatixNumberedException e) {
                activity.setError(e);
                activity.showDialog(e.getStringId());
                cameraError = true;
                // The early return leaves the GL container, web embed and popups null. cameraError
                // makes the pause and resume paths skip them.
                return;
            }

            // The listener returns false, so CameraPreview's own touch handling still runs.
            cameraPreview.setOnTouchListener(new PreviewTouchListener(this, cameraPreview));

            glContainer = (GLContainer) findViewById(R.id.rentatix_GLSurface);

            webEmbed = (TranslatedWebView) findViewById(R.id.rentatix_webEmbed);

            infoPaneSlider = (SlidingDrawer) findViewById(R.id.rentatix_info_pane_slider);

            socialPopup = (WebviewPopup) findViewById(R.id.rentatix_info_pane_socialpopup);

            // The autofocus hint needs both this device feature and the camera's own support.
            hasAutofocus = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        }

    }

    @Override
    public final void refreshViews() {
        super.refreshViews();

        // The hint is refreshed and GL rendering turned on whenever the views are refreshed.
        updateAutoFocusHint();

        setGlActive(true);
    }

    public final void startCamera() {
        camera.autoFocus();

        updateAutoFocusHint();
    }

    /**
     * Suspends displays & cuts out the camera from showing content
     */
    final void pauseViews(boolean dimmed) {
        if (!cameraError) {
            // The GL container exists only when the camera opened, which is exactly when
            // cameraError is false.
            glContainer.onPause();
        }
        if (null != camera) {
            camera.pause();
        }
        if (null != aspectFrame) {
            aspectFrame.suspend(dimmed);
        }

        // The info pane and its dismiss button are hidden on every pause.
        hideView(R.id.rentatix_info_pane_slider);
        hideView(R.id.rentatix_dismissInfoButton);
    }

    /**
     * Shows primary views again.
     */
    final void resumeViews() {
        if (cameraError) {
            return;
        }

        if (null != camera) {
            try {
                // A resume failure shows a dialog, but the remaining views still resume.
                camera.resume(getContext());
            } catch (RentatixNumberedException e) {
                activity.setError(e);
                activity.showDialog(e.getStringId());
            }
        }
        if (null != aspectFrame) {
            aspectFrame.restore();
        }
        glContainer.onResume();
        refreshViews();
        // The GL surface is marked as a media overlay, so it draws above the camera preview.
        glContainer.setZOrderMediaOverlay(true);
    }

    final TranslatedWebView getWebEmbed() {
        return webEmbed;
    }

    public final WebviewPopup getSocialPopup() {
        return socialPopup;
    }

    public final SlidingDrawer getInfoPaneSlider() {
        return infoPaneSlider;
    }

    public final ArTracker getCamera() {
        return camera;
    }

    final void setRenderer(TrackerRenderer renderer) {
        glContainer.setTrackerRenderer(renderer);
    }

    private void updateAutoFocusHint() {
        // The hint is hidden when any one of the three conditions fails.
        if (null == camera || !hasAutofocus || !camera.isAutoFocusSupported()) {
            autoFocusHint.setVisibility(View.INVISIBLE);
        } else {
            autoFocusHint.setVisibility(View.VISIBLE);
        }
    }

    public final void setGlActive(boolean active) {
        // The null check covers a setUp that stopped before the GL container was found.
        if (null != glContainer) {
            glContainer.setActive(active);
        }
    }

    public final void queueGlEvent(Runnable event) {
        if (null != glContainer) {
            glContainer.queueEvent(event);
        }
    }

    /**
     * A tap on the picture, once the camera's surface is there, focuses the camera; the preview still takes
     * the touch.
     */
    static final class PreviewTouchListener implements OnTouchListener {

        private final RentatixMainView mainView;
        private final CameraPreview cameraPreview;

        PreviewTouchListener(RentatixMainView mainView, CameraPreview cameraPreview) {
            this.mainView = mainView;
            this.cameraPreview = cameraPreview;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Focus starts only on the first finger down, and only once the preview's surface
            // exists.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && cameraPreview.isSurfaceReady()) {
                mainView.startCamera();
            }
            // Returning false passes the touch on to the preview as well.
            return false;
        }
    }
}
