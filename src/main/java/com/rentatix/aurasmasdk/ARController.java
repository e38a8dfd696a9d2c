/*
 * Base class for the tracking controllers: it wires the native augmentation pipeline, keeps the
 * pose rotation in step with device orientation, and injects data and media assets into running
 * auras. The constructor chains audio and web-view factories into the augmentation factory, the
 * restaurant and the loader. One AugmentationEventQueue and one PoseCalculator are shared by the
 * drawer, touch wrapper and event containers, and tracker events fan out through a handler set.
 * attachView supplies the view that the web-view factory and GL-count callbacks read, and creates
 * the renderer used by destroy. Asset injection records an overlay, caches it, stores its bytes
 * natively, then asks the drawer to insert it and reports through the callback.
 */
package com.rentatix.aurasmasdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.OrientationEventListener;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.AugmentationAudio;
import com.rentatix.aurasmasdk.jni.AugmentationCallbackContainer;
import com.rentatix.aurasmasdk.jni.AugmentationEventHandlerContainer;
import com.rentatix.aurasmasdk.jni.AugmentationEventQueue;
import com.rentatix.aurasmasdk.jni.AugmentationFactoryCommonImpl;
import com.rentatix.aurasmasdk.jni.AugmentationLoaderContainer;
import com.rentatix.aurasmasdk.jni.AugmentationRestaurant;
import com.rentatix.aurasmasdk.jni.RentatixViewTrackerInterface;
import com.rentatix.aurasmasdk.jni.NativeDrawer;
import com.rentatix.aurasmasdk.jni.PoseCalculator;
import com.rentatix.aurasmasdk.jni.TouchWrapper;
import com.rentatix.aurasmasdk.jni.TrackerEventHandlerContainer;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.aurasmasdk.trackerevents.TrackerEvent;
import com.rentatix.aurasmasdk.tracking.ARControllerTrackerEventHandler;
import com.rentatix.aurasmasdk.tracking.ErrorEventSignaller;
import com.rentatix.aurasmasdk.tracking.GLRenderer;
import com.rentatix.aurasmasdk.tracking.GLRenderer10NoVideoRecord;
import com.rentatix.aurasmasdk.tracking.GLRenderer10WithVideoRecord;
import com.rentatix.aurasmasdk.tracking.WebAugFactory;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.view.RentatixView;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;
import com.rentatix.aurasmasdk.view.TrackingWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ARController class is the base class for the tracking controller classes.
 * <p/>
 * It sets up the native side augmentation and drawing objects, handles data and asset
 * injection into auras and pushes gl rendering camera configuration to the native side.
 */
@KeepBasicSDK
public abstract class ARController {

    /**
     * Pixel-count ceiling used by insertImageData to choose a power-of-two sample size; 65536
     * pixels is, for example, 256 x 256.
     */
    private static final int MAX_IMAGE_SIZE = 65536;
    private static final ALog LOG = new ALog("ARController");

    /**
     * Besides the getter, used for the overlay store, the local content cache and the Android
     * content resolver during asset injection.
     */
    private final RentatixContext rentatixContext;

    protected final RentatixViewTrackerInterface rentatixViewTrackerInterface;
    protected final Size glSize;
    protected final NativeDrawer nativeDrawer;
    protected final PoseCalculator poseCalculator;
    /**
     * Assigned only by attachView; the web-view factory and the GL-count callback dereference it
     * and check whether the referent has been cleared.
     */
    protected WeakReference<RentatixView> rentatixViewWeakReference;

    /**
     * Created in attachView; destroy and the everyAuraFinished callback both use it.
     */
    private GLRenderer glRenderer;

