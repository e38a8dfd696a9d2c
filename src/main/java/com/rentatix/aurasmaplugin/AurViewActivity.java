/*
 * Runs the camera viewfinder screen. A TrackingController detects and tracks content, a
 * RentatixView draws the camera and records screenshots and video, and SDK services handle likes,
 * sharing, channel subscription and sync. onCreate reads the CustomOptions and fetches the context
 * and services. onResume builds a fresh TrackingController and wires its handlers, the button
 * listeners, the connectivity receiver and the cloud service; onPause tears these down again and
 * carries the available geographic aura ids over in previousGeoAuras. The tracking handler drives
 * the visible UI, and most SDK replies arrive off the main thread, so view changes are posted with
 * runOnUiThread.
 */
package com.rentatix.aurasmaplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginOptionActivity;
import com.rentatix.aurasmaplugin.qrcontent.QRInfoPane;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.util.HelpHeadRequest;
import com.rentatix.aurasmaplugin.util.ProgressDialogFragment;
import com.rentatix.aurasmaplugin.util.ScreenshotWatermark;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.ARControllerEventHandler;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.CloudService;
import com.rentatix.aurasmasdk.LikeInfo;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.ScreenshotBitmap;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.TrackingController;
import com.rentatix.aurasmasdk.TrackingControllerEventHandlerPrivate;
import com.rentatix.aurasmasdk.TrackingState;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.view.RentatixView;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;
import com.google.zxing.client.result.ParsedResult;
import com.hp.linkreadersdk.payoff.Contact;
import com.hp.linkreadersdk.payoff.Email;
import com.hp.linkreadersdk.payoff.Layout;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.Web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Activity for the viewfinder behaviour. Handles TrackingController to handle content detection and
 * tracking and RentatixView to render the camera view itself.
 */
public class AurViewActivity extends Activity implements ErrorDialog.ErrorDialogFragmentListener {

    /**
     * Created anew in each onResume and destroyed in onPause, so it is valid only between those
     * two calls. Its tracking handler is removed before destroy, and the next controller gets both
     * handlers added again.
     */
    private TrackingController trackingController;

    private RentatixView rentatixView;

    /**
     * Fetched in onCreate and fetched again in onResume. If either fetch throws, a startup error
     * dialog is shown and the rest of that method is skipped.
     */
    private RentatixContext rentatixContext;

    /**
     * Its state decides whether screenshot and record clicks go ahead or open the login question
     * screen first. Only AuthState.User passes that check.
     */
    private AuthService authService;

    private SocialService socialService;

    private QueryService queryService;

    private static final ALog LOG = new ALog("AurViewActivity");

    /**
     * Bundle key under which previousGeoAuras is saved in onSaveInstanceState and read back in
     * onCreate and onRestoreInstanceState.
     */
    private static final String GEO_AURAS_KEY = "geoAuras";

    /**
     * Set only by showDialogOnUIThread when it shows a progress dialog. dismissProgressDialog
     * closes whichever one was shown last and does nothing while this is still null.
     */
    private ProgressDialogFragment progressDialogFragment;

    /**
     * showDialogOnUIThread compares its title argument with this resource id. Passing this title
     * therefore selects the progress dialog instead of an error dialog.
     */
    private static final int DIALOG_PROGRESS = R.string.rentatix_creating_screenshot;

    /**
     * Id of the aura now playing. auraStarted sets it and auraFinished clears it, and like, unlike
     * and queryAndShareChannel send it to the services.
     */
    private String currentAuraId;

    /**
     * Request code for the login question activity. onActivityResult matches it to set
     * justLoggedIn.
     */
    private static final int LOGIN_Q_ACTIVITY_NUM = 87;

    /**
     * Once a login reply with RESULT_OK has arrived, onBackPressed returns result code 331 instead
     * of RESULT_OK.
     */
    private boolean justLoggedIn;

    /**
     * Written from the main thread, from the recording result callback and from the tracking
     * handler, hence volatile. It gates stopVideoRecording and decides whether the Tracking and
     * Detached states may change the buttons.
     */
    private volatile boolean hasStartedRecording = false;

    /**
     * Full scale of the recording progress bar. Because it is a float, the progress division in
     * the polling thread is done in floating point rather than integer steps.
     */
    private static final float MAXIMUM_RECORDING_TIME_MILLIS = 10000;

    private Button organizerButton;

    private Button screenshotButton;

    private RelativeLayout auraActionBar;

    private Button recordButton;

    private ToggleButton likeToggle;

    private ImageView shareButton;

    /**
     * Adapter over geographic aura ids. It is created only when geographicDetection is enabled and
     * is refilled by showGeoList each time the list opens.
     */
    private ArrayAdapter<String> geoListAdapter;

    private QRInfoPane qrInfoPane;

    /**
     * Taken from the launching intent when present, otherwise from shared preferences. Every
     * button customisation and feature switch in this activity is read from it.
     */
    private CustomOptions customOptions;

    /**
     * Last state passed to trackingStateChange. It is stored after the UI switch, and
     * onBackPressed and auraStarted read it.
     */
    private TrackingState trackingState;

    /**
     * Geographic aura ids saved in onPause and handed to the next TrackingController in onResume.
     * It is null on a first launch and is also kept in the instance state bundle across
     * recreation.
     */
    private ArrayList<String> previousGeoAuras;

    /**
     * Wall-clock start time of the current recording, set on the main thread and read by the
     * progress polling thread.
     */
    long startRecordingTimer;

    /**
     * Created when the activity object is constructed, on the main thread, so runnables posted to
     * it update the progress bar there.
     */
    private Handler mProgressHandler = new Handler();

    /**
     * Percentage from 0 to 100 shared between the polling thread and the runnables it posts. It is
     * reset to 0 when a recording run ends so the next run starts from an empty bar.
     */
    private int mProgressStatus;

    private ProgressBar mProgress;

    /** Maps Aura Ids to their Aura Objects */
    private Map<String, Aura> auraIdToAuraMap = new HashMap<String, Aura>();

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Bundle.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and the no-title feature are set before setContentView, since
        // requestWindowFeature must be called before content is added. Keep-screen-on stops the
        // display from sleeping while the camera is in use.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Options passed by the caller take priority over the ones saved in shared preferences.
        if (getIntent().hasExtra("CustomOptions")) {
            customOptions = getIntent().getParcelableExtra("CustomOptions");
        } else {
            customOptions = CustomOptions.getFromSharedPrefs(this);
        }

        // Restores geographic aura ids after recreation so the first TrackingController can be
        // seeded with them.
        if (savedInstanceState != null) {
            previousGeoAuras = savedInstanceState.getStringArrayList(GEO_AURAS_KEY);
        }

        setContentView(R.layout.activity_rentatix_view);

