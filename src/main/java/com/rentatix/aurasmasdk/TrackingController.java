/*
 * Runs an augmented-reality session. Camera preview frames, microphone audio and sensor readings
 * go to whichever visual, audio and geographic trackers the global options enable, and tracker
 * events drive the scanning animation, overlay preloads and registered handlers. The constructor
 * wires these parts in a fixed order and sets isAlive last. After that, the preview callback sends
 * each frame to the background drawer, the visual tracker, the QR matcher and the Link Reader
 * capture manager, then hands the buffer back to the camera. Cloud matching follows the cloud
 * service's running state through a listener, and AR payoffs are cached, played as detached auras,
 * then uncached when every aura has finished.
 */
package com.rentatix.aurasmasdk;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.AudioTrackerInterface;
import com.rentatix.aurasmasdk.jni.AugmentationCallbackContainer;
import com.rentatix.aurasmasdk.jni.BackgroundDrawingManagerGL;
import com.rentatix.aurasmasdk.jni.BufferingBackgroundDrawer;
import com.rentatix.aurasmasdk.jni.GeographicTrackerInterface;
import com.rentatix.aurasmasdk.jni.VisualTrackerInterface;
import com.rentatix.aurasmasdk.jni.interfaces.DetectionHandler;
import com.rentatix.aurasmasdk.jni.interfaces.TrackerEventHandler;
import com.rentatix.aurasmasdk.matching.MatchingHelper;
import com.rentatix.aurasmasdk.qrcodes.QRCodeSignaller;
import com.rentatix.aurasmasdk.qrcodes.QRMatcherHelper;
import com.rentatix.aurasmasdk.sensorsmeasurements.AccelerationMeasurement;
import com.rentatix.aurasmasdk.sensorsmeasurements.GyroMeasurement;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.trackerevents.TrackerEvent;
import com.rentatix.aurasmasdk.trackerevents.TrackerEventType;
import com.rentatix.aurasmasdk.tracking.ARPayoffHandler;
import com.rentatix.aurasmasdk.tracking.AugmentationSignaller;
import com.rentatix.aurasmasdk.tracking.CameraHandler;
import com.rentatix.aurasmasdk.tracking.LinkReaderSignaller;
import com.rentatix.aurasmasdk.tracking.ScanningAnimationHandler;
import com.rentatix.aurasmasdk.tracking.TrackerSignaller;
import com.rentatix.aurasmasdk.usage.UsageManager;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.util.SocialHelper;
import com.rentatix.aurasmasdk.util.Statics;
import com.rentatix.aurasmasdk.view.RentatixView;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;
import com.hp.linkreadersdk.AuthenticationCallback;
import com.hp.linkreadersdk.ErrorCode;
import com.hp.linkreadersdk.HeadlessCaptureManager;
import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.LinkReaderManager;
import com.hp.linkreadersdk.LinkReaderSDK;
import com.hp.linkreadersdk.payoff.AR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * TrackingController feeds camera frames to the trackers, gets results from the trackers,
 * and pulls aura data.
 */
@KeepBasicSDK
public final class TrackingController extends ARController implements ARPayoffHandler {
    private static final ALog LOG = new ALog("TrackingController");

    /**
     * Holds the context's options, or a default instance when the context has none. Its detection
     * flags decide which trackers and readers are created, so they stay fixed for the life of the
     * controller.
     */
    private final GlobalOptions globalOptions;
    private final CameraHandler cameraHandler;
    /**
     * A Camera.CameraInfo facing constant, starting at the back camera. It changes only after a
     * camera switch succeeds, and the preview callback reads it to decide mirroring.
     */
    private int cameraPosition;
    private final TrackerSignaller trackerSignaler;
    private final AugmentationSignaller augmentationSignaller;
    private final AugmentationCallbackContainer augmentationCallbackContainer;
    private final LocationMeasurement locationManager;
    private final AccelerationMeasurement accelerationManager;
    private final GyroMeasurement gyroManager;
    private final BackgroundDrawingManagerGL backgroundDrawingManagerGL;
    private final BufferingBackgroundDrawer bufferingBackgroundDrawer;

    /**
     * Shared service whose running state turns server-side matching on and off through
     * cloudListener.
     */
    private final CloudService cloudService;
    private final MatchingHelper matchingHelper;
    /**
     * Each of these three trackers is null when its detection option is off, so every method that
     * uses one checks for null first.
     */
    private final VisualTrackerInterface visualTrackerInterface;
    private final AudioTrackerInterface audioTrackerInterface;
    private final GeographicTrackerInterface geographicTrackerInterface;

    private final LinkReaderSignaller linkReaderSignaller;