    private final AugmentationAudio audioFactory;
    private final AugmentationFactoryCommonImpl augFactory;
    private final AugmentationRestaurant augmentationRestaurant;
    private final AugmentationLoaderContainer augmentationLoaderContainer;
    /**
     * Single queue shared by the restaurant, drawer, touch wrapper and event handler container;
     * the error callback container is registered on it.
     */
    protected final AugmentationEventQueue augmentationEventQueue;
    private final TouchWrapper touchWrapper;
    protected final TrackerEventHandlerContainer trackerEventHandlerContainer;
    private final AugmentationEventHandlerContainer augmentationEventHandlerContainer;
    private final AugmentationCallbackContainer errorEventCallbackContainer;

    private final ErrorEventSignaller errorEventSignaller;

    /**
     * Initialised with the field so it exists before the constructor hands it to the
     * TrackerEventHandlerContainer; later add and remove calls change this same object.
     */
    private final TrackerEventHandlerGroup trackerEventHandlerGroup = new TrackerEventHandlerGroup();
    private final RentatixViewOrientation rentatixViewOrientation;

    private final ARControllerTrackerEventHandler arControllerTrackerEventHandler;

    private final OrientationEventListener orientationEventListener;
    /**
     * Starts at the orientation's rotation and, once the listener fires, holds 0, 90, 180 or 270.
     */
    private int viewRotation; // Degrees to rotate gl view.

    protected boolean isMirrored; // Mirrors the direction of the pose rotation.
    protected int extraRotation; // Extra camera rotation added to the pose rotation.

    public abstract int getCameraPosition();

    public abstract void initiateGL();

    public abstract void shutdownGL();

    public abstract void rentatixViewHasHidden();

    public abstract void rentatixViewHasShown();