        // Applied right after inflation and before the services are fetched, so custom button
        // images and visibility hold even when startup fails below.
        setCustomisations();

        // Kept in a field for onResume, which re-enables it, and for the tracking handler, which
        // hides or shows it per state.
        organizerButton = (Button) findViewById(R.id.rentatix_organizerButton);

        try {
            rentatixContext = RentatixContextHolder.getRentatixContext(this);
            authService = AuthService.getService(rentatixContext);
            socialService = SocialService.getService(rentatixContext);
            queryService = QueryService.getService(rentatixContext);
        } catch (RentatixException rentatixError) {
            LOG.error("Error getting Context, ErrorType: ", rentatixError);
            showDialogOnUIThread(R.string.rentatix_error,
                    R.string.rentatix_viewfinder_startup_failed, rentatixError);
            // Returning here leaves rentatixView and the services null. onPause, onStop and
            // onDestroy check rentatixView for null for this reason.
            return;
        }

        rentatixView = (RentatixView) findViewById(R.id.rentatix_view);

        // A scanning animation is attached before the view's own onCreate call, and only when that
        // option is on.
        if (customOptions.isOptionEnabled(EnableableOption.scanningAnimation)) {
            rentatixView.addScanningAnimation();
        }
        rentatixView.onCreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a non-null list is stored. When nothing was stored, the restore side reads null for
        // the key and the controller starts without previous auras.
        if (previousGeoAuras != null) {
            outState.putStringArrayList(GEO_AURAS_KEY, previousGeoAuras);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            previousGeoAuras = savedInstanceState.getStringArrayList(GEO_AURAS_KEY);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered only at the end of onResume. If onResume returned early it
        // was never registered, and unregisterReceiver throws IllegalArgumentException, which is
        // caught and logged here.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            LOG.error("Error calling unregisterReceiver on connectivityReceiver", e);
        }
        try {
            // Background sync is stopped while the viewfinder is paused. The connectivity
            // receiver, which can trigger syncNow, is unregistered just above.
            SyncService.getService(rentatixContext).stop();
        } catch (InterruptedException e) {
            LOG.error("Error stopping Sync service", e);
        } catch (RentatixException e) {
            LOG.error("Error stopping Sync service: ", e);
        }
        // Hides any QR result pane so it is not left showing when the screen comes back.
        if (qrInfoPane != null) {
            qrInfoPane.setVisibility(View.INVISIBLE);
        }
        if (rentatixView != null) {
            rentatixView.onPause();
        }
        // Snapshots the available geographic aura ids before the controller is destroyed, using an
        // empty list when it returns null, so the next onResume starts with them.
        if (trackingController != null) {
            List<String> geoAuraIds = trackingController.getAvailableGeographicAuras();
            previousGeoAuras = geoAuraIds != null ? new ArrayList<String>(geoAuraIds) :
                    new ArrayList<String>();
            trackingController.removeHandler(trackingControllerEventHandler);
            trackingController.destroy();
        }
        // Mirrors startCloudService at the end of onResume. Both do nothing unless cloudMatch is
        // enabled.
        stopCloudService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (rentatixView != null) {
            rentatixView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rentatixView != null) {
            rentatixView.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in steps: it first leaves a detached aura, then closes an open
        // geographic list, and only when neither applies finishes the activity. The result is 331
        // after a successful login in this session, otherwise RESULT_OK.
        if (TrackingState.Detached.equals(trackingState)) {
            trackingController.stopDetachedAura();
        } else if (findViewById(R.id.rentatix_list_geo_auras).getVisibility() == View.VISIBLE) {
            findViewById(R.id.rentatix_list_geo_auras).setVisibility(View.GONE);
        } else {
            setResult(justLoggedIn ? 331 : Activity.RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The organizer button is re-enabled on every resume.
        organizerButton.setEnabled(true);
        try {
            // The context is fetched again rather than reusing the one from onCreate. On failure
            // the error dialog is shown and no controller, listener, receiver or cloud service is
            // set up.
            rentatixContext = RentatixContextHolder.getRentatixContext(this);
        } catch (RentatixException rentatixError) {
            LOG.error("Error getting Context, ErrorType: ", rentatixError);
            showDialogOnUIThread(R.string.rentatix_error,
                    R.string.rentatix_viewfinder_startup_failed, rentatixError);
            return;
        }

        rentatixView = (RentatixView) findViewById(R.id.rentatix_view);

        if (customOptions.isOptionEnabled(EnableableOption.scanningAnimation)) {
            rentatixView.addScanningAnimation();
        }
        rentatixView.onCreate();

        // The aura action bar starts hidden and transparent. trackingStateChange shows it for
        // Fullscreen, Tracking and Detached.
        auraActionBar = (RelativeLayout) findViewById(R.id.aura_actionbar);
        auraActionBar.setVisibility(View.GONE);
        auraActionBar.setBackgroundColor(Color.TRANSPARENT);

        screenshotButton = (Button) findViewById(R.id.rentatix_screenshot_button);
        screenshotButton.setEnabled(true);

        recordButton = (Button) findViewById(R.id.rentatix_record_button);
        // The record button starts inactive. Its activated state marks a recording in progress and
        // is flipped by its click listener and by a failed recording.
        recordButton.setActivated(false);

        shareButton = (ImageView) findViewById(R.id.share_button);

        likeToggle = (ToggleButton) findViewById(R.id.rentatix_like_button);

        try {
            RentatixViewOrientation orientation;
            // Maps the activity's requested orientation to the view orientation. For example
            // SCREEN_ORIENTATION_REVERSE_PORTRAIT gives REVERSE_PORTRAIT, while landscape and any
            // unlisted value, such as unspecified, fall through to LANDSCAPE_LEFT.
            switch (getRequestedOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    orientation = RentatixViewOrientation.PORTRAIT;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    orientation = RentatixViewOrientation.REVERSE_PORTRAIT;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: // Fall Through.
                default:
                    orientation = RentatixViewOrientation.LANDSCAPE_LEFT;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    orientation = RentatixViewOrientation.LANDSCAPE_RIGHT;
                    break;
            }

            // The controller is seeded with previousGeoAuras, which is null on a first launch and
            // holds the ids saved in onPause afterwards.
            trackingController = new TrackingController(this, rentatixContext, orientation,
                    previousGeoAuras);
            trackingController.addHandler(trackingControllerEventHandler);
            trackingController.addARHandler(arControllerEventHandler);
            // Enables detached auras. The Detached state is handled by onBackPressed and by
            // trackingStateChange.
            trackingController.setDetachingAurasAvailability(true);

            // The view gets the new controller only after its handlers are attached.
            rentatixView.onResume(trackingController);
        } catch (RentatixException e) {
            LOG.error("Error starting the view activity, errorType: ", e);
            showDialogOnUIThread(R.string.rentatix_error,
                    R.string.rentatix_viewfinder_startup_failed, e);
            return;
        }

        // Runs only after the controller exists, because it asks the controller whether a torch is
        // present.
        setTorchCustomisation();

        // Both are created here on the main thread, so recordPressed also runs on the main thread
        // when the record click posts it.
        final Handler recordHandler = new Handler();
        final Runnable recordPressed = new Runnable() {
            @Override
            public void run() {

                // On the main thread runOnUiThread runs its runnable at once. The share, like and
                // screenshot buttons are therefore hidden and the timer started before the
                // recording call below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareButton.setVisibility(View.INVISIBLE);
                        likeToggle.setVisibility(View.INVISIBLE);
                        screenshotButton.setVisibility(View.GONE);

                        startRecordingTimer = System.currentTimeMillis();
                        mProgress = (ProgressBar) findViewById(R.id.rentatix_recording_progress_bar);
                        mProgress.setVisibility(View.VISIBLE);

                        // A background thread polls the clock until the maximum time has passed,
                        // then stops the recording itself.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The loop spins without sleeping and posts a progress update on
                                // every pass.
                                while (mProgressStatus < 100) {
                                    long timeSinceStartRecording = System.currentTimeMillis()
                                        - startRecordingTimer;

                                    // Example: 2500 ms after the start, 2500 / 10000f * 100 gives
                                    // 25.0, cast to 25. The loop ends once the elapsed time
                                    // reaches 10000 ms and the value reaches 100.
                                    mProgressStatus = (int) (timeSinceStartRecording
                                        / MAXIMUM_RECORDING_TIME_MILLIS * 100);

                                    // Each posted runnable reads mProgressStatus when it runs on
                                    // the main thread, not when it was posted.
                                    mProgressHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgress.setProgress(mProgressStatus);
                                        }
                                    });
                                }
                                // Resetting to 0 lets the next recording's loop run again.
                                // stopVideoRecording then does nothing if the recording had
                                // already ended and cleared hasStartedRecording.
                                mProgressStatus = 0;
                                stopVideoRecording();
                            }
                        }).start();
                    }
                });

                try {
                    // Set before startRecording, so a second record click or the timeout thread
                    // reaches stopVideoRecording.
                    hasStartedRecording = true;
                    // Screenshot info with the current device position is captured when recording
                    // starts and passed to the playback screen with the video.
                    final ScreenshotInfo usageInfo = rentatixView.getScreenshotInfo(
                            rentatixContext, LocationMeasurement
                                    .getLocationMeasurementSharedInstance(AurViewActivity.this, null)
                                    .getPosition());
                    rentatixView.startRecording(new ResultHandler<String>() {
                        @Override
                        public void handleResult(final String videoPath, Throwable rentatixError) {
                            // The callback clears the flag for both outcomes.
                            hasStartedRecording = false;
                            // On failure the buttons from before recording come back, the progress
                            // bar is hidden and the record button is deactivated.
                            if (rentatixError != null) {
                                LOG.error("Error while recording the video: "
                                        + rentatixError.getMessage());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        screenshotButton.setVisibility(View.VISIBLE);
                                        mProgress.setVisibility(View.INVISIBLE);
                                        likeToggle.setVisibility(View.VISIBLE);
                                        shareButton.setVisibility(View.VISIBLE);
                                        recordButton.setActivated(false);
                                    }
                                });
                            } else {
                                // On success the progress bar is hidden and VideoPlayback opens
                                // with the video path and the usage info captured at the start.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgress.setVisibility(View.INVISIBLE);
                                        Intent videoPlaybackIntent = new Intent(AurViewActivity.this,
                                                VideoPlayback.class);
                                        videoPlaybackIntent.putExtra("VideoLocation", videoPath);
                                        videoPlaybackIntent.putExtra("usageInfo", usageInfo);
                                        startActivity(videoPlaybackIntent);
                                    }
                                });
                            }
                        }
                    });
                    // We vibrate on start&stop of the video recording
                    vibrate(200);

                } catch (RentatixException e) {
                    LOG.error("Error while start recording the video: " + e.getMessage());
                }
            }
        };

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryAndShareChannel();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not logged in as User are sent to the login question screen. A
                // logged-in user on a view without recording support gets no response from this
                // click.
                if (!AuthState.User.equals(authService.getState())) {
                    startLoginQuestionActivity();
                } else if (rentatixView.supportsRecording()) {
                    // Works as a toggle: a running recording is stopped, otherwise recordPressed
                    // is posted and the button is marked active.
                    if (hasStartedRecording) {
                        stopVideoRecording();
                        recordButton.setActivated(false);
                    } else {
                        recordHandler.post(recordPressed);
                        recordButton.setActivated(true);
                    }
                }
            }
        });

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshot();
            }
        });

        likeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A ToggleButton flips its checked state before its click listener runs, so the
                // new state picks like or unlike.
                if (likeToggle.isChecked()) {
                    like();
                } else {
                    unlike();
                }
            }
        });

        final ToggleButton torchToggle = (ToggleButton) findViewById(R.id.rentatix_torch_button);

        // The torch toggle is wired only when the controller reports a torch; otherwise it is
        // hidden.
        if (trackingController.hasTorch()) {
            torchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean toOn) {
                    trackingController.setTorch(toOn);
                }
            });
        } else {
            torchToggle.setVisibility(View.GONE);
        }

        // Help shows a spinner and submits a HelpHeadRequest whose result is a URL string. Its
        // SDK-thread callback hides the spinner on the main thread and either shows a help error
        // dialog or opens the URL in RentatixWebActivity.
        findViewById(R.id.rentatix_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.rentatix_aurview_spinner).setVisibility(View.VISIBLE);
                RequestFutureTask<String> clientFuture = rentatixContext.getClient().submit(
                        new HelpHeadRequest());
                clientFuture.withRentatixThreadCallback(new HttpHandler<String>() {

                    @Override
                    public void handleException(Throwable error) {
                        final Throwable throwable = error;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LOG.error("error getting help", throwable);
                                findViewById(R.id.rentatix_aurview_spinner)
                                        .setVisibility(View.GONE);
                                showDialogOnUIThread(R.string.rentatix_error,
                                        R.string.rentatix_error_help, throwable);
                            }
                        });
                    }

                    @Override
                    public void onResult(final String url) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.rentatix_aurview_spinner)
                                        .setVisibility(View.GONE);
                                Intent helpIntent = new Intent(AurViewActivity.this,
                                        RentatixWebActivity.class);
                                helpIntent.putExtra("webUrl", url);
                                startActivityOnUIThread(helpIntent);
                            }
                        });
                    }
                });
            }
        });

        // Used by foundCode and droppedCode and hidden again in onPause.
        qrInfoPane = (QRInfoPane) findViewById(R.id.rentatix_qr_info);

        // Geo setup runs after the controller exists, because updateGeoButton reads its available
        // auras.
        setUpGeo();

        // Receiver registration and cloud start come last, so any early return above skips both.
        // onPause handles the receiver that was never registered.
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        LOG.info("Reciever Registered", connectivityReceiver);
        startCloudService();
    }

    private void setUpGeo() {
        // Does nothing unless geographicDetection is on. Then it wires the geo button, sets its
        // visibility, attaches an adapter whose rows load aura names lazily and leaves the list
        // hidden until showGeoList opens it.
        if (customOptions.isOptionEnabled(EnableableOption.geographicDetection)) {
            final Button geoButton = (Button) findViewById(R.id.rentatix_geo_button);
            geoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGeoList();
                }
            });
            updateGeoButton();
            // Rows are recycled through convertView. Aura names come from auraIdToAuraMap. On a
            // cache miss the row shows a spinner and the name is requested; the reply writes into
            // the row only while its tag still holds this aura id.
            geoListAdapter = new ArrayAdapter<String>(this, R.layout.rentatix_geo_list_element) {
                @NonNull
                @Override
                public View getView(final int position, View convertView,
                        @NonNull ViewGroup parent) {
                    FrameLayout frameLayout;
                    if (convertView == null) {
                        frameLayout = (FrameLayout) LayoutInflater.from(AurViewActivity.this)
                                .inflate(R.layout.rentatix_geo_list_element, parent, false);
                    } else {
                        frameLayout = (FrameLayout) convertView;
                    }
                    final TextView textView = (TextView) frameLayout
                            .findViewById(R.id.rentatix_geo_list_elem_text);
                    // The text view is tagged with this position's aura id before any lookup
                    // starts, so a reply arriving after the row was recycled can be recognised.
                    textView.setTag(getItem(position));
                    final ProgressBar progressBar = (ProgressBar) frameLayout
                            .findViewById(R.id.rentatix_geo_list_elem_spinner);
                    final String auraId = getItem(position);
                    final Aura auraFromMap = auraIdToAuraMap.get(auraId);
                    // Clicking a row starts that geographic aura and closes the list.
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackingController.startGeographicAura(auraId);
                            findViewById(R.id.rentatix_list_geo_auras).setVisibility(View.GONE);
                        }
                    });
                    // A cached name is shown at once; otherwise the row shows its spinner until
                    // the lookup below replies.
                    if (auraFromMap != null) {
                        textView.setText(auraFromMap.getName());
                        textView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                                /* Get aura from queryService*/
                            QueryService.getService(rentatixContext).getAura(auraId, null,
                                    new ResultHandler<Aura>() {
                                        @Override
                                        public void handleResult(final Aura auraResult,
                                                final Throwable rentatixError) {
                                            final String s;
                                            // On error the generic aura label is shown and nothing
                                            // is cached, so the next getView for this id asks
                                            // again.
                                            if (rentatixError != null) {
                                                LOG.error("Error getting geo aura name!",
                                                        rentatixError);
                                                s = getString(R.string.rentatix_aura);
                                            } else {
                                                s = auraResult.getName();
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The cache write runs on the main thread, where
                                                    // getView also reads the map.
                                                    if (rentatixError == null) {
                                                        auraIdToAuraMap.put(auraId, auraResult);
                                                    }
                                                    if (!auraId.equals(textView.getTag())) {
                                                        return;
                                                    }
                                                    textView.setVisibility(View.VISIBLE);
                                                    progressBar.setVisibility(View.GONE);
                                                    textView.setText(s);
                                                }
                                            });
                                        }
                                    });
                        } catch (RentatixException rentatixError) {
                            LOG.error("Failure starting cloud service, errorType: ",
                                    rentatixError);
                        }
                    }
                    return frameLayout;
                }
            };
            ((ListView) findViewById(R.id.rentatix_list_geo_auras)).setAdapter(geoListAdapter);
            findViewById(R.id.rentatix_list_geo_auras).setVisibility(View.GONE);
        }
    }

    private void stopVideoRecording() {

        // Does nothing unless a recording is running, so both the record button and the timeout
        // thread can call it.
        if (hasStartedRecording) {

            // UI changes are posted because the caller may be the polling thread. The device
            // vibrates at stop as it did at start.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screenshotButton.setEnabled(false);
                    // We vibrate on start&stop of the video recording
                    vibrate(200);
                    mProgress.setVisibility(View.INVISIBLE);
                }
            });

            try {
                // Errors from stopping are only logged; the recording result callback handles
                // restoring the UI.
                rentatixView.stopRecording();
            } catch (RentatixException rentatixError) {
                LOG.error("Error while stop recording the video: " + rentatixError.getMessage());
            }
        }
    }

    private void vibrate(long milliSeconds) {
        // Vibration is skipped only in silent ringer mode; vibrate-only mode still vibrates. A
        // missing audio service skips the silence check, and a missing vibrator skips the
        // vibration.
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean isSilent = audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (vibrator != null && !isSilent) {
            vibrator.vibrate(milliSeconds);
        }
    }

    private void takeScreenshot() {
        // Only users logged in as User may take screenshots; everyone else gets the login question
        // screen and no capture starts.
        if (!AuthState.User.equals(authService.getState())) {
            startLoginQuestionActivity();
            return;
        }

        // Without a view there is nothing to capture, so a toast reports failure and the button
        // stays as it is.
        if (null == rentatixView) {
            Toast.makeText(getApplicationContext(), R.string.rentatix_screenshot_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The button is disabled for the whole attempt so repeated taps start no second capture.
        // Each outcome below enables it again.
        screenshotButton.setEnabled(false);

        try {
            // Passing the progress title makes showDialogOnUIThread show the progress dialog
            // rather than an error.
            showDialogOnUIThread(R.string.rentatix_creating_screenshot,
                    R.string.rentatix_pleasewait, null);
            rentatixView.createScreenshot(new ResultHandler<ScreenshotBitmap>() {
                @Override
                public void handleResult(final ScreenshotBitmap screenshotBitmap,
                                         Throwable rentatixError) {
                    if (rentatixError != null) {
                        LOG.error("Taking screenshot failed!", rentatixError);
                    } else {
                        // The image is saved as a random-UUID .jpg in a tmp folder on external
                        // storage, which is created if missing.
                        File tmpFolder = new File(
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/");
                        if (!tmpFolder.isDirectory()) {
                            tmpFolder.mkdirs();
                        }
                        try {
                            final String fileOutPath = tmpFolder.getPath() + "/"
                                    + UUID.randomUUID().toString() + ".jpg";
                            OutputStream fileOut = new FileOutputStream(fileOutPath);

                            // The bitmap is watermarked with the image resource named by
                            // customOptions and written as JPEG at quality 85.
                            ScreenshotWatermark.applyWatermark(AurViewActivity.this,
                                    screenshotBitmap.getBitmap(),
                                    customOptions.getCustomisableResourceValue(
                                            CustomisableResource.watermarkImage))
                                    .compress(Bitmap.CompressFormat.JPEG, 85, fileOut);
                            fileOut.close();

                            // On success the progress dialog is dismissed, the button enabled and
                            // ScreenshotActivity opened with the screenshot info, the file path
                            // and whether the view supports recording.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    screenshotButton.setEnabled(true);
                                    Intent screenshotIntent = new Intent(AurViewActivity.this,
                                            ScreenshotActivity.class);
                                    screenshotIntent.putExtra("ScreenshotInfo",
                                            screenshotBitmap.getScreenshotInfo());
                                    screenshotIntent.putExtra("screenshotFilePath", fileOutPath);
                                    screenshotIntent.putExtra("SupportVideoRecording",
                                            rentatixView.supportsRecording());
                                    startActivity(screenshotIntent);
                                }
                            });
                            // Returning here skips the shared failure block below.
                            return;
                        } catch (IOException error) {
                            LOG.error("Unable to make file for saving screenshot.", error);
                        }
                    }
                    // Reached after a capture error or a failed file write. The error path of
                    // showDialogOnUIThread also dismisses the progress dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screenshotButton.setEnabled(true);
                            showDialogOnUIThread(R.string.rentatix_error,
                                    R.string.rentatix_screenshotFailed, null);
                        }
                    });
                }
            });
        } catch (final RentatixException rentatixError) {
            LOG.error("Taking screenshot call failed! Error type: "
                    + rentatixError.getErrorType(), rentatixError);
            // If createScreenshot itself throws, the same recovery runs with the exception
            // attached to the dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screenshotButton.setEnabled(true);
                    showDialogOnUIThread(R.string.rentatix_error,
                            R.string.rentatix_screenshotFailed, rentatixError);
                }
            });
        }
    }

    private void startCloudService() {
        // Cloud matching starts only when the cloudMatch option is set; failures to get or start
        // the service are logged.
        if (customOptions.isOptionEnabled(EnableableOption.cloudMatch)) {
            try {
                CloudService cloudService = CloudService.getService(rentatixContext);
                cloudService.start();
            } catch (RentatixException rentatixError) {
                LOG.error("Failure starting cloud service, errorType: ",rentatixError);
            }
        }
    }

    private void stopCloudService() {
        // Stops cloud matching under the same cloudMatch condition used for starting it.
        if (customOptions.isOptionEnabled(EnableableOption.cloudMatch)) {
            try {
                CloudService cloudService = CloudService.getService(rentatixContext);
                cloudService.stop();
            } catch (RentatixException rentatixError) {
                LOG.error("Failure starting cloud service, errorType: ",rentatixError);
            }
        }
    }

    private void updateGeoButton() {
        // Runs during geo setup and on every Detecting or Idle state. It empties the aura name
        // cache, so names are fetched again when the list is next shown, and shows the geo button
        // only when the geoButton resource is not -1 and at least one geographic aura is
        // available. Example: resource 0 with two auras shows it; resource -1 hides it whatever
        // the count.
        if (customOptions.isOptionEnabled(EnableableOption.geographicDetection)) {
            auraIdToAuraMap.clear();
            List<String> availableGeographicAuraIds = trackingController
                    .getAvailableGeographicAuras();
            int custId = customOptions.getCustomisableResourceValue(CustomisableResource.geoButton);
            Button geoButton = (Button) findViewById(R.id.rentatix_geo_button);
            geoButton
                    .setVisibility(custId != -1 && availableGeographicAuraIds.size() > 0 ? View.VISIBLE
                            : View.GONE);
        }
    }

    private void showGeoList() {
        List<String> availableGeographicAuraIds = trackingController.getAvailableGeographicAuras();
        // An empty list gives a toast and hides the geo button. Otherwise the list opens and the
        // adapter is refilled with the ids the controller has now.
        if (availableGeographicAuraIds.isEmpty()) {
            Toast.makeText(AurViewActivity.this, R.string.rentatix_no_geo_auras, Toast.LENGTH_SHORT)
                    .show();
            findViewById(R.id.rentatix_geo_button).setVisibility(View.GONE);
        } else {
            ListView geoListView = (ListView) findViewById(R.id.rentatix_list_geo_auras);
            geoListView.setVisibility(View.VISIBLE);
            geoListAdapter.clear();
            geoListAdapter.addAll(availableGeographicAuraIds);
        }
    }

    private void setCustomisations() {
        // Applied in onCreate. The torch button is handled separately in setTorchCustomisation
        // because it needs the controller to know whether a torch exists.
        setCustomButton(CustomisableResource.helpButton, R.id.rentatix_help_button);
        setCustomButton(CustomisableResource.screenshotButton, R.id.rentatix_screenshot_button);
        setCustomButton(CustomisableResource.likeButton, R.id.rentatix_like_button);
        setCustomButton(CustomisableResource.geoButton, R.id.rentatix_geo_button);
        findViewById(R.id.rentatix_bracesView).setVisibility(
                customOptions.isOptionEnabled(EnableableOption.braces) ? View.VISIBLE
                        : View.GONE);
    }

    private void setTorchCustomisation() {
        if (trackingController.hasTorch()) {
            setCustomButton(CustomisableResource.flashButton, R.id.rentatix_torch_button);
        }
    }

    private void setCustomButton(CustomisableResource customisableResources, int buttonId) {
        // A resource value of 0 leaves the layout's button untouched, -1 hides it and any other
        // value becomes its background resource. Example: a custom drawable id replaces the help
        // button's image, while -1 removes the button.
        int custId = customOptions.getCustomisableResourceValue(customisableResources);
        if (custId != 0) {
            Button button = (Button) findViewById(buttonId);
            if (custId == -1) {
                button.setVisibility(View.GONE);
            } else {
                button.setBackgroundResource(custId);
            }
        }
    }

    private void like() {
        try {
            // The toggle is checked at once. After likeAura replies, whatever its outcome,
            // auraLikes is queried and updateRateButtonState sets the toggle from the reply's
            // isByUser, showing an error dialog if that query fails.
            likeToggle.setChecked(true);
            final SocialService socialService = SocialService.getService(rentatixContext);
            final QueryOptions queryOptions = new QueryOptions(true);
            socialService.likeAura(currentAuraId, new ResultHandler<String>() {
                @Override
                public void handleResult(String stringResult, Throwable rentatixError) {
                    socialService.auraLikes(currentAuraId, queryOptions, new ResultHandler<LikeInfo>() {
                        @Override
                        public void handleResult(LikeInfo likeInfo, Throwable rentatixError) {
                            updateRateButtonState(likeInfo, rentatixError, true);
                        }
                    });
                }
            });
        } catch (RentatixException rentatixError) {
            LOG.error("Aura like failed, errorType: ", rentatixError);
            showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_like_failed,
                    rentatixError);
        }
    }

    private void unlike() {
        // Mirrors like: the toggle is unchecked at once, then the like query after unlikeAura
        // corrects it from the server state.
        likeToggle.setChecked(false);
        final QueryOptions queryOptions = new QueryOptions(true);
        try {
            final SocialService socialService = SocialService.getService(rentatixContext);
            socialService.unlikeAura(currentAuraId, new ResultHandler<String>() {
                @Override
                public void handleResult(String stringResult, Throwable rentatixError) {
                    socialService.auraLikes(currentAuraId, queryOptions, new ResultHandler<LikeInfo>() {
                        @Override
                        public void handleResult(LikeInfo likeInfo, Throwable rentatixError) {
                            updateRateButtonState(likeInfo, rentatixError, true);
                        }
                    });
                }
            });
        } catch (RentatixException rentatixError) {
            LOG.error("Aura unlike failed, errorType: ", rentatixError);
            showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_unlike_failed,
                    rentatixError);
        }
    }

    private void updateRateButtonState(final LikeInfo likeInfo, final Throwable rentatixError,
            final boolean notifyUser) {
        // Posted to the main thread because it is called from SDK callbacks. On error the toggle
        // is unchecked and a dialog appears only when notifyUser is true; auraStarted passes
        // false, so a failed first load is silent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rentatixError == null) {
                    likeToggle.setChecked(likeInfo.isByUser());
                } else {
                    likeToggle.setChecked(false);
                    LOG.error("Aura like info error ", rentatixError);
                    if (notifyUser) {
                        showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_like_failed,
                                rentatixError);
                    }
                }
            }
        });
    }

    /**
     * Launch organiser as though the back button has been clicked .
     *
     * @param button Button object.
     */
    public void launchOrganiser(View button) {
        //The back button achieves the same thing as the organizer button so perform the same function.
        onBackPressed();
    }

    private void startActivityOnUIThread(final Intent intent) {
        // Posts the start to the main thread and logs, instead of throwing, when no activity
        // handles the intent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LOG.error("Error looking for activity", e);
                }
            }
        });

    }

    private void startLoginQuestionActivity() {
        // Starts the login question screen for a result under LOGIN_Q_ACTIVITY_NUM.
        // onActivityResult sets justLoggedIn only on RESULT_OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(AurViewActivity.this, LoginOptionActivity.class);
                    startActivityForResult(intent, LOGIN_Q_ACTIVITY_NUM);
                } catch (ActivityNotFoundException e) {
                    LOG.error("Error looking for activity", e);
                }
            }
        });
    }

    private void dismissProgressDialog() {
        if (progressDialogFragment != null) {
            progressDialogFragment.dismissLoadingDialog();
        }
    }

    private void showDialogOnUIThread(final int title, final int message, final Throwable throwable) {
        // The title picks the mode. The progress title shows a ProgressDialogFragment and keeps it
        // in progressDialogFragment. Any other title first dismisses that progress dialog and then
        // shows an ErrorDialog, whose flag is set only when the message is the startup failure.
        if (title == DIALOG_PROGRESS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialogFragment = ProgressDialogFragment.newInstance(title, message);
                    progressDialogFragment.show(getFragmentManager(), "tag");
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
            ErrorDialog.showErrorDialog(this, title, message,
                            message == R.string.rentatix_viewfinder_startup_failed, throwable);
        }
    }

    /**
     * ErrorDialog listener callback; it closes the viewfinder.
     */
    @Override
    public void onErrorClick() {
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a RESULT_OK reply to the login request is recorded; other results are ignored here.
        if (requestCode == LOGIN_Q_ACTIVITY_NUM && resultCode == Activity.RESULT_OK) {
            justLoggedIn = true;
        }
    }

    private void queryAndShareChannel() {
        // The share chain runs in steps: the aura for currentAuraId, then its channel id, then a
        // share link from socialService, then the system chooser. A failure at either lookup shows
        // the no-link dialog.
        try {
            queryService.getAura(currentAuraId, null, new ResultHandler<Aura>() {
                @Override
                public void handleResult(Aura result, Throwable rentatixError) {
                    if (rentatixError != null) {
                        LOG.error("getAura failed:", rentatixError);
                        showDialogOnUIThread(R.string.rentatix_error,
                                R.string.rentatix_facebook_no_link_to_post, rentatixError);
                    } else {
                        shareChannel(result.getChannelId());
                    }
                }
            });
        } catch (RentatixException rentatixException) {
            LOG.error("Failed to get socialService, errorType: ", rentatixException);
        }
    }

    private void shareChannel(String channelId) {
        try {
            socialService.shareLinkForChannel(channelId, new ResultHandler<String>() {
                @Override
                public void handleResult(String result, Throwable rentatixError) {
                    if (rentatixError != null) {
                        LOG.error("shareLInkForChannel return error " + rentatixError);
                        showDialogOnUIThread(R.string.rentatix_error,
                                R.string.rentatix_facebook_no_link_to_post, rentatixError);
                    } else {
                        launchShareDialog(result);
                    }
                }
            });
        } catch (RentatixException rentatixException) {
            LOG.error("Failed to get socialService, errorType: ", rentatixException);
        }
    }

    private void launchShareDialog(String shareUrl) {
        // The shared text is the share message, a space and the link, sent as plain text. The
        // chooser is started on the main thread because this runs from an SDK callback.
        String shareText = getString(R.string.rentatix_share_text) + " " + shareUrl;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        final Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.rentatix_share_dialog_header));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(chooserIntent);
            }
        });
    }

    /**
     * Receives connectivity broadcasts between the end of onResume and onPause. Lost connectivity
     * shows a warning toast; any other broadcast carrying extras triggers an immediate sync when
     * the user is signed in as User or Guest. A broadcast without extras is ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                    LOG.warn("No connectivity - app may not work correctly.");
                    Toast.makeText(getApplicationContext(), R.string.rentatix_connectivity_warning, Toast.LENGTH_LONG).show();
                } else {
                    LOG.info("Connectivity regained - Restart sync.");
                    try {
                        AuthState authState = AuthService.getService(rentatixContext).getState();
                        if (AuthState.User == authState || AuthState.Guest == authState) {
                            SyncService.getService(rentatixContext).syncNow();
                        }
                    } catch (RentatixException e) {
                        LOG.error("Error syncing: ", e);
                    } catch (RuntimeException e) {
                        LOG.error("Error syncing: ", e);
                    }
                }
            }
        }
    };

    /**
     * Aura playback errors become an error dialog, with the message chosen by whether the error is
     * permanent.
     */
    private ARControllerEventHandler arControllerEventHandler = new ARControllerEventHandler() {
        @Override
        public void auraErrorEvent(final boolean permanent) {
            showDialogOnUIThread(
                    R.string.rentatix_error,
                    permanent ? R.string.rentatix_aura_error_perm : R.string.rentatix_aura_error_nonperm,
                    null);
        }
    };

    /**
     * Registered on each new TrackingController in onResume and removed in onPause. Its callbacks
     * post their view changes to the main thread.
     */
    TrackingControllerEventHandlerPrivate trackingControllerEventHandler =
            new TrackingControllerEventHandlerPrivate() {
        @Override
        public void auraStarted(final String auraId) {

            // Starting an aura vibrates the device, stores the id for like and share, fetches the
            // like state silently and fetches the aura to set the buttons from its permissions.
            vibrate(200);
            LOG.info("auraStarted: " + auraId);
            AurViewActivity.this.currentAuraId = auraId;

            // Get the initial state of the like button.
            SocialService socialService = null;

            try {
                socialService = SocialService.getService(rentatixContext);
            } catch (RentatixException rentatixError) {
                LOG.error("Error getting SocialService, errorType: ", rentatixError);
            }

            if (socialService != null) {
                socialService.auraLikes(auraId, null, new ResultHandler<LikeInfo>() {
                    @Override
                    public void handleResult(LikeInfo likeInfo, Throwable rentatixError) {
                        updateRateButtonState(likeInfo, rentatixError, false);
                    }
                });
            }

            try {
                QueryService.getService(rentatixContext)
                        .getAura(auraId, null, new ResultHandler<Aura>() {
                            @Override
                            public void handleResult(final Aura result, Throwable rentatixError) {
                                if (rentatixError != null) {
                                    LOG.error("Error getting aura permissions!", rentatixError);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The like toggle is shown first. In Fullscreen
                                            // without fullscreenUI the method returns here and
                                            // leaves the screenshot and record buttons as they
                                            // are.
                                            likeToggle.setVisibility(View.VISIBLE);
                                            if (trackingState == TrackingState.Fullscreen
                                                    && !customOptions.isOptionEnabled(EnableableOption.fullscreenUI)) {
                                                return;
                                            }
                                            // Determine if the button should be visible.
                                            if (result.getAllowScreenshot()) {
                                                screenshotButton
                                                        .setVisibility(View.VISIBLE);
                                            } else {
                                                screenshotButton
                                                        .setVisibility(View.GONE);
                                            }

                                            if (result.getAllowVideo()) {
                                                recordButton.setVisibility(View.VISIBLE);
                                            } else {
                                                recordButton.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            }
                        });
            } catch (RentatixException rentatixError) {
                LOG.error("Failure starting cloud service, errorType: ",rentatixError);
            }
        }

        @Override
        public void auraFinished(final String auraId) {

            final String notification = "auraFinished: " + auraId;
            LOG.info(notification);

            // Cleared so currentAuraId no longer names the finished aura.
            currentAuraId = null;
        }

        @Override
        public void trackingStateChange(final TrackingState trackingState) {
            LOG.info("trackingStateChange: " + trackingState);
            // Each state picks a button set. Detecting and Idle restore the scanning screen,
            // Fullscreen hides the scanning controls and shows the action bar, and Tracking and
            // Detached show like and share unless a recording is running.
            switch (trackingState) {
                case Detecting:
                case Idle:
                    // Leaving tracking clears the recording flag, so a later stopVideoRecording
                    // call does nothing.
                    AurViewActivity.this.hasStartedRecording = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToggleButton torchToggle = (ToggleButton) findViewById(R.id
                                    .rentatix_torch_button);
                            // The torch toggle shows only when the device has a torch and the
                            // flashButton resource is not -1, and it is synced with the
                            // controller's torch state.
                            if (trackingController.hasTorch() && customOptions
                                    .getCustomisableResourceValue(
                                            CustomisableResource.flashButton) != -1) {
                                torchToggle.setVisibility(View.VISIBLE);
                                torchToggle.setChecked(trackingController.isTorchOn());
                            } else {
                                torchToggle.setVisibility(View.GONE);
                            }
                            // The help button shows unless its resource is -1, matching the rule
                            // in setCustomButton.
                            findViewById(R.id.rentatix_help_button)
                                    .setVisibility(customOptions.
                                            getCustomisableResourceValue(
                                            CustomisableResource.helpButton) == -1
                                            ? View.GONE : View.VISIBLE);
                            findViewById(R.id.rentatix_bracesView).setVisibility(
                                    customOptions.isOptionEnabled(EnableableOption.braces)
                                            ? View.VISIBLE
                                            : View.GONE);
                            findViewById(R.id.aura_actionbar).setVisibility(View.GONE);
                            screenshotButton.setVisibility(View.GONE);
                            recordButton.setVisibility(View.GONE);
                            organizerButton.setVisibility(View.VISIBLE);
                            likeToggle.setVisibility(View.INVISIBLE);
                            auraActionBar.setVisibility(View.GONE);
                            // Ensure the video progress bar is hidden.
                            if (mProgress != null) {
                                mProgress.setVisibility(View.INVISIBLE);
                            }

                            // Re-checks the geo button, which also clears the aura name cache.
                            updateGeoButton();
                        }
                    });
                    break;
                case Fullscreen:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A present torch is made INVISIBLE, keeping its layout space, while a
                            // missing one is set GONE.
                            findViewById(R.id.rentatix_torch_button).setVisibility(
                                    trackingController.hasTorch() ? View.INVISIBLE : View.GONE);
                            findViewById(R.id.rentatix_help_button).setVisibility(View.INVISIBLE);
                            findViewById(R.id.rentatix_bracesView).setVisibility(View.INVISIBLE);

                            findViewById(R.id.rentatix_geo_button).setVisibility(View.GONE);
                            findViewById(R.id.rentatix_list_geo_auras).setVisibility(View.GONE);
                            auraActionBar.setVisibility(View.VISIBLE);
                            // Without fullscreenUI the capture and like controls are hidden in
                            // fullscreen; with it they keep their current visibility.
                            if (!customOptions.isOptionEnabled(EnableableOption.fullscreenUI)) {
                                screenshotButton.setVisibility(View.GONE);
                                recordButton.setVisibility(View.GONE);
                                likeToggle.setVisibility(View.GONE);
                            }
                        }
                    });
                    break;
                case Tracking:
                case Detached:
                    // Skipped during a recording so the recording layout set in recordPressed is
                    // not overwritten.
                    if (!hasStartedRecording) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.rentatix_torch_button).setVisibility(View.GONE);
                                findViewById(R.id.rentatix_help_button).setVisibility(View.GONE);

                                findViewById(R.id.rentatix_geo_button).setVisibility(View.GONE);
                                findViewById(R.id.rentatix_list_geo_auras).setVisibility(View.GONE);
                                likeToggle.setVisibility(View.VISIBLE);
                                shareButton.setVisibility(View.VISIBLE);
                                organizerButton.setVisibility(View.INVISIBLE);
                                auraActionBar.setVisibility(View.VISIBLE);

                                findViewById(R.id.rentatix_bracesView).setVisibility(
                                        customOptions.isOptionEnabled(EnableableOption.braces) ?
                                                View.INVISIBLE :
                                                View.GONE);
                            }
                        });
                    }
                    break;
                    default:
                        break;
            }
            // Stored after the switch; onBackPressed and auraStarted read this field.
            AurViewActivity.this.trackingState = trackingState;
        }

        @Override
        public boolean handleURL(final String url, final JSONObject jsonObject) {
            try {

                if ((!url.contains("market.android.com")) && (!url.contains("youtube."))
                        && (!url.contains("youtu.be"))
                        && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent webIntent = new Intent(AurViewActivity.this, RentatixWebActivity.class);
                    webIntent.putExtra("webUrl", url);
                    webIntent.putExtra("eventInfo", jsonObject.toString());
                    webIntent.putExtra("webLoadSource", RentatixWebActivity.WebLoadSource.Tracker);
                    startActivityOnUIThread(webIntent);
                } else if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                    startActivityOnUIThread(RentatixWebActivity.getSmsIntent(url));
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivityOnUIThread(marketIntent);
                }
            } catch (final ActivityNotFoundException e) {
                LOG.error("Tried to load a url, but could not find activity to load: " + url, e);
            }
            // Returns true in every case.
            return true;
        }

        @Override
        public void droppedCode(ParsedResult parsedResult) {
            // A lost QR code slides the info pane out, and a found one slides it in with the
            // parsed result, both over TRANSITION_TIME.
            qrInfoPane.dropOut(QRInfoPane.TRANSITION_TIME);
        }

        @Override
        public void foundCode(ParsedResult parsedResult) {
            qrInfoPane.dropIn(QRInfoPane.TRANSITION_TIME, parsedResult);
        }

        @Override
        public boolean handleSubscribe(final String channelID) {
            // Subscribes to the single channel through editSubscribedPlugin and always returns
            // true. Each outcome shows a snackbar. A failed subscription or service lookup shows
            // the failure text. On success the channel's name is shown, or the no-channel text
            // when the lookup gives none; if the lookup cannot start, the channel id is shown
            // instead.
            try {
                final SyncService syncService = SyncService.getService(rentatixContext);
                final QueryService queryService = QueryService.getService(rentatixContext);
                final SocialService socialService = SocialService.getService(rentatixContext);

                final List<String> list = new ArrayList<String>();
                list.add(channelID);

                socialService.editSubscribedPlugin(list, null, new ResultHandler<Boolean>() {
                    @Override
                    public void handleResult(Boolean result, Throwable rentatixError) {
                        if (rentatixError != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(findViewById(R.id.rentatix_view_container),
                                            getApplicationContext().getString(R.string.rentatix_channelsubscribefailtext),
                                            Snackbar.LENGTH_SHORT).show();
                                }
                            });
                            LOG.error("Error subscribing to channel!", rentatixError);
                        } else {
                            try {
                                queryService.getChannel(channelID, null, new ResultHandler<Channel>() {
                                    @Override
                                    public void handleResult(final Channel channel,
                                            final Throwable rentatixError) {
                                        // syncNow runs before the null check, so the new
                                        // subscription is synced whichever way the channel lookup
                                        // ends.
                                        syncService.syncNow();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (channel != null) {
                                                    Snackbar.make(findViewById(R.id.rentatix_view_container),
                                                            String.format(getApplicationContext().getString(
                                                                            R.string.rentatix_channelsubscribetext),
                                                                    channel.getName()),
                                                            Snackbar.LENGTH_SHORT)
                                                            .show();
                                                } else {
                                                    Snackbar.make(findViewById(R.id.rentatix_view_container),
                                                            getApplicationContext()
                                                                    .getString(R.string.rentatix_channelsubscribeNoChanneltext),
                                                            Snackbar.LENGTH_SHORT).show();
                                                    LOG.error("Error getting channel name!", rentatixError);
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (final RentatixException getChannelError) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(findViewById(R.id.rentatix_view_container),
                                                String.format(getApplicationContext().getString(
                                                        R.string.rentatix_channelsubscribetext), channelID),
                                                Snackbar.LENGTH_SHORT).show();
                                    }
                                });

                                LOG.error("Error getting the channel information, errorType: "
                                        + getChannelError.getErrorType(), getChannelError);

                            }
                        }
                    }
                });

            } catch (final RentatixException rentatixError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(R.id.rentatix_view_container),
                                getApplicationContext().getString(R.string.rentatix_channelsubscribefailtext),
                                Snackbar.LENGTH_SHORT).show();
                    }
                });
                LOG.error("Error getting a service, errorType: ", rentatixError);
            }
            return true;
        }

        @Override
        public void foundLinkReaderWatermarkPayoff(final Payoff linkPayoff) {
            // The link reader is stopped while this payoff is turned into text and started again
            // once the toast is posted.
            trackingController.stopLinkReader();

            LOG.debug("Payoff: " + linkPayoff.getPayoffType().toString());
            String payoffContent = "";
            // The text depends on the payoff type. Example: a contact named N with addresses A1
            // and A2 gives "N - A1 - A2", and a layout labelled L with 3 actions gives "L with 3
            // actions". Other types leave the text empty.
            switch (linkPayoff.getPayoffType()) {
                case WEB:
                    Web web = (Web) linkPayoff;
                    payoffContent = web.getUrl();
                    break;
                case CONTACT:
                    Contact contact = (Contact) linkPayoff;
                    int numAddresses = contact.getAddresses().size();
                    StringBuilder payoffContentBuilder = new StringBuilder(contact.getName());
                    for (int i = 0; i < numAddresses; i++) {
                        payoffContentBuilder
                                .append(" - ").append(contact.getAddresses().get(i).getAddress());
                    }
                    payoffContent = payoffContentBuilder.toString();
                    break;
                case EMAIL:
                    Email email = (Email) linkPayoff;
                    payoffContent = email.getEmailAddress();
                    break;
                case LAYOUT:
                    Layout layout = (Layout) linkPayoff;
                    payoffContent = layout.getLabel() + " with "
                            + layout.getActions().size() + " actions";
                    break;
                default:
                    break;
            }

            final String message = "linkPayoffContent: " + payoffContent;
            LOG.debug("Payoff message: " + message);
            // The toast is posted to the main thread because this callback may arrive on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AurViewActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });

            trackingController.startLinkReader();
        }
    };
}