    /**
     * These two are null unless Link Reader detection is enabled; startLinkReader, stopLinkReader
     * and the preview callback rely on that null check.
     */
    private final LinkReaderManager linkReaderManager;
    private final HeadlessCaptureManager headlessCaptureManager;
    private final UsageManager usageManager;

    private final QRCodeSignaller qrCodeSignaller;
    private final QRMatcherHelper qrMatcherHelper;
    /**
     * Starts from the code-detection option and is cleared in destroy(). The per-frame callback
     * checks it before running the QR matcher.
     */
    private volatile boolean readQRCodes;
    /**
     * Set true only as the last constructor step and false in destroy(). While it is false the
     * preview callback skips all work, including returning the frame buffer to the camera.
     */
    private volatile boolean isAlive;

    @KeepFullSDK
    public void addHandler(TrackingControllerEventHandler handler) {
        // Registering with all four signallers lets one handler receive tracker, augmentation,
        // QR-code and Link Reader events. removeHandler undoes this across the same four.
        trackerSignaler.addTrackingControllerEventHandler(handler);
        augmentationSignaller.addTrackingControllerEventHandler(handler);
        qrCodeSignaller.addTrackingControllerEventHandler(handler);
        linkReaderSignaller.addTrackingControllerEventHandler(handler);
    }

    @KeepFullSDK
    public void removeHandler(TrackingControllerEventHandler handler) {
        trackerSignaler.removeTrackingControllerEventHandler(handler);
        augmentationSignaller.removeTrackingControllerEventHandler(handler);
        qrCodeSignaller.removeTrackingControllerEventHandler(handler);
        linkReaderSignaller.removeTrackingControllerEventHandler(handler);
    }

    /**
     * Instantiate the Tracking Controller.
     *
     * @param context the context for the sdk
     * @param rentatixContext the RentatixContext
     * @param orientation the orientation of the expected arview
     * @throws RentatixException
     */
    @KeepBasicSDK
    public TrackingController(Context context, RentatixContext rentatixContext, RentatixViewOrientation orientation) throws RentatixException {
        this(context, rentatixContext, orientation, null);
    }

    /**
     * Instantiate the Tracking Controller.
     *
     * @param context the context for the sdk
     * @param rentatixContext the RentatixContext
     * @param orientation the orientation of the expected arview
     *
     * @param viewedTriggersIDs IDs of already viewed triggers, passed to the geographic tracker
     * @throws RentatixException
     */

    @KeepBasicSDK
    public TrackingController(Context context, RentatixContext rentatixContext, RentatixViewOrientation orientation, List<String> viewedTriggersIDs) throws RentatixException {
        // Builds the CameraHandler here so the private constructor can pass its camera size to the
        // superclass before any field is assigned.
        this(context, rentatixContext, orientation, viewedTriggersIDs, new CameraHandler(context, orientation));
    }

