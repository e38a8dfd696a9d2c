/*
 * Camera capture screen that opens the camera only when the fragment is visible and its surface
 * exists, and runs a 640x480 preview. Every fifth preview frame is cropped, sent to
 * AssessmentService, and its results move a read-only traffic-light slider between red, amber and
 * green. Pressing the capture button disables it, autofocuses, takes a JPEG, crops it to the crop
 * view's rectangle and assesses the crop. With no Error-severity result, the full bytes and the
 * rectangle go to OrganiserFragmentActivity.startCreateActivity; otherwise preview restarts, the
 * button is re-enabled and an error dialog appears. Visibility changes and surface callbacks both
 * drive startupCamera and killCamera, and camera is null whenever no camera is open.
 */
package com.rentatix.rentatix4.create;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.organiser.OrganiserFragmentActivity;
import com.rentatix.rentatix4.util.FirstTimeWalkthroughHelper;
import com.rentatix.rentatix4.views.A2CropView;
import com.rentatix.rentatix4.views.FittedFrameLayout;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.AssessmentResult;
import com.rentatix.aurasmasdk.AssessmentService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.Size;

import java.io.ByteArrayOutputStream;
import java.util.List;

@SuppressWarnings({ "PMD.CouplingBetweenObjects",
        "PMD.TooManyStaticImports", "PMD.AvoidDeeplyNestedIfStmts", "PMD.TooManyMethods" })
