package com.rentatix.aurasmasdk.view;

import android.content.Context;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rentatix.aurasmasdk.ARController;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.ScreenshotBitmap;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.sensorsmeasurements.OrientationMeasurement;
import com.rentatix.aurasmasdk.tracking.CameraHandler;
import com.rentatix.aurasmasdk.tracking.GLRenderer;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.Size;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Rentatix OpenGL view.
 * This view renders the camera preview and the augmentations.
 */
@KeepBasicSDK
public class RentatixView extends FrameLayout {

    private static final ALog LOG = new ALog(RentatixView.class.getSimpleName());
    /**
     * Lifecycle flags. Their updates lock RentatixView.class, so the lock is shared by every
     * RentatixView instance, not held per view.
     */
    private boolean isStopped = false;
    private boolean isResumed = false;
    private boolean isPaused = false;
    private boolean isCreated = false;
    private GLRenderer glRenderer;
    /**
     * Children created on the UI thread by GLContainerFactory. They are kept across onPause and
     * cleared only by onStop.
     */
    private final List<GLContainer> glContainers = new ArrayList<GLContainer>();
    private Size cameraPreviewSize;
    private CameraView cameraView;
    /**
     * A sensor measurement which will give us the orientation of the device
     * in 0, 90, 180, 270
     */
    private OrientationMeasurement orientationMeasurement;
    /**
     * Degrees taken from the camera in addCamera, 0 until then. Used for screenshot rotation,
     * recording, the layout offsets and the GL container transform.
     */
    private int cameraExtraRotation;
    /**
     * The ARController in use. It is set in onResume and released on onPause.
     */
    private ARController arController;
    /**
     * The width of the children, as computed in onMeasure
     */
    private int childWidth;
    /**
     * The height of the children, as computed in onMeasure
     */
    private int childHeight;
    /**
     * Scanning circles view, to be placed in front of the GLContainer and the CameraView
     */
    private ScanningCircles scanningCircles;

    /**
     * Instantiates a new Rentatix view.
     *
     * @param context the context
     */
    @KeepBasicSDK
    public RentatixView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new Rentatix view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    @KeepBasicSDK
    public RentatixView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Rentatix view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    @KeepBasicSDK
    public RentatixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets that OnResume can be called for this RentatixView.  User must call this before onResume.
     */
    @KeepBasicSDK
    public void onCreate() {
        // Clears every flag so the next onResume passes the isCreated check and is not skipped by
        // an isResumed left from before.
        synchronized (RentatixView.class) {
            isCreated = true;
            isStopped = false;
            isPaused = false;
            isResumed = false;
        }
    }

    /**
     * On pause.
     * Releases the ARController set on resume.
     */
    @KeepBasicSDK
    public void onPause() {
        // Checked outside the lock. Repeated calls do nothing until onResume clears isPaused
        // again.
        if (!isPaused) {
            synchronized (RentatixView.class) {
                // Remove reference to the ARController that was set on the last onResume.
                if (arController != null) {
                    arController.rentatixViewHasHidden();
                }
                // Tell each GL container that its surface is gone and make it ignore touches.
                // The containers themselves are kept for later.
                for (GLContainer container : glContainers) {
                    // Passes the container's current texture so its token is told which surface
                    // went away. The container stays attached.
                    container.onSurfaceTextureDestroyed(container.getSurfaceTexture());
                    container.setIgnoreTouches(true);
                }

                // Releases the shared instance obtained in onResume.
                OrientationMeasurement.destroyOrientationMeasurementSharedInstance(orientationMeasurement);
                // Clearing this lets the next onResume accept a controller. While it is null,
                // onMeasure and onLayout fall back to plain FrameLayout behaviour.
                arController = null;
                isPaused = true;
                isResumed = false;
            }
        }

    }

    /**
     * Stops the view, removing its GL containers and releasing the GL renderer.
     */
    @KeepBasicSDK
    public void onStop() {
        onStop(true);
    }