    /**
     * Objects are built in dependency order, each receiving the ones made before it, so reordering
     * these assignments would pass uninitialised fields along.
     */
    protected ARController(Context androidContext,
            RentatixContext rentatixContext,
            final RentatixViewOrientation orientation,
            final Size glSize) throws RentatixException {

        // Checked before anything else, because the download manager, usage manager and aura store
        // are read from it below; glSize and orientation are not checked.
        if(rentatixContext == null){
            throw new RentatixException(null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        this.glSize = glSize;

        this.rentatixContext = rentatixContext;
        this.rentatixViewOrientation = orientation;

        this.audioFactory = new AugmentationAudio(androidContext);

        // Looks up the view each time a web view is needed, so a view collected mid-load yields a
        // null web view and a logged error instead of a crash.
        WebAugFactory webAugFactory = new WebAugFactory() {
            @Override
            public TrackingWebView createWebView() {

                TrackingWebView webView;
                RentatixView rentatixView = rentatixViewWeakReference.get();

                if (rentatixView == null) {

                    LOG.error("RentatixView was deleted before tracking stopped loading.");
                    webView = null;

                } else {
                    webView = rentatixView.createAndAddWebView();
                }

                return webView;

            }
        };


        this.augFactory = new AugmentationFactoryCommonImpl(audioFactory, webAugFactory);
        this.augmentationRestaurant = new AugmentationRestaurant(rentatixContext.getCoreDownloadManager(), augFactory);
        this.augmentationLoaderContainer = new AugmentationLoaderContainer(augmentationRestaurant);

        this.augmentationEventQueue = new AugmentationEventQueue();
        // The queue is attached after construction, so the restaurant exists before it can post
        // events.
        this.augmentationRestaurant.setAugmentationEventQueue(augmentationEventQueue);

        this.trackerEventHandlerContainer = new TrackerEventHandlerContainer(trackerEventHandlerGroup);
        this.poseCalculator = new PoseCalculator(glSize);
        // The pose calculator is shared: this wrapper reads it, while setPoseRotation and
        // setFullscreenSize write its rotation and fullscreen rectangle.
        this.rentatixViewTrackerInterface = new RentatixViewTrackerInterface(poseCalculator);

        this.nativeDrawer = new NativeDrawer(rentatixViewTrackerInterface,
                trackerEventHandlerContainer,
                glSize,
                augmentationEventQueue,
                augmentationRestaurant);

        this.touchWrapper = new TouchWrapper(nativeDrawer, rentatixViewTrackerInterface, augmentationEventQueue);
        this.augmentationEventHandlerContainer = new AugmentationEventHandlerContainer(nativeDrawer,
                rentatixViewTrackerInterface,
                augmentationEventQueue,
                trackerEventHandlerContainer);


        // Handlers added through addARHandler are held here; the callback container registered on
        // the queue below routes augmentation errors to it.
        this.errorEventSignaller = new ErrorEventSignaller(rentatixContext.getUsageManager());
        this.errorEventCallbackContainer = new AugmentationCallbackContainer(errorEventSignaller,rentatixContext.getAuraStore());
        augmentationEventQueue.addCallback(errorEventCallbackContainer);

        // Internal tracker handler: it resizes the view's GL containers on request and stops
        // recording once every aura has finished, only when the view supports recording and a
        // renderer exists.
        this.arControllerTrackerEventHandler = new ARControllerTrackerEventHandler(new ARControllerTrackerEventHandler.InternalEventCallback() {
            @Override
            public void setNumGLViews(int numGLViews) {
                RentatixView rentatixView = rentatixViewWeakReference.get();

                if (rentatixView != null) {
                    try {
                        rentatixView.addGLContainers(numGLViews, orientation);
                    } catch (RentatixException e) {
                        LOG.error("Error changing number of glViews: " + e.getMessage());
                    }
                }
            }

            @Override
            public void everyAuraFinished() {
                RentatixView rentatixView = rentatixViewWeakReference.get();

                if (rentatixView != null && rentatixView.supportsRecording() && glRenderer != null) {
                    glRenderer.stopRecording();
                }
            }
        });

        // Registered first, so it is in the group before any subclass adds handlers.
        addTrackerEventHandler(arControllerTrackerEventHandler);

        viewRotation = orientation.getRotationInDegrees();

        // isMirrored is still false and extraRotation still 0 at this point, so the first pose
        // rotation depends on the view rotation alone.
        setPoseRotation();

        orientationEventListener = new OrientationEventListener(androidContext) {
            @Override
            public void onOrientationChanged(int newOrientation) {

                // ORIENTATION_UNKNOWN arrives when the device lies flat; ignoring it keeps the
                // last rotation.
                if (newOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

                // The expression wraps the difference into -180..179 before comparing, giving 50
                // degrees of hysteresis: with viewRotation 0, a reading of 350 gives rotDiff -350
                // and a wrapped 10, so nothing changes; a reading of 60 gives -60, past the limit.
                // rotDiff stays above -360, so the sum before the remainder is always positive.
                int rotDiff = ARController.this.viewRotation - newOrientation;
                if (Math.abs(((((rotDiff + 180) + 360) % 360) - 180)) > 50) {
                    // Snaps to the nearest quarter turn with integer division: 60 gives 105 / 90 *
                    // 90 = 90, and 320 gives 365 / 90 * 90 = 360, which % 360 makes 0.
                    ARController.this.viewRotation = ((newOrientation + 45) / 90 * 90) % 360;
                    LOG.info("New Orientation is: " + ARController.this.viewRotation);
                    setPoseRotation();
                }
            }
        };

        // Without an orientation sensor the listener stays off and viewRotation keeps its initial
        // value; destroy disables it either way.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

    }


    public RentatixContext getRentatixContext() {
        return rentatixContext;
    }


    public RentatixViewOrientation getOrientation() {
        return rentatixViewOrientation;
    }

    /**
     * Corrects the pose rotation relative to landscape right, taking the view rotation,
     * the extra camera rotation and mirroring into account.
     */
    protected void setPoseRotation() {
        // Both branches measure from the landscape-right rotation; mirroring flips the sign of the
        // view and camera terms. Java's % keeps the sign of the dividend, so the unmirrored branch
        // can pass a negative angle when viewRotation plus extraRotation exceeds the
        // landscape-right rotation.
        int poseRotation;
        if (isMirrored) {
            poseRotation = (RentatixViewOrientation.LANDSCAPE_RIGHT.getRotationInDegrees() + viewRotation + extraRotation) % 360;
        } else {
            poseRotation = (RentatixViewOrientation.LANDSCAPE_RIGHT.getRotationInDegrees() - viewRotation - extraRotation) % 360;
        }

        poseCalculator.setFullscreenRotation(poseRotation);
    }

    /**
     * The reference is stored before the null check, so the field is replaced even when this
     * throws. The renderer variant depends on recording support, and the container count comes
     * from the internal handler's current requirement.
     */
    public void attachView(final WeakReference<RentatixView> rentatixViewWeakReference) throws RentatixException {
        this.rentatixViewWeakReference = rentatixViewWeakReference;

        RentatixView rentatixView = rentatixViewWeakReference.get();

        if (rentatixView == null) {
            throw new RentatixException("Rentatix View destroyed before attached to a controller!", new NullPointerException(), RentatixErrorType.RENTATIX_VIEW_IS_NULL);
        }

        this.glRenderer = (rentatixView.supportsRecording()) ?
                new GLRenderer10WithVideoRecord(this, rentatixView.getContext().getApplicationContext()) :
                new GLRenderer10NoVideoRecord(this, rentatixView.getContext().getApplicationContext());

        rentatixView.setGLRenderer(glRenderer);
        rentatixView.addGLContainers(arControllerTrackerEventHandler.getNumGLViewsRequired(), rentatixViewOrientation);

    }

    public void destroy() {
        // Expects attachView to have run, since glRenderer is read without a null check.
        if (!glRenderer.isShutdown()) {
            LOG.info("GLRenderer not shutdown when tracking controller shutdown");

            try {
                // The wait is bounded by the 100L argument; an interruption is logged and teardown
                // continues.
                glRenderer.shutdownRendering(100L);
            } catch (InterruptedException e) {
                LOG.warn("Error closing GLRenderer: ", e);
            }
        }

        // Disabled before the native objects are torn down, so no orientation change reaches
        // setPoseRotation after poseCalculator.destroy.
        orientationEventListener.disable();

        // Every native-backed object created in the constructor is destroyed here; none of them
        // may be used afterwards.
        audioFactory.destroy();
        augFactory.destroy();
        augmentationRestaurant.destroy();
        augmentationLoaderContainer.destroy();
        augmentationEventQueue.destroy();
        trackerEventHandlerContainer.destroy();
        poseCalculator.destroy();
        rentatixViewTrackerInterface.destroy();
        nativeDrawer.destroy();
        touchWrapper.destroy();
        augmentationEventHandlerContainer.destroy();
        errorEventCallbackContainer.destroy();
    }

    @KeepFullSDK
    public void addARHandler(ARControllerEventHandler handler) {
        // Registered handlers receive the error events that the callback container passes to the
        // signaller.
        errorEventSignaller.addARControllerEventHandler(handler);
    }

    @KeepFullSDK
    public void removeARHandler(ARControllerEventHandler handler) {
        errorEventSignaller.removeARControllerEventHandler(handler);
    }

    public Size getGLSize() {
        return glSize;
    }

    public TouchWrapper getTouchWrapper() {
        return touchWrapper;
    }

    /**
     * Portrait orientations swap the surface dimensions, so the native camera always gets the long
     * side first: a 1080 x 1920 portrait surface becomes setupGlCamera(1920, 1080, ...).
     */
    public void onSurfaceChanged(int surfWidth, int surfHeight) {

        if (RentatixViewOrientation.PORTRAIT.equals(rentatixViewOrientation)
                || RentatixViewOrientation.REVERSE_PORTRAIT.equals(rentatixViewOrientation)) {
            setupGlCamera(surfHeight, surfWidth, rentatixViewOrientation.getValue());

        } else {
            setupGlCamera(surfWidth, surfHeight, rentatixViewOrientation.getValue());
        }
    }

    /**
     * Protected so subclasses can adjust the camera setup; the fixed glSize is passed alongside
     * the surface size.
     */
    protected void setupGlCamera(int width, int height, int orientation) {
        nativeDrawer.setupGlCamera(width, height, glSize, orientation);
    }

    /**
     * Draw augmentations that are at the specified depth.
     */
    public boolean drawLayer(int layerNumber) {
        // only the first layer updates while drawing
        return nativeDrawer.drawAugmentations(layerNumber, layerNumber == 0);
    }

    /**
     * Draw all augmentations without calling update.
     */
    public boolean drawAllNoUpdate() {
        // Layer -1 is the value passed for all layers, and false skips the per-frame update that
        // drawLayer runs only for layer 0.
        return nativeDrawer.drawAugmentations(-1, false);
    }

    public void cleanupGL() {
        nativeDrawer.cleanupGL();
    }

    /**
     * @return Returns a list of all drawn aura ids.
     */
    public List<String> getDrawnAuraIds() {
        return nativeDrawer.getDrawnAuraIds();
    }

    /**
     * Maps the visible screen, with xOffset and yOffset as margins on each side, onto a rectangle
     * in glSize units. In landscape, with glSize 640 x 480, screen 1280 x 720, xOffset 0 and
     * yOffset 60: y = 480 * 60 / 840 ≈ 34.29 and height = 480 * 720 / 840 ≈ 411.43, while x = 0
     * and width = 640.
     */
    public void setFullscreenSize(int xOffset, int yOffset, int screenWidth, int screenHeight, int cameraExtraRotation) {
        float glFullscreenRectX;
        float glFullscreenRectY;
        float glFullscreenRectWidth;
        float glFullscreenRectHeight;

        // A negative offset on either axis falls back to the whole GL area.
        if (xOffset >= 0 && yOffset >= 0) {
            // In portrait the screen axes are swapped relative to GL, so the GL x values come from
            // yOffset and screenHeight and the GL y values from xOffset and screenWidth.
            if (RentatixViewOrientation.PORTRAIT.equals(rentatixViewOrientation) || RentatixViewOrientation.REVERSE_PORTRAIT.equals(rentatixViewOrientation)) {
                glFullscreenRectX = glSize.width * yOffset / (screenHeight + yOffset * 2f);
                glFullscreenRectY = glSize.height * xOffset / (screenWidth + xOffset * 2f);
                glFullscreenRectWidth = glSize.width * screenHeight / (screenHeight + yOffset * 2f);
                glFullscreenRectHeight = glSize.height * screenWidth / (screenWidth + xOffset * 2f);

            } else {
                glFullscreenRectX = glSize.width * xOffset / (screenWidth + xOffset * 2f);
                glFullscreenRectY = glSize.height * yOffset / (screenHeight + yOffset * 2f);
                glFullscreenRectWidth = glSize.width * screenWidth / (screenWidth + xOffset * 2f);
                glFullscreenRectHeight = glSize.height * screenHeight / (screenHeight + yOffset * 2f);
            }
        } else {
            glFullscreenRectX = 0f;
            glFullscreenRectY = 0f;
            glFullscreenRectWidth = glSize.width;
            glFullscreenRectHeight = glSize.height;
        }

        // Stored before setPoseRotation so the recomputed rotation includes the new camera
        // rotation.
        extraRotation = cameraExtraRotation;
        poseCalculator.setFullscreenSize(glFullscreenRectX, glFullscreenRectY, glFullscreenRectWidth, glFullscreenRectHeight);
        setPoseRotation();
    }

    /**
     * Backed by a HashSet: adding a handler twice has no effect, and dispatch order is
     * unspecified.
     */
    protected void addTrackerEventHandler(TrackerEventHandler trackerEventHandler) {
        this.trackerEventHandlerGroup.handlers.add(trackerEventHandler);
    }

    protected void removeTrackerEventHandler(TrackerEventHandler trackerEventHandler) {
        this.trackerEventHandlerGroup.handlers.remove(trackerEventHandler);
    }

    /**
     * Inserts additional data into an aura
     * @param data String of data to inject
     * @param auraId auraId of aura to inject the data in to
     * @param callback ResultHandler
     */
    @KeepFullSDK
    public void insertDataToAura(String data, String auraId, ResultHandler<Void> callback) throws RentatixException {

        // A null callback throws because there is nowhere to report to; every later failure goes
        // to the callback with a null result, and the method then returns.
        if (callback == null) {
            throw new RentatixException("", null, RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (data == null) {
            callback.handleResult(null, new RentatixException("inject data should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (auraId == null) {
            callback.handleResult(null, new RentatixException("auraId should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // The result flags are checked in order (aura found, script found, script loaded, error
        // text), and only the first failure is reported.
        DataInjectionResult result = nativeDrawer.insertDataToAura(data, auraId);

        if (!result.auraFound) {
            callback.handleResult(null, new RentatixException("Aura should be started", null, RentatixErrorType.AURA_MISSING));
            return;
        }

        if (!result.scriptFound) {
            callback.handleResult(null, new RentatixException("Scripted aura not found", null, RentatixErrorType.AURA_INVALID));
            return;
        }

        if (!result.scriptLoaded) {
            callback.handleResult(null, new RentatixException("Scripted aura not loaded", null, RentatixErrorType.SCRIPT_MISSING));
            return;
        }

        // Any text other than NOERROR, compared case-insensitively, becomes the exception message.
        if (!result.scriptError.equalsIgnoreCase("NOERROR")) {
            callback.handleResult(null, new RentatixException(result.scriptError, null, RentatixErrorType.INTERNAL_AURA_ERROR));
            return;
        }

        callback.handleResult(null, null);
    }

    /**
     * Inserts a video asset into a scripted aura.
     * Http and https uris are stored as stream urls, other uris have their data read into the overlay store.
     * @param videoUri Uri of the video
     * @param videoName video name
     * @param auraId auraId of aura to inject the data in to
     * @param callback ResultHandler
     */
    @KeepFullSDK
    public void addVideoAssetToAura(Uri videoUri, String videoName, String auraId, ResultHandler<Void> callback) throws RentatixException {

        if (callback == null) {
            throw new RentatixException("", null, RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (videoUri == null) {
            callback.handleResult(null, new RentatixException("videoUri should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (videoName == null) {
            callback.handleResult(null, new RentatixException("videoName should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (auraId == null) {
            callback.handleResult(null, new RentatixException("auraId should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // An empty stream URL marks a local resource; any scheme other than http or https, such as
        // content or file, has its bytes read in below.
        String streamUrl = "";
        if ("http".equalsIgnoreCase(videoUri.getScheme()) || "https".equalsIgnoreCase(videoUri.getScheme())) {
            streamUrl = videoUri.toString();
        }

        // Ids come only from the asset name, so a second asset with the same name replaces the
        // first: "intro" gives id "overlay-intro" and revision "1-intro".
        String overlayId  = "overlay-" +  videoName;
        String overlayRev = "1-" + videoName;

        // Add record the video file in the overlay store
        Overlay overlay = new Overlay(overlayId, overlayRev, OverlayType.Video.getcVal(), videoUri.toString(), streamUrl, false, true);

        // An existing entry with the same id is deleted before the add, so the store holds the new
        // record.
        if (rentatixContext.getOverlayStore().containsObjectWithId(overlayId)) {
            rentatixContext.getOverlayStore().attemptDelete(overlayId);
        }
        rentatixContext.getOverlayStore().add(overlay);

        // Add an entry in the local content cache for this item.
        rentatixContext.localContentCache().insertDefaultTimeoutId(overlayId);

        // If this is a local resource we insert the data into the native core
        if (streamUrl.isEmpty()) {
            LOG.info("not stream video");
            try {
                // Reads the entire file into memory before handing it to the overlay store.
                insertNativeMedia(overlayId, overlayRev, videoUri);
            } catch (IOException e) {
                callback.handleResult(null, new RentatixException("File could not be read at input imageUri", e, RentatixErrorType.GENERAL_IO_EXCEPTION));
                return;
            }
        }

        // Injection runs only after the overlay record, cache entry and any native data exist.
        injectAsset(overlayId, videoName, true, auraId, callback);
    }

    /**
     * Inserts an image asset into a scripted aura.
     * @param imageUri Uri of the image
     * @param imageName image name
     * @param auraId auraId of aura to inject the data in to
     * @param callback ResultHandler
     */
    @KeepFullSDK
    public void addImageAssetToAura(Uri imageUri, String imageName, String auraId, ResultHandler<Void> callback) throws RentatixException {

        if (callback == null) {
            throw new RentatixException("", null, RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (imageUri == null) {
            callback.handleResult(null, new RentatixException("imageUri should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (imageName == null) {
            callback.handleResult(null, new RentatixException("imageName should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        if (auraId == null) {
            callback.handleResult(null, new RentatixException("auraId should not be null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        //Check that imageUri points to a usable image
        BitmapFactory.Options boundBitmapOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; both stay
        // -1 when the data cannot be decoded as an image.
        boundBitmapOptions.inJustDecodeBounds = true;

        try {
            InputStream boundsStream = rentatixContext.getAndroidContext().getContentResolver().openInputStream(imageUri);
            try {
                BitmapFactory.decodeStream(boundsStream, null, boundBitmapOptions);
            } finally {
                if (boundsStream != null) {
                    boundsStream.close();
                }
            }

            // Rejects non-images before any overlay record is written, so a bad URI leaves the
            // store unchanged.
            if (boundBitmapOptions.outHeight == -1 || boundBitmapOptions.outWidth == -1) {
                callback.handleResult(null, new RentatixException("imageUri is not an image", null, RentatixErrorType.PARAMETER_INVALID));
                return;
            }

        } catch (IOException e) {
            callback.handleResult(null, new RentatixException("File could not be read at input imageUri", e, RentatixErrorType.GENERAL_IO_EXCEPTION));
            return;
        } catch (IllegalArgumentException e) {
            // Decoding problems surfacing as IllegalArgumentException are reported as invalid
            // parameters, not I/O errors.
            callback.handleResult(null, new RentatixException("Problem reading the data at imageUri", e, RentatixErrorType.PARAMETER_INVALID));
            return;
        }

        String overlayId  = "overlay-" +  imageName;
        String overlayRev = "1-" + imageName;

        // Add record the image file in the overlay store
        Overlay overlay = new Overlay(overlayId, overlayRev, OverlayType.Image.getcVal(), imageUri.toString(), null, false, true);
        // Same replace-by-id step as for video, keyed on "overlay-" plus the image name.
        if (rentatixContext.getOverlayStore().containsObjectWithId(overlayId)) {
            rentatixContext.getOverlayStore().attemptDelete(overlayId);
        }
        rentatixContext.getOverlayStore().add(overlay);

        // Add an entry in the local content cache for this item.
        rentatixContext.localContentCache().insertDefaultTimeoutId(overlayId);

        // Decode the data and insert it into the native overlay storage
        try {
            // The URI is opened a second time; the bounds found above decide the sample size for
            // the real decode.
            insertImageData(overlayId, overlayRev, imageUri, boundBitmapOptions);
        } catch (IOException e) {
            callback.handleResult(null, new RentatixException("File could not be read at input imageUri", e, RentatixErrorType.GENERAL_IO_EXCEPTION));
            return;
        }
        // false marks the asset as an image for the native insert.
        injectAsset(overlayId, imageName, false, auraId, callback);
    }

    /**
     * Same result ladder as insertDataToAura, applied to the asset insert, with success reported
     * as handleResult(null, null).
     */
    private void injectAsset(String overlayId, String assetName, boolean isVideo, String auraId, ResultHandler<Void> callback) {
        DataInjectionResult result = nativeDrawer.insertAssetIntoAura(overlayId, assetName, isVideo, auraId);

        if (!result.auraFound) {
            callback.handleResult(null, new RentatixException("Aura should be started", null, RentatixErrorType.AURA_MISSING));
            return;
        }

        if (!result.scriptFound) {
            callback.handleResult(null, new RentatixException("Scripted aura not found", null, RentatixErrorType.AURA_INVALID));
            return;
        }

        if (!result.scriptLoaded) {
            callback.handleResult(null, new RentatixException("Scripted aura not loaded", null, RentatixErrorType.SCRIPT_MISSING));
            return;
        }

        if (!result.scriptError.equalsIgnoreCase("NOERROR")) {
            callback.handleResult(null, new RentatixException(result.scriptError, null, RentatixErrorType.INTERNAL_AURA_ERROR));
            return;
        }

        callback.handleResult(null, null);
    }

    //Write the data from the mediaUri to the native Overlay cache
    private void insertNativeMedia(String overlayId, String overlayRev, Uri mediaUri) throws IOException {

        // Copies the stream in 1024-byte chunks until read returns -1; the stream is closed in
        // finally even if a read fails, and the full byte array is then stored under the overlay
        // id and revision.
        InputStream inputStream = rentatixContext.getAndroidContext().getContentResolver().openInputStream(mediaUri);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        rentatixContext.getOverlayStore().insertOverlayData(byteBuffer.toByteArray(), overlayId, overlayRev);
    }

    //Write the data from the imageUri to the native Overlay cache
    private void insertImageData(String overlayId, String overlayRev, Uri uri, BitmapFactory.Options boundBitmapOptions) throws IOException {

        //Determine the maxPower of 2 we can scale by
        double scaleLogFactor = 0.5 * (Math.log(boundBitmapOptions.outWidth * boundBitmapOptions.outHeight) - Math.log(MAX_IMAGE_SIZE)) / Math.log(2);

        // Half of log2(pixels / MAX_IMAGE_SIZE), rounded up, gives the power-of-two step that
        // halves each side. For 1024 x 768: 786432 / 65536 = 12, log2 12 ≈ 3.585, half ≈ 1.79,
        // ceil 2, so the factor is 4 and the result is 256 x 192 = 49152 pixels. Images at or
        // under the limit get factor 1.
        int scaleFactor = (scaleLogFactor > 0) ? (int) Math.pow(2, Math.ceil(scaleLogFactor)) : 1;

        //Re-sample the image
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // inSampleSize divides each dimension, so the pixel count falls by its square.
        bitmapOptions.inSampleSize = scaleFactor;

        InputStream imageStream = rentatixContext.getAndroidContext().getContentResolver().openInputStream(uri);

        try {
            final Bitmap scaledBitmap = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);

            //Compress bitmap to a png byte array in memory
            ByteArrayOutputStream byteBufferOS = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not change the output.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteBufferOS);

            //Write png byte array contents to the Native Overlay cache
            rentatixContext.getOverlayStore().insertOverlayData(byteBufferOS.toByteArray(), overlayId, overlayRev);

            byteBufferOS.close();
        } finally {
            if (imageStream != null) {
                imageStream.close();
            }
        }
    }


    /**
     * Composite handler that lets one TrackerEventHandlerContainer reach every registered handler.
     */
    private static class TrackerEventHandlerGroup implements TrackerEventHandler {

        /**
         * Package-visible so addTrackerEventHandler and removeTrackerEventHandler can change the
         * set directly.
         */
        final Set<TrackerEventHandler> handlers;

        public TrackerEventHandlerGroup() {
            handlers = new HashSet<TrackerEventHandler>();
        }

        @Override
        public void onTrackerEvent(TrackerEvent trackerEvent) {
            // Handlers must not add or remove handlers during dispatch, because changing the
            // HashSet while iterating throws ConcurrentModificationException.
            for (TrackerEventHandler trackerEventHandler: handlers) {
                trackerEventHandler.onTrackerEvent(trackerEvent);
            }
        }

    }

}