public class TakePictureFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final ALog LOG = new ALog("TakePictureFragment");

    // One size serves as preview size, picture size, layout fitting size and YUV frame dimensions,
    // so crop rectangles mean the same pixels in preview frames and in captured pictures.
    private static final int CAMERA_WIDTH = 640;
    private static final int CAMERA_HEIGHT = 480;
    // Assesses frames 0, 5, 10 and so on; the other frames only hand their buffer back.
    private static final int FRAME_FREQUENCY = 5;
    // Slider positions for the three traffic-light states; the handlers compare against these
    // exact values.
    private static final int RED_PROGRESS = 18;
    private static final int AMBER_PROGRESS = 50;
    private static final int GREEN_PROGRESS = 82;

    private Camera camera;

    ToggleButton torchButton;

    A2CropView cropView;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    SeekBar trafficLights;

    Button takePictureButton;

    // Written by setUserVisibleHint and read by surfaceCreated, so the camera can still start when
    // the fragment became visible before its surface existed.
    private volatile boolean isCurrentlyVisible;

    // The only buffer given to the camera, so it must be re-added after every preview frame;
    // without it, no further frames are delivered.
    private byte[] frameBuffer;
    // Incremented on every frame and reset each time the view is created.
    private int frameNum;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View takePictureParentView = inflater.inflate(R.layout.rentatix_take_picture_view, container, false);

        setupFTWT(takePictureParentView);

        final FittedFrameLayout fittedFrameLayout = (FittedFrameLayout) takePictureParentView.findViewById(R.id.rentatix_fitted_frame_layout);
        // Keeps the preview area at the camera's 640:480 aspect.
        fittedFrameLayout.setFittingSize(new Size(CAMERA_WIDTH, CAMERA_HEIGHT));

        surfaceView = (SurfaceView) takePictureParentView.findViewById(R.id.rentatix_take_picture_surface);
        surfaceView.getHolder().addCallback(this);

        torchButton = (ToggleButton) takePictureParentView.findViewById(R.id.rentatix_torch_button_create);

        cropView = (A2CropView) takePictureParentView.findViewById(R.id.rentatix_cropView);

        takePictureButton = (Button) takePictureParentView.findViewById(R.id.rentatix_takeTrigger);

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Prevents a second capture while one is in progress; resumePreview re-enables the
                // button after a failure.
                view.setEnabled(false);
                // The picture is taken once autofocus finishes, whether or not focusing succeeded,
                // because the boolean result is ignored.
                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {
                        // Only the JPEG callback is requested; the shutter, raw and postview
                        // callbacks are null.
                        camera.takePicture(null, null, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(final byte[] bytes, final Camera camera) {
                                onTakePicture(bytes);
                            }
                        });
                    }
                });
            }
        });

        trafficLights = (SeekBar) takePictureParentView.findViewById(R.id.rentatix_trafficlight);
        // Consuming every touch makes the slider display-only.
        trafficLights.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // RED is default as we know nothing and assume bad
        trafficLights.setProgress(RED_PROGRESS);

        frameNum = 0;

        return takePictureParentView;
    }

    private void setupFTWT(final View parentView) {
        // Set click listener to the label
        final View ftwt = parentView.findViewById(R.id.rentatix_ftwt_takepicture);
        // Tapping the overlay only hides it for now; the skip button also marks the walkthrough
        // done, so the overlay stays hidden on later views.
        if (!FirstTimeWalkthroughHelper.isFTWTDone(getContext())) {
            ftwt.setVisibility(View.VISIBLE);
            ftwt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                }
            });
            Button button = (Button) parentView.findViewById(R.id.rentatix_ftwt_skip);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ftwt.setVisibility(View.GONE);
                    FirstTimeWalkthroughHelper.markFTWT(getContext());
                }
            });
        } else {
            ftwt.setVisibility(View.GONE);
        }
    }

    public void hideFTWT() {
        // Requires the view to have been created, because getView is used without a null check.
        View ftwt = getView().findViewById(R.id.rentatix_ftwt_takepicture);
        ftwt.setVisibility(View.GONE);
    }

    private void setupCamera(final SurfaceHolder surfaceHolder) {
        try {
            // A failure here is logged and leaves camera null; startupCamera's own catch then
            // handles the failing setPreviewDisplay call.
            camera = Camera.open();
        } catch (Exception e) {
            LOG.error("Open Camera error: " + e.getMessage(), e);
            return;
        }

        Camera.Parameters params = camera.getParameters();

        List<int[]> supportedPreviewFpsRanges = params.getSupportedPreviewFpsRange();

        int wantedFpsHigh = 30;
        // Uses the first range whose raw bounds include 30; if none matches, the camera keeps its
        // default range.
        for (int[] r : supportedPreviewFpsRanges) {
            // r[0] is min preview fps, r[1] is max fps
            if (r[0] <= wantedFpsHigh && r[1] >= wantedFpsHigh) {
                // the first matching range is used
                params.setPreviewFpsRange(r[0], r[1]);
                break;
            }
        }

        params.setPreviewSize(CAMERA_WIDTH, CAMERA_HEIGHT);
        params.setPictureSize(CAMERA_WIDTH, CAMERA_HEIGHT);

        // Preference order is continuous picture, then continuous video, then auto; if none is
        // supported, the device default stays.
        List<String> focusModes = params.getSupportedFocusModes();

        // Set the focus mode
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Only the on-screen preview is turned to portrait; with JPEG rotation 0 the picture stays
        // in sensor orientation, which is why ShareAuraActivity rotates its crop by 90 degrees.
        camera.setDisplayOrientation(90);
        params.setRotation(0);

        // For NV21, which uses 12 bits per pixel, this gives 640*480*12/8 = 460800 bytes per
        // frame.
        int bpp = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
        int frameSize = CAMERA_WIDTH * CAMERA_HEIGHT * bpp / 8;
        frameBuffer = new byte[frameSize];

        // Parameters are applied before the buffer and the callback are registered, so the buffer
        // matches the configured preview.
        camera.setParameters(params);
        camera.addCallbackBuffer(frameBuffer);
        camera.setPreviewCallbackWithBuffer(this);

        final List<String> supportedFlashModes = params.getSupportedFlashModes();

        // The torch toggle appears only when the device supports both switching the flash off and
        // torch mode.
        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF) &&
                supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            torchButton.setVisibility(View.VISIBLE);
            torchButton.setChecked(false);
            torchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // The camera may have been released after the listener was set, so the toggle
                    // does nothing then.
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                    }
                }
            });
        } else {
            torchButton.setVisibility(View.GONE);
        }

        //now we're ready to take a picture!
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (takePictureButton != null) {
                    takePictureButton.setEnabled(true);
                }
            }
        });
    }

    private Rect getCropRect() {
        // Without a crop view, falls back to the centre quarter area: left 160, top 120, right
        // 480, bottom 360, a 320x240 region.
        return cropView == null ? new Rect(CAMERA_WIDTH / 4, CAMERA_HEIGHT / 4, CAMERA_WIDTH * 3 / 4, CAMERA_HEIGHT * 3 / 4) : cropView.getImageRect();
    }

    // Changing the checked state fires the torch listener, which applies the flash mode only if
    // setupCamera installed it.
    public void setFlash(final boolean turnFlashOn) {
        if (torchButton != null) {
            torchButton.setChecked(turnFlashOn);
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LOG.info("called on take pic isVisibleToUser: " + isVisibleToUser);

        if (isVisibleToUser) {
            startupCamera();
        } else {
            killCamera();
        }
        // Recorded after starting or stopping, so a surface created later knows whether to start
        // the camera.
        isCurrentlyVisible = isVisibleToUser;

    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        surfaceHolder = holder;
        LOG.info("called on take pic surfaceCreated: userVisibleHint = " + isCurrentlyVisible);
        if (isCurrentlyVisible) {
            startupCamera();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        LOG.info("called on take pic surfaceDestroyed: ");
        killCamera();
    }

    private void startupCamera() {
        // Makes repeated calls no-ops while a camera is open, and waits for the surface if it does
        // not exist yet.
        if (camera == null && surfaceHolder != null) {
            setupCamera(surfaceHolder);
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (Exception e) {
                LOG.error("setPreviewDisplay error: " + e.getMessage(), e);
            }
        }
    }

    private void killCamera() {
        if (camera != null) {
            // Setting camera to null afterwards lets startupCamera open it again and lets the
            // other null checks detect the released state.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Post-increment means the first frame, number 0, is assessed; skipped frames return the
        // buffer at once.
        if (frameNum++ % FRAME_FREQUENCY != 0) {
            camera.addCallbackBuffer(frameBuffer);
        } else {
            try {
                // The frame is read as NV21 at 640x480 and only the crop region is compressed to
                // JPEG at quality 80, then decoded to a Bitmap for assessment.
                YuvImage yuvimage = new YuvImage(bytes, ImageFormat.NV21, CAMERA_WIDTH, CAMERA_HEIGHT, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvimage.compressToJpeg(getCropRect(), 80, baos);
                byte[] jdata = baos.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);

                AssessmentService assessmentService = AssessmentService.getService(RentatixContextHolder.getRentatixContext(getActivity()));

                assessmentService.assessment(bmp, new ResultHandler<List<AssessmentResult>>() {
                    @Override
                    public void handleResult(final List<AssessmentResult> assessmentResults, final Throwable e) {
                        if (e != null) {
                            LOG.error("AssessmentService failed to assessImage. Error assessing image: ", e);
                        } else {
                            // Starts at green; a Warning lowers it to amber only from green, and
                            // an Error always sets red. For example, results [Error, Warning] stay
                            // red.
                            int sliderProgress = GREEN_PROGRESS;
                            for (AssessmentResult result : assessmentResults) {
                                LOG.info("Problem with Image: " + result.description);
                                switch (result.severity) {
                                    case Warning:
                                        // only change if we're already GREEN.
                                        if (sliderProgress == GREEN_PROGRESS) {
                                            sliderProgress = AMBER_PROGRESS;
                                        }
                                        break;
                                    case Error:
                                        // can always bump to red - error is worst we can get.
                                        sliderProgress = RED_PROGRESS;
                                        break;
                                }
                            }
                            setSliderTo(sliderProgress);
                        }
                    }
                });
            } catch (RentatixException e) {
                LOG.error("Getting AssessmentService failed, please check your logs. Error getting assessment service: ", e);
            }
            // The buffer is returned even when getting the service failed, so preview frames keep
            // arriving.
            camera.addCallbackBuffer(frameBuffer);
        }
    }

    private void setSliderTo(final int sliderProgress) {
        // The assessment result can arrive after the fragment is detached, when getActivity is
        // null.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (trafficLights != null) {
                        // Animated progress is only available from Android N.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            trafficLights.setProgress(sliderProgress, true);
                        } else {
                            trafficLights.setProgress(sliderProgress);
                        }
                    }
                }
            });
        }
    }

    private void onTakePicture(final byte[] fullImageBytes) {
        final Rect cropRect;
        try {
            // The picture has the same 640x480 size as the preview, so the crop rectangle selects
            // the same area that was assessed in preview.
            Bitmap fullBitmap = BitmapFactory.decodeByteArray(fullImageBytes, 0, fullImageBytes.length);
            cropRect = getCropRect();
            Bitmap triggerBitmap = Bitmap.createBitmap(fullBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());

            AssessmentService assessmentService = AssessmentService.getService(RentatixContextHolder.getRentatixContext(getActivity()));

            assessmentService.assessment(triggerBitmap, new ResultHandler<List<AssessmentResult>>() {
                @Override
                public void handleResult(final List<AssessmentResult> assessmentResults, final Throwable e) {
                    if (e != null) {
                        LOG.error("Take pic - AssessmentService failed to assessImage. Error assessing image: ", e);
                        resumePreview();
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_oops, R.string.rentatix_error_dialog, e);
                    } else {
                        // Warnings are logged but ignored; only an Error result rejects the
                        // picture.
                        boolean assessmentOK = true;
                        for (AssessmentResult result : assessmentResults) {
                            LOG.info("Take pic - Problem with Image: " + result.description);
                            switch (result.severity) {
                                case Warning:
                                    break;
                                case Error:
                                    assessmentOK = false;
                                    break;
                            }
                        }
                        // The host activity must be an OrganiserFragmentActivity; it receives the
                        // full JPEG bytes plus the rectangle rather than the cropped bitmap.
                        if (assessmentOK) {
                            ((OrganiserFragmentActivity) getActivity()).startCreateActivity(fullImageBytes, cropRect);
                        } else if (getActivity() != null) {
                            resumePreview();
                            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_oops, R.string.rentatix_better_photo, null);
                        }
                    }
                }
            });
        } catch (final RentatixException aurEx) {
            // Restores preview and the capture button before reporting, so the user can try again.
            resumePreview();
            LOG.error("Getting AssessmentService failed, please check your logs. Error getting assessment service: ", aurEx);
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_oops, R.string.rentatix_error_dialog, aurEx);
        }
    }

    private void resumePreview() {
        if (camera != null) {
            // Taking a picture stops the preview, so it is restarted here after any pending
            // autofocus is cancelled.
            camera.cancelAutoFocus();
            camera.startPreview();
        }
        // The re-enable is posted to the UI thread because this runs from assessment callbacks.
        if (takePictureButton != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    takePictureButton.setEnabled(true);
                }
            });
        }
    }
}