    /**
     * onInstance is true from the public onStop, which then does nothing while no renderer is set.
     * With false, only isStopped can skip the teardown.
     */
    private void onStop(boolean onInstance) {
        if (!isStopped && !(onInstance && glRenderer == null)) {
            synchronized (RentatixView.class) {
                // detach and remove every GL container
                for (GLContainer container : glContainers) {
                    // Called directly so each container's token is told it is detached before the
                    // container is removed.
                    container.onDetachedFromWindow();
                    removeView((View) container);
                }
                // The next addGLContainers builds new containers, each with a token from the
                // renderer set at that time.
                glContainers.clear();

                glRenderer = null;
                isStopped = true;
            }
        }
    }

    /**
     * Marks the view as destroyed.
     */
    @KeepBasicSDK
    public void onDestroy() {
        //this resets the flag so users will need to call onCreate before view resumes
        isCreated = false;
    }

    /**
     * On resume.
     * Requires a ARController object to be passed as a parameter. The view will take care of connecting
     * the controller and releasing it on pause.
     *
     * @param arController
     *            ARController instance
     * @throws com.rentatix.aurasmasdk.errors.RentatixException
     */
    @KeepBasicSDK
    public void onResume(ARController arController) throws RentatixException {

        if (arController == null) {
            throw new RentatixException(null, new NullPointerException("arController is null"),
                    RentatixErrorType.PARAMETER_IS_NULL);
        }

        // A second onResume without onPause in between is ignored, even with a different
        // controller.
        if (!isResumed) {
            /* if a GL renderer is still set, stop the view first */
            if (glRenderer != null) {
                // Containers holding tokens from the earlier renderer are removed before this
                // session starts.
                onStop(false);
            }
            // Cleared before the isCreated check, so it stays cleared even when that check throws.
            isStopped = false;
            if (!isCreated) {
                throw new RentatixException("Resumed Rentatix view without calling onCreate first", null,
                        RentatixErrorType.RENTATIX_VIEW_NOT_CREATED);
            }
            synchronized (RentatixView.class) {

                if (arController == null) {
                    throw new RentatixException(null, new NullPointerException("arController cannot be null"),
                            RentatixErrorType.CONTROLLER_IS_NULL);
                }
                // Reached when onCreate runs while resumed, because onCreate clears isResumed but
                // not the controller. onPause has to run first.
                if (this.arController != null) {
                    throw new RentatixException("Cannot reset an arController after onCreate", null,
                            RentatixErrorType.CONTROLLER_ALREADY_SET);
                }
                this.arController = arController;
                // The controller gets only a weak reference, so it does not keep this view alive.
                this.arController.attachView(new WeakReference<RentatixView>(this));
                this.arController.rentatixViewHasShown();
                // Paired with the destroy call in onPause.
                orientationMeasurement = OrientationMeasurement.getOrientationMeasurementSharedInstance(getContext());

                isResumed = true;
                isPaused = false;
            }
        }
    }

    /**
     * sets the gl renderer.
     *
     * @param glRenderer
     *            the gl renderer
     */
    public final void setGLRenderer(GLRenderer glRenderer) {
        // Uses the same lock under which createGLContainer reads the renderer.
        synchronized (RentatixView.class) {
            this.glRenderer = glRenderer;
        }
    }