    private TrackingController(Context context, RentatixContext rentatixContext, RentatixViewOrientation orientation, List<String> viewedTriggersIDs, CameraHandler cameraHandler) throws RentatixException {
        // The camera's size becomes the GL size (glSize) used later for the background drawer, the
        // trackers and the frame dimensions in the preview callback.
        super(context, rentatixContext, orientation, new Size(cameraHandler.getCameraSize()));

        this.cameraHandler = cameraHandler;

        // previewCallback is a field initializer, and those run right after super() returns, so it
        // is already non-null here. Frames that arrive before the constructor finishes are ignored
        // because isAlive is still false.
        cameraHandler.setupCameraCallback(previewCallback);
        cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;

        // Falls back to a new GlobalOptions when the context supplies none, so later flag checks
        // never dereference null.
        globalOptions = (rentatixContext.getGlobalOptions() == null) ? new GlobalOptions() : rentatixContext.getGlobalOptions();
        readQRCodes = globalOptions.willRunCodeDetection();
        trackerSignaler = new TrackerSignaller(new TrackerSignaller.InternalTrackerEventCallback() {
            @Override
            public void trackingStateChanged(final TrackingState trackingState) {
                try {

                    // Detecting turns on preloading and starts loading every overlay, then shows
                    // the scanning animation. Any other state stops and cancels preloads and hides
                    // it. The caught exception is what the animation handler throws once the view
                    // has been released.
                    if (trackingState == TrackingState.Detecting) {
                        rentatixContext.getDataEventHandler().allowPreloads();
                        rentatixContext.preloadAllOverlaysIfNeeded(context);
                        scanningAnimationHandler.showScanningAnimation();
                    }
                    else {
                        rentatixContext.getDataEventHandler().stopPreloads();
                        rentatixContext.getDataEventHandler().cancelAllPreloadAugDataCalls();
                        scanningAnimationHandler.hideScanningAnimation();
                    }
                }
                catch (RentatixException rentatixException) {
                    LOG.warn("Error when dealing with scanningAnimationHandler for trackingStateChanged: " + rentatixException.getErrorType(), rentatixException);
                }

            }
        }, rentatixContext.getUsageManager());
        
        // Registering the signaller as a tracker event handler lets it turn raw tracker events
        // into the state changes handled just above.
        addTrackerEventHandler(trackerSignaler);

        addTrackerEventHandler(new TrackerEventHandler() {
            @Override
            public void onTrackerEvent(TrackerEvent trackerEvent) {
                // This listener is the second half of handleARPayoff. When every aura has
                // finished, it uncaches the aura that handleARPayoff cached, clears the field and
                // restarts Link Reader processing.
                if (trackerEvent.getTrackerEventType() == TrackerEventType.EVERY_AURA_FINISHED) {
                    // Clean up temporary cached Aura after done playing it
                    if (auraToRemove != null) {
                        try {
                            // If the service cannot be obtained, auraToRemove keeps its value, so
                            // the uncache is tried again on the next EVERY_AURA_FINISHED event.
                            CachedContentService cachedContentService = CachedContentService.getService(getRentatixContext());
                            cachedContentService.uncacheAura(auraToRemove, new ResultHandler<Void>() {
                                // EMPTY IMPLEMENTATION. We don't care about the uncache result.

                                @Override
                                public void handleResult(Void aVoid, Throwable throwable) {

                                }
                            });
                            // When done, reset the auraToRemove field.
                            auraToRemove = null;


                            // Start Link Reader again
                            startLinkReader();

                        } catch (RentatixException e) {
                            LOG.error("Error uncaching aura: " + e.getMessage());
                        }
                    }
                }
            }
        });


        SocialHelper socialHelper = new SocialHelper(rentatixContext);
        augmentationSignaller = new AugmentationSignaller(context, new AugmentationSignaller.InternalAugmentationEventCallback() {
            @Override
            public void switchCameraWithPosition(int cameraPos) {
                // Switching to the camera already in use, or to a facing the device lacks, returns
                // before the callback is re-registered at the end.
                if (cameraPos == cameraPosition) {
                    return;
                }
                if (!cameraHandler.hasCameraForCameraId(cameraPos)) {
                    LOG.warn("Tried to switch to a camera position not supported by device.");
                    return;
                }
                try {
                    cameraHandler.switchCameraWithPosition(cameraPos);
                    // Position, mirroring, extra rotation and pose rotation are updated only after
                    // the switch succeeds. A failed switch leaves the old values in place.
                    cameraPosition = cameraPos;
                    isMirrored = (cameraPos == Camera.CameraInfo.CAMERA_FACING_FRONT);
                    extraRotation = cameraHandler.getExtraRotation();
                    setPoseRotation();

                } catch (RentatixException switchCameraError) {
                    // On a size mismatch the previous camera is reopened, because the GL size was
                    // fixed from the first camera's size. Every other error is only logged.
                    if (switchCameraError.getErrorType() == RentatixErrorType.NEW_CAMERA_AND_PREVIOUS_CAMERA_REPORT_DIFFERENT_SIZES) {
                        // fallback: try to reuse previous camera
                        LOG.error("New camera is too different from previous camera. Try to reuse previous camera.");
                        try {
                            cameraHandler.switchCameraWithPosition(cameraPosition);
                        } catch (RentatixException e) {
                            LOG.error("Camera fallback did not work.");
                        }
                    } else {
                        LOG.error("Setting the new camera failed. " + switchCameraError.getErrorType().toString());
                    }
                }
                // Reached after a successful switch and after either failure path, so whichever
                // camera is now open delivers frames to previewCallback.
                cameraHandler.setupCameraCallback(previewCallback);
            }
        }, rentatixContext.getUsageManager(), socialHelper);

        // Connects augmentation events from the superclass's queue to the augmentation signaller.
        // destroy() releases this container.
        augmentationCallbackContainer = new AugmentationCallbackContainer(augmentationSignaller, rentatixContext.getAuraStore());
        augmentationEventQueue.addCallback(augmentationCallbackContainer);

        // The shared location, acceleration and gyro instances are read on every frame by the
        // preview callback. destroy() releases the acceleration and gyro instances.
        locationManager = LocationMeasurement.getLocationMeasurementSharedInstance(context, rentatixContext.getGlobalOptions());

        accelerationManager = AccelerationMeasurement.getAccelerationMeasurementSharedInstance(context);

        gyroManager = GyroMeasurement.getGyroMeasurementSharedInstance(context);

        backgroundDrawingManagerGL = new BackgroundDrawingManagerGL(glSize);

        // Every tracker draws through this buffering drawer, which wraps the GL background
        // manager. The preview callback also feeds it each raw frame.
        bufferingBackgroundDrawer = new BufferingBackgroundDrawer(backgroundDrawingManagerGL);
        rentatixViewTrackerInterface.setBackgroundDrawer(bufferingBackgroundDrawer);

        cloudService = CloudService.getService(rentatixContext);
        // Single helper for server-side matching. setupCloudMatching starts it, and it is shut
        // down when the cloud stops or the controller is destroyed.
        matchingHelper = new MatchingHelper(rentatixContext, 1);



        if (globalOptions.willRunVisualDetection())
        {
            visualTrackerInterface = new VisualTrackerInterface(trackerEventHandlerContainer,
                                                                glSize,
                                                                rentatixContext.getTriggerStore(),
                                                                rentatixContext.getAuraStore(),
                                                                poseCalculator,
                                                                1,
                                                                bufferingBackgroundDrawer);
            rentatixViewTrackerInterface.addTracker(visualTrackerInterface);

            // The cloud listener is registered only when a visual tracker exists, so the listener
            // and setupCloudMatching can use visualTrackerInterface without checking for null.
            cloudService.setCloudListener(cloudListener);

            // If the cloud is already running, no running-state change will arrive to trigger
            // setup, so matching is set up immediately.
            if (cloudService.isRunning()) {
                setupCloudMatching();
            }
        }
        else
        {
            visualTrackerInterface = null;
        }


        if (globalOptions.willRunAudioDetection())
        {
            audioTrackerInterface = new AudioTrackerInterface(trackerEventHandlerContainer,
                                                              rentatixContext.getTriggerStore(),
                                                              rentatixContext.getAuraStore(),
                                                              poseCalculator,
                                                              bufferingBackgroundDrawer);
            rentatixViewTrackerInterface.addTracker(audioTrackerInterface);
        }
        else
        {
            audioTrackerInterface = null;
        }

        if (globalOptions.willRunGeographicDetection())
        {
            geographicTrackerInterface = new GeographicTrackerInterface(trackerEventHandlerContainer,
                                                                        locationManager,
                                                                        rentatixContext.getTriggerStore(),
                                                                        rentatixContext.getAuraStore(),
                                                                        poseCalculator,
                                                                        bufferingBackgroundDrawer,
                                                                        viewedTriggersIDs);
            rentatixViewTrackerInterface.addTracker(geographicTrackerInterface);
        }
        else
        {
            geographicTrackerInterface = null;
        }

        this.linkReaderSignaller = new LinkReaderSignaller(this);
        // The SDK must be initialized before its object graph can supply the managers. Both are
        // taken from the application context.
        if (globalOptions.willRunLinkReaderDetection()) {
            LinkReaderSDK.initialize(context.getApplicationContext());
            this.linkReaderManager = Injector.getObjectGraph().get(LinkReaderManager.class);

            this.headlessCaptureManager = Injector.getObjectGraph().get(HeadlessCaptureManager.class);
            this.headlessCaptureManager.setAppContext(context.getApplicationContext());
            // If already authorized, processing starts at once. Otherwise it starts only after
            // authorization succeeds with a key and secret that are both present. With missing
            // credentials nothing starts here, though startLinkReader can still start it later.
            if (!linkReaderManager.isAuthorized()) {
                if (rentatixContext.getLinkCredentials() != null &&
                        rentatixContext.getLinkCredentials().getLinkKey() != null &&
                        rentatixContext.getLinkCredentials().getLinkSecret() != null) {
                    linkReaderManager.authorizeWithClientID(rentatixContext.getLinkCredentials().getLinkKey(),
                            rentatixContext.getLinkCredentials().getLinkSecret(),
                            new AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSuccess() {
                                    headlessCaptureManager.setHpRevealCallback(linkReaderSignaller);
                                    headlessCaptureManager.startProcessing();
                                }

                                @Override
                                public void onAuthenticationFailed(ErrorCode errorCode) {
                                    LOG.error("Link Reader Auth Failed:" + errorCode.toString());
                                }
                            }, context.getApplicationContext());
                } else {
                    LOG.warn("Link Reader Credentails not set up correctly");

                }
            } else {
                headlessCaptureManager.setHpRevealCallback(linkReaderSignaller);
                headlessCaptureManager.startProcessing();
            }
        } else {
            this.linkReaderManager = null;
            this.headlessCaptureManager = null;
        }