    /**
     * Adds a camera to the view.
     *
     * @param camera the camera
     * @throws RentatixException
     */
    public void addCamera(CameraHandler camera) throws RentatixException {
        if (cameraView != null) {
            removeView(cameraView);
        }
        // Stored in the camera's own orientation. onMeasure swaps width and height for portrait
        // views.
        cameraPreviewSize = new Size(camera.getPreviewSize());
        cameraExtraRotation = camera.getExtraRotation();
        cameraView = new CameraView(getContext());
        // Starts the preview at once. CameraView.surfaceCreated starts it again when the surface
        // exists.
        cameraView.setCamera(camera);
        // Index 0 puts the preview behind every other child.
        addView(cameraView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the scanning animation if it is not there yet, and shows it.
     */
    @KeepBasicSDK
    public void addScanningAnimation() {
        if (scanningCircles == null) {
            scanningCircles = new ScanningCircles(getContext());
            // Appended last, so it draws above the children present now. GL containers added later
            // draw above it.
            addView(scanningCircles);
        }
        showScanningAnimation();
    }

    /**
     * Shows animation
     */
    public void showScanningAnimation() {
        if (scanningCircles != null) {
            // Posted so show and hide can be called from any thread; the call itself runs on the
            // UI thread.
            this.post(new Runnable() {
                @Override
                public void run() {
                    scanningCircles.show();
                }
            });
        }
    }

    /**
     * This method hides the scanning animation which is
     * currently being shown.
     */
    public void hideScanningAnimation() {
        if (scanningCircles != null) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    scanningCircles.hide();
                }
            });
        }
    }

    @IncreasedVisibilityForTests
    GLContainer createGLContainer(RentatixViewOrientation orientation) {
        synchronized (RentatixView.class) {
            // Precondition: setGLRenderer must have been called. Each container gets its own
            // token.
            return new GLContainer(arController, getContext(), glRenderer.createToken(), orientation);
        }
    }

    /**
     * Adds GL containers on the UI thread until there are numViews of them, and waits for it.
     */
    @IncreasedVisibilityForTests
    public synchronized void addGLContainers(int numViews, RentatixViewOrientation orientation) throws RentatixException {
        // The method is synchronized on this view, so concurrent callers add containers one batch
        // at a time.
        RunnableFuture<Void> glContainerFactory = new GLContainerFactory(numViews, orientation);

        // On the UI thread the factory runs inline. Posting and then blocking in get() there would
        // wait forever, because the posted task could only run after this method returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            glContainerFactory.run();
        } else {
            //add the gl container to the UI thread
            post(glContainerFactory);
        }
        try {
            // This waits for the creation of the gl containers.
            glContainerFactory.get();
        } catch (InterruptedException e) {
            LOG.error("Interrupted creating webview for web aug!", e);
            throw new RentatixException("Interrupted creating webview for web aug!", e,
                    RentatixErrorType.GL_CONTAINERS);
        } catch (ExecutionException e) {
            Log.e("Rentatix", "Exception creating webview for web aug: ", e.getCause());
            throw new RentatixException("Interrupted creating webview for web aug!", e.getCause(),
                    RentatixErrorType.GL_CONTAINERS);
        }
    }

    /**
     * Creates a webview on the UI Thread.
     *
     * @return the webview
     */
    public TrackingWebView createAndAddWebView() {
        // Stays null if the wait is interrupted. Callers must handle a null result.
        TrackingWebView newView = null;
        WebViewFactory uiWebFactory = new WebViewFactory();
        //add the ui webview to the UI thread, inline when already on it
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            uiWebFactory.run();
        } else {
            this.post(uiWebFactory);
        }
        try {
            newView = uiWebFactory.get();
        } catch (InterruptedException e) {
            Log.e("Rentatix", "Interrupted creating webview for web aug!");
        } catch (ExecutionException e) {
            Log.e("Rentatix", "Exception creating webview for web aug: " + e.getMessage());
        }
        return newView;

    }

    /**
     * Take a screenshot of the screen.
     * @param callback receives the screenshot or the error
     * @throws RentatixException
     */
    @KeepFullSDK
    public final void createScreenshot(final ResultHandler<ScreenshotBitmap> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("Callback is null"),
                    RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Errors met while preparing or drawing, including RentatixException, go to the callback
        // instead of being thrown. An ExecutionException is unwrapped to its cause.
        try {
            glRenderer.drawScreenshot(
                    getRotationDependentOnPitch(),
                    getScreenshotInfo(
                            arController.getRentatixContext(),
                            LocationMeasurement.getLocationMeasurementSharedInstance(
                                    this.getContext(),
                                    arController.getRentatixContext().getGlobalOptions()
                            ).getPosition()
                    ),
                    callback
            );
        } catch (final ExecutionException e) {
            callback.handleResult(null, e.getCause());
        } catch (final Exception e) {
            callback.handleResult(null, e);
        }
    }

    /**
     * Starts recording and provides updates through a callback.
     * @throws RentatixException
     */
    @KeepFullSDK
    public void startRecording(ResultHandler<String> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("Callback is null"),
                    RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Precondition: a renderer is set. The rotation comes from the last addCamera.
        glRenderer.startRecording(callback, cameraExtraRotation);
    }

    /**
     * Stops the recording.
     * @throws RentatixException
     */
    @KeepFullSDK
    public void stopRecording() throws RentatixException {
        if (glRenderer != null) {
            glRenderer.stopRecording();
        }
    }

    /**
     * Whether this device supports recording
     *
     * @return true if this device supports recording
     */
    @KeepFullSDK
    public boolean supportsRecording() {
        // Recording needs API level 18 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Combines the camera rotation with the last device orientation and the display rotation.
     *
     * @return The degrees to rotate the image
     */
    private int getRotationDependentOnPitch() {
        // Example: camera 90, device 180, display ROTATION_90 (getRotation() returns 1). That
        // gives (90 + 180 + 1*90) % 360 = 0.
        int measurement;
        if (orientationMeasurement != null) {
            measurement = orientationMeasurement.getLastMeasurementIn90();
        } else {
            measurement = -1;
        }
        // -1 means no orientation is known, so only the camera rotation is used.
        if (measurement == -1) { // no orientation known, use the camera rotation only
            measurement = cameraExtraRotation;
        } else {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            measurement = (cameraExtraRotation + measurement + display.getRotation() * 90) % 360;
        }
        return measurement;
    }

    public ScreenshotInfo getScreenshotInfo(RentatixContext rentatixContext, Location position)
            throws RentatixException {
        // One trigger event id is added per drawn aura, in the same order as auraIds.
        List<String> auraIds = arController.getDrawnAuraIds();
        List<String> triggerEventIds = new ArrayList<String>();

        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"),
                    RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        for (String auraId : auraIds) {
            Aura aura = rentatixContext.getAuraStore().getById(auraId);
            String triggerEventId = rentatixContext.getUsageManager().getTriggerEventIdForTrigger(aura.getTriggerId());
            triggerEventIds.add(triggerEventId);
        }

        return new ScreenshotInfo(triggerEventIds, auraIds, position);
    }

    /**
     * The Runnable that is called in order to add webviews on the UI thread.
     */
    private class WebViewFactory implements RunnableFuture<TrackingWebView> {
        /**
         * Released once run has added the view. isDone reports this latch.
         */
        final CountDownLatch thingsToDoLatch = new CountDownLatch(1);
        TrackingWebView trackingWebView;

        @Override
        public void run() {
            try {
                trackingWebView = new TrackingWebView(getContext());
                addView(trackingWebView);
            } finally {
                thingsToDoLatch.countDown();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported; the task always runs to the end.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return thingsToDoLatch.getCount() == 0;
        }

        @Override
        public TrackingWebView get() throws InterruptedException, ExecutionException {
            thingsToDoLatch.await();
            return trackingWebView;
        }

        @Override
        public TrackingWebView get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // After a timeout this returns the field as it stands, which is null if run has not
            // finished. No TimeoutException is thrown.
            thingsToDoLatch.await(timeout, unit);
            return trackingWebView;
        }
    }

    /**
     * the Runnable that is called in order to add glContainers on the UI thread.
     */
    private class GLContainerFactory implements RunnableFuture<Void> {
        final CountDownLatch thingsToDoLatch = new CountDownLatch(1);
        RuntimeException failure;
        final int numViews;
        final RentatixViewOrientation orientation;

        private GLContainerFactory(int numViews, RentatixViewOrientation orientation) {
            this.numViews = numViews;
            this.orientation = orientation;
        }

        @Override
        public void run() {
            // Only tops up to numViews. Containers already present count, and extra containers are
            // never removed.
            try {
                while (glContainers.size() < numViews) {
                    synchronized (RentatixView.class) {
                        GLContainer newView = createGLContainer(orientation);
                        glContainers.add(newView);
                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        addView((View) newView, lp);
                    }
                }
            } catch (RuntimeException e) {
                failure = e;
            } finally {
                // Released after every container is added or after a failure, which get()
                // then reports.
                thingsToDoLatch.countDown();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return thingsToDoLatch.getCount() == 0;
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            thingsToDoLatch.await();
            if (failure != null) {
                throw new ExecutionException(failure);
            }
            return null;
        }

        @Override
        public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            thingsToDoLatch.await(timeout, unit);
            if (failure != null) {
                throw new ExecutionException(failure);
            }
            return null;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a controller, the orientation is unknown and no cropping is done.
        if (arController == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Rotate the screen size accordingly
        boolean shouldRotate =
                RentatixViewOrientation.PORTRAIT
                        .equals(arController.getOrientation())
                        || RentatixViewOrientation.REVERSE_PORTRAIT
                        .equals(arController.getOrientation());

        int newWidth;
        int newHeight;
        // A landscape controller with a tall spec swaps the sides, so the longer side becomes the
        // width. Example: spec 1080x1920 measures as 1920x1080.
        if (shouldRotate || h <= w) {
            newWidth = w;
            newHeight = h;
        } else {
            newWidth = h;
            newHeight = w;
        }

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

        if (cameraPreviewSize != null) {
            // For portrait views the preview's sides are swapped to match the screen.
            final int previewWidth = shouldRotate ? cameraPreviewSize.height : cameraPreviewSize.width;
            final int previewHeight = shouldRotate ? cameraPreviewSize.width : cameraPreviewSize.height;

            LOG.info(
                    "AspectFrameLayout width: %1$d and height: %2$d previewWidth: %3$d  previewHeight: %4$d",
                    newWidth, newHeight, previewWidth, previewHeight);

            // Cross-multiplying compares aspect ratios without division. The child always covers
            // the view and overflows on one axis. Example: view 1080x2340, preview 1920x1080 gives
            // previewWidth 1080 and previewHeight 1920. 1080*1920 < 2340*1080, so the child is
            // 2340*1080/1920 = 1316 wide and 2340 high.
            if (newWidth * previewHeight > newHeight * previewWidth) {
                LOG.debug("Camera squarer than screen");
                childWidth = newWidth;
                childHeight = newWidth * previewHeight / previewWidth;
            } else {
                LOG.debug("Screen squarer than camera");
                childWidth = newHeight * previewWidth / previewHeight;
                childHeight = newHeight;
            }
        } else {
            childHeight = newHeight;
            childWidth = newWidth;
        }

        // Measure the children
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE) {
                // Every visible child gets the cropped size here. onLayout then places GL
                // containers and other children at the view's size.
                measureChildWithMargins(view, MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY), 0);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (arController == null) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        int width = r - l;
        int height = b - t;
        // Centres the oversize child. In the example above, xOffset = (1316 - 1080) / 2 = 118 and
        // yOffset = 0.
        int xOffset = (childWidth - width) / 2;
        int yOffset = (childHeight - height) / 2;
        arController.setFullscreenSize(xOffset, yOffset, width, height, cameraExtraRotation);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);

            LOG.info("child " + i + " has been updated with childWidth " + childWidth + " and childHeight " + childHeight
                    + ", xOffset: " + xOffset + ", yOffset: " + yOffset);

            if (view instanceof CameraView) {
                // The preview is shifted by the offsets so its centre matches the view's centre.
                // The overflow is cut off equally on both sides.
                view.layout(-xOffset, -yOffset, childWidth - xOffset, childHeight - yOffset);
            } else if (view instanceof GLContainer) {
                view.layout(0, 0, width, height);
                if (cameraExtraRotation != 0) {
                    Matrix matrix = new Matrix();
                    // Rotates the container's content about its centre by the camera's extra
                    // rotation.
                    matrix.postRotate(cameraExtraRotation, width / 2, height / 2);
                    ((GLContainer) view).setTransform(matrix);
                }
                ((GLContainer) view).setCameraTouchRect(-xOffset, -yOffset, childWidth - xOffset, childHeight - yOffset);
            } else {
                view.layout(0, 0, width, height);
            }
        }
    }
}