        usageManager = rentatixContext.getUsageManager();

        // Location updates start whether or not geographic detection is on, because the preview
        // callback also passes the latest position to the visual tracker.
        locationManager.startLocationUpdates();

        qrCodeSignaller = new QRCodeSignaller(usageManager, socialHelper);
        // The QR matcher shares the scanning animation handler, so QR results can act on the same
        // view as tracker state changes.
        qrMatcherHelper = new QRMatcherHelper(scanningAnimationHandler, rentatixContext, qrCodeSignaller);
        // Set last, so the preview callback starts passing frames only once every field above has
        // been assigned.
        isAlive = true;
    }

    @Override
    @KeepBasicSDK
    public void destroy() {
        // Clearing the flag and then joining the reader thread makes sure AudioRecord has been
        // stopped and released before the audio tracker is destroyed further down.
        stopPassingAudioToTracker();
        if (audioReaderThread != null) {
            try {
                audioReaderThread.join();
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt status so a caller can still see it. Teardown goes on
                // either way.
                Thread.currentThread().interrupt();
            }
        }
        // Cleared before the camera stops, so frames still being delivered skip all tracker work.
        isAlive = false;

        cloudService.setCloudListener(null);
        try {
            // Gives the matching helper a bounded wait of 1000 to finish. An interruption is only
            // logged and teardown continues.
            matchingHelper.shutdown(1000);
        }
        catch (InterruptedException interruptedException) {
            LOG.warn("Error closing Matching helper: ", interruptedException);
        }

        readQRCodes = false;

        cameraHandler.stopPreview();

        AccelerationMeasurement.destroyAccelerationMeasurementSharedInstance(accelerationManager);
        GyroMeasurement.destroyGyroMeasurementSharedInstance(gyroManager);

        cameraHandler.stopCamera();

        linkReaderSignaller.unregisterARPayoffHandler();

        // Re-enables preloads and preloads overlays after the session ends. A non-Detecting state
        // change during the session may have stopped them.
        RentatixContext rentatixContext = getRentatixContext();
        rentatixContext.getDataEventHandler().allowPreloads();
        rentatixContext.preloadAllOverlaysIfNeeded(rentatixContext.getAndroidContext());

        // Trackers and drawers are destroyed only after the camera, audio thread and matching have
        // stopped, since those are the parts that feed them data.
        augmentationCallbackContainer.destroy();
        backgroundDrawingManagerGL.destroy();
        bufferingBackgroundDrawer.destroy();
        if (visualTrackerInterface != null) {
            visualTrackerInterface.destroy();
        }
        if (audioTrackerInterface != null) {
            audioTrackerInterface.destroy();
        }
        if (geographicTrackerInterface != null) {
            geographicTrackerInterface.destroy();
        }

        // Ends the signaller's tracking session before the superclass tears down the shared parts
        // used above.
        trackerSignaler.finishTrackingSession();

        super.destroy();
    }

    @Override
    public void attachView(WeakReference<RentatixView> rentatixViewWeakReference) throws RentatixException{
        // The superclass attaches the view first. The camera handler is then added to the view, so
        // the view can show the preview this controller receives.
        super.attachView(rentatixViewWeakReference);

        RentatixView rentatixView = rentatixViewWeakReference.get();

        rentatixView.addCamera(cameraHandler);
    }


    @Override
    public void rentatixViewHasShown() {
        // Posts usage event 2000 each time the view is shown. The two other arguments are passed
        // as given.
        usageManager.postUsageEvent(2000, null, true);
        // The reader thread runs only while the view is shown. rentatixViewHasHidden and destroy()
        // clear its flag.
        if (audioTrackerInterface != null) {
            startPassingAudioToTracker();
        }

        // Handler() binds to the looper of the calling thread, so this must be called on a thread
        // that has one. Autofocus is requested after a 500 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraHandler.setAutoFocus();
            }
        }, 500);

    }

    @Override
    public void rentatixViewHasHidden() {
        // Only clears the reader thread's loop flag. The thread stops after its current read, and
        // only destroy() waits for it.
        if (audioTrackerInterface != null) {
            stopPassingAudioToTracker();
        }
    }

    public TrackerSignaller getTrackerSignaller() {
        return trackerSignaler;
    }

    /**
     * Getter function to get the CameraHandler.
     *
     * @return The TrackingController's CameraHandler
     */
    public CameraHandler getCameraHandler() {
        return cameraHandler;
    }

    @KeepBasicSDK
    public boolean hasTorch() {
        return cameraHandler.hasTorch();
    }

    public boolean isTorchOn() {
        return cameraHandler.isTorchOn();
    }

    @KeepBasicSDK
    public void setTorch(boolean torchOn) {
        cameraHandler.setTorch(torchOn);
    }

    /**
     * Checked on every loop pass of the reader thread; volatile so a flag cleared from another
     * thread stops the loop.
     */
    private volatile boolean audioIsBeingPassedToTracker = false;
    /**
     * The most recently started reader thread. destroy() joins it so recording has ended before
     * teardown goes on.
     */
    private Thread audioReaderThread;
    private void startPassingAudioToTracker() {
        // Same condition under which audioTrackerInterface was created, so the reader thread
        // always has a tracker to feed.
        if (globalOptions.willRunAudioDetection())
        {
            audioIsBeingPassedToTracker = true;
            int audioSampleRate = 16000;

            int minBufSize = AudioRecord.getMinBufferSize(audioSampleRate,
                                                          AudioFormat.CHANNEL_IN_MONO,
                                                          AudioFormat.ENCODING_PCM_16BIT);
            LOG.info("audio minBufSize: " + minBufSize);
            // want to read audioRate 16-bit samples per second.
            int desiredCallsPerSecond = (int)Math.ceil(audioSampleRate / (double)minBufSize);
            int bufferSize = desiredCallsPerSecond * minBufSize;
            final byte buffer[] = new byte[bufferSize];

            audioReaderThread = new Thread(new Runnable() {
                public void run() {
                    AudioRecord audioRecorder = null;
                    try {


                        // The recorder is created and released on the reader thread itself, using
                        // the same rate, mono channel and 16-bit PCM format used to size the
                        // buffer.
                        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        audioRecorder.startRecording();

                        int audioCallCount = 0;
                        long audioStartTimeMillis = System.currentTimeMillis();
                        while (audioIsBeingPassedToTracker) {

                            // read blocks until it fills the buffer or fails. Whatever count it
                            // returns is passed to the tracker unchanged, together with the
                            // timestamp taken after the read.
                            int numBytesRead = audioRecorder.read(buffer, 0, buffer.length);

                            audioTrackerInterface.updateAudioTracker(buffer, numBytesRead, Statics.getTimestampSeconds());
                            audioCallCount++;

                        }
                        long timeElapsed = (System.currentTimeMillis() - audioStartTimeMillis);
                        // Dividing bytes by two gives samples, so the reported rate is 16-bit
                        // samples per second, computed as if every call had filled the whole
                        // buffer.
                        LOG.info("Got  " + audioCallCount + " audio calls in " + (timeElapsed / 1000.0) +
                                        " seconds. Frame rate is " + (1000.0 * (bufferSize * audioCallCount) / (2.0 * timeElapsed)) +
                                        " frames / s."
                        );
                        audioRecorder.stop();
                    }
                    catch(Exception ex) {
                        LOG.error("file audio error:", ex);
                    }
                    finally {
                        if (audioRecorder != null) {
                            audioRecorder.release();
                        }
                    }
                }
            });
            audioReaderThread.start();
        }
    }

    /**
     * Public so callers can stop audio without destroying the controller. Any new reader thread
     * must come from startPassingAudioToTracker.
     */
    public void stopPassingAudioToTracker() {
        audioIsBeingPassedToTracker = false;
    }

    
    /**
     * Camera.PreviewCallback handed to the camera handler at construction and again after each
     * camera switch. Each frame is processed in full and then returned to the camera.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        private int frameCnt = 0;
        private double lastStartTime = Statics.getTimestampSeconds();

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // This code writes the current frame to a text file.
            boolean writeImageToFile = false;
            if (writeImageToFile)
            {
                writePictureToFile(data,frameCnt);
            }

            // This is timing code to print the frame rate.
            if (++frameCnt >= 100)
            {
                double elapsedTimeSec = Statics.getTimestampSeconds() - lastStartTime;
                LOG.info("Drew " + frameCnt + " frames in " + elapsedTimeSec +
                                " seconds. Frame rate is "+ (frameCnt/elapsedTimeSec) + " fps.");
                frameCnt=0;
                lastStartTime = Statics.getTimestampSeconds();
            }


            if (isAlive) {
                double timestamp = Statics.getTimestampSeconds();
                // CAMERA_FACING_BACK is 0, so every other facing is treated as mirrored. This
                // local value hides the inherited isMirrored field.
                boolean isMirrored = cameraPosition != 0;

                // The background drawer always gets each frame at GL size, even when no visual
                // tracker exists.
                bufferingBackgroundDrawer.updateTracker(data,
                        glSize.width,
                        glSize.height,
                        isMirrored,
                        timestamp);

                // Lets the view-side tracker update with the same timestamp used for this frame.
                rentatixViewTrackerInterface.updateTracker(timestamp);

                if (visualTrackerInterface != null) {
                    Location location = locationManager.getPosition();

                    // The position goes to the visual tracker in degrees with altitude fixed at
                    // 0.0. It is timestamped with uptime seconds, not the frame timestamp.
                    if (location != null) {
                        visualTrackerInterface.setLocationInDegrees(location.getLatitude(),
                                location.getLongitude(),
                                0.0,
                                SystemClock.uptimeMillis() / 1000.0);
                    }

                    float acceleration[] = accelerationManager.getAcceleration();
                    if (acceleration != null) {
                        // Each axis is divided by standard gravity, and the first two axes are
                        // swapped. For example, a reading of 9.81 on axis 1 is sent as 1.0 in the
                        // first argument.
                        visualTrackerInterface.setAccelerationInMPerS(acceleration[1] / (double) SensorManager.GRAVITY_EARTH,
                                acceleration[0] / (double) SensorManager.GRAVITY_EARTH,
                                acceleration[2] / (double) SensorManager.GRAVITY_EARTH,
                                timestamp);
                    }

                    float rotation[] = gyroManager.getRotation();
                    if (rotation != null) {
                        // Gyro rates are negated on every axis, with the first two axes swapped,
                        // to match the order used for acceleration.
                        visualTrackerInterface.setRotationInRadians(-rotation[1],
                                -rotation[0], -rotation[2], timestamp);
                    }

                    visualTrackerInterface.updateTracker(data,
                            glSize.width,
                            glSize.height,
                            isMirrored,
                            timestamp);
                }

                // The QR matcher and Link Reader use the camera's own preview size, not glSize,
                // and are skipped while the preview size is unknown.
                Camera.Size camSize = cameraHandler.getPreviewSize();
                if (readQRCodes && (camSize != null)) {
                    qrMatcherHelper.getQRResult(data, camSize.width, camSize.height);
                }

                // Link Reader
                if (headlessCaptureManager != null && camSize != null) {
                    headlessCaptureManager.readImageFrame(data, camSize.width, camSize.height);
                }

                // Returns the buffer to the camera's callback-buffer queue so it can be filled
                // again. This happens only while isAlive is true.
                cameraHandler.addCallbackBuffer(data);
            }
        }

        // Writes the raw frame bytes, one at a time, to a file named by frame count in external
        // storage. It returns true even when the directory is not writable and nothing is written.
        private boolean writePictureToFile(byte[] data, int frameCnt) {
            boolean result = false;
            try {
                String imageName = "FrameImage"+frameCnt+".txt";
                File root = Environment.getExternalStorageDirectory();
                if (root.canWrite()) {
                    File imageFile = new File(root, imageName);
                    FileOutputStream imageWriter = new FileOutputStream(imageFile);
                    for (byte b : data) {
                        imageWriter.write(b);
                    }
                    imageWriter.close();
                }
                result = true;
            } catch(IOException e) {
                // Unable to create file, likely because external storage is
                // not currently mounted.
                LOG.error("Could not write file ", e);
            }
            return result;
        }
    };

    /**
     * Sets up server detection.
     */
    private void setupCloudMatching() {
        LOG.info("SSM: " + "setup cloud matching");

        // Starts the matching helper and then routes the visual tracker's server-detection
        // requests to detectionHandler.
        matchingHelper.start();
        visualTrackerInterface.setServerDetectionRequestHandler(detectionHandler);
    }

    private final CloudService.CloudListener cloudListener = new CloudService.CloudListener() {

        @Override
        public void onRunningChanged(boolean running) {
            LOG.info("SSM: The cloud listener called.");
            if (running) {
                setupCloudMatching();
            } else {
                try {
                    matchingHelper.shutdown(1000);
                } catch (InterruptedException interruptedException) {
                    LOG.warn("Error closing Matching helper: ", interruptedException);
                }
                visualTrackerInterface.setServerDetectionRequestHandler(detectionHandler);
            }
        }
    };

    private final DetectionHandler detectionHandler = new DetectionHandler() {

        @Override
        public void onDetectionRequested(int[] pixels, int width, int height) {
            // Requests that come in while the cloud is not running are dropped, so the helper only
            // sees work while matching is active.
            if (cloudService.isRunning()) {
                matchingHelper.handleServerSideMatchRequest(pixels, width, height);
            }
        }
    };

    public List<String> getAvailableGeographicAuras() {
        // Returns null, not an empty list, when geographic detection is off.
        return (geographicTrackerInterface == null) ? null : geographicTrackerInterface.getAvailableGeographicAuras();
    }

    public void startGeographicAura(String geoAuraId) {
        if (geographicTrackerInterface != null) {
            geographicTrackerInterface.startGeographicAura(geoAuraId);
        }
    }

    @KeepFullSDK
    public void setDetachingAurasAvailability(boolean detachingAurasAvailable) {
        if (visualTrackerInterface != null) {
            visualTrackerInterface.setDetachingAurasAvailability(detachingAurasAvailable);
        }
        if (audioTrackerInterface != null) {
            audioTrackerInterface.setDetachingAurasAvailability(detachingAurasAvailable);
        }
        if (geographicTrackerInterface != null) {
            geographicTrackerInterface.setDetachingAurasAvailability(detachingAurasAvailable);
        }
    }

    @KeepFullSDK
    public void stopDetachedAura() {
        if (visualTrackerInterface != null) {
            visualTrackerInterface.stopDetachedAura();
        }
        if (audioTrackerInterface != null) {
            audioTrackerInterface.stopDetachedAura();
        }
        if (geographicTrackerInterface != null) {
            geographicTrackerInterface.stopDetachedAura();
            // Only the geographic tracker is updated again after its detached aura stops.
            geographicTrackerInterface.updateGeographicTracker();
        }
    }

    @KeepFullSDK
    public boolean ableToDetachAura(String auraId) {
        // Only the visual tracker handles detached auras here, so this and startDetachedAura
        // return false when visual detection is off.
        return (visualTrackerInterface != null) ? visualTrackerInterface.ableToDetachAura(auraId) : false;
    }

    @KeepFullSDK
    public boolean startDetachedAura(String auraId) {
        return (visualTrackerInterface != null) ? visualTrackerInterface.startDetachedAura(auraId) : false;
    }

    private final ScanningAnimationHandler scanningAnimationHandler = new ScanningAnimationHandler(){

        @Override
        public void hideScanningAnimation() throws RentatixException {
            // A released view makes both methods throw RENTATIX_VIEW_IS_NULL; the
            // trackingStateChanged callback catches and logs it.
            RentatixView rentatixView = rentatixViewWeakReference.get();

            if (rentatixView == null) {
                throw new RentatixException("Rentatix View destroyed before attached to a controller!", new NullPointerException(), RentatixErrorType.RENTATIX_VIEW_IS_NULL);
            }
            rentatixView.hideScanningAnimation();
        }

        @Override
        public void showScanningAnimation() throws RentatixException {
            RentatixView rentatixView = rentatixViewWeakReference.get();

            if (rentatixView == null) {
               throw new RentatixException("Rentatix View destroyed before attached to a controller!", new NullPointerException(), RentatixErrorType.RENTATIX_VIEW_IS_NULL);
            }
            rentatixView.showScanningAnimation();
        }
    };


    @KeepFullSDK
    public void startLinkReader() {
        // Does nothing when Link Reader detection is off. The EVERY_AURA_FINISHED listener calls
        // this after a payoff has played.
        if (headlessCaptureManager != null) {
            headlessCaptureManager.startProcessing();
        }
    }

    @KeepFullSDK
    public void stopLinkReader() {
        if (headlessCaptureManager != null) {
            headlessCaptureManager.stopProcessing();
        }
    }

    @Override
    public int getCameraPosition() {
        return cameraPosition;
    }

    @Override
    protected void setupGlCamera(int width, int height, int orientation) {
        super.setupGlCamera(width, height, orientation);
        // After the superclass sets up its camera, the background manager is set up with the same
        // dimensions and orientation plus the fixed GL size.
        backgroundDrawingManagerGL.setupGlCamera(width, height, glSize, orientation);
    }

    @Override
    public void cleanupGL() {
        super.cleanupGL();
        backgroundDrawingManagerGL.cleanupGL();
        // Only the visual tracker holds GL resources that need cleaning here.
        if (visualTrackerInterface != null) {
            visualTrackerInterface.cleanupGL();
        }
    }

    @Override
    public void initiateGL() {
        // Firing Detecting makes the tracker callback start preloads and show the scanning
        // animation. shutdownGL fires Idle, which reverses both.
        trackerSignaler.fireTrackerStateChange(TrackingState.Detecting);
    }

    @Override
    public void shutdownGL() {
        trackerSignaler.fireTrackerStateChange(TrackingState.Idle);
    }

    // temp. variable to store the aura that needs to be removed post-playback
    private String auraToRemove;

    @Override
    public void handleARPayoff(AR payoff) {
        // The aura is cached first. Only once caching succeeds is it started as a detached aura
        // and recorded in auraToRemove, so the EVERY_AURA_FINISHED listener uncaches it after
        // playback.
        try {
            CachedContentService cachedContentService = CachedContentService.getService(getRentatixContext());
            final String auraId = payoff.getAuraId();
            cachedContentService.cacheAura(auraId, new ResultHandler<Void>() {

                @Override
                public void handleResult(Void aVoid, Throwable throwable) {
                    // A caching failure is only logged; the aura is neither started nor recorded
                    // for removal.
                    if (throwable != null) {
                        LOG.error("Error caching aura: " + throwable.getMessage());
                        return;
                    }
                    startDetachedAura(auraId);
                    auraToRemove = auraId;
                }
            });
        } catch (RentatixException e) {
            LOG.error("Error uncaching aura: " + e.getMessage());
        }
    }
}
