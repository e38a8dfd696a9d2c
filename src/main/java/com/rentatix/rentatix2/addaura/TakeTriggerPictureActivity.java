/*
 * Runs the capture step of the aura create workflow: a full-screen camera preview shows the
 * tracker's live assessment, and flash and the device location can be added. A capture stops the
 * preview and uploads the preview JPEG with the tracker's crop rectangle, an orientation and, when
 * the toggle is on, a location; UploadResultListener then stores the trigger id and opens the
 * positioning step. Lifecycle methods keep location updates, tracker assessment and the preview
 * paired, and previewStopped records the preview's state. Dialogs are requested by id and built in
 * onCreateDialog.
 */
package com.rentatix.rentatix2.addaura;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.actions.TriggerUploadAction;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.application.Tracker;
import com.rentatix.rentatix.data.CroppedPhotoUpload;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.exceptions.LocationNotFoundException;
import com.rentatix.rentatix.interfaces.TrackerMode;
import com.rentatix.rentatix.location.LocationProvider;
import com.rentatix.rentatix.trackingar.ArTracker;
import com.rentatix.rentatix2.ChannelPickerDialog;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix4.create.PositionOverlayActivity;

import java.io.ByteArrayOutputStream;

public class TakeTriggerPictureActivity extends Activity {

    /**
     * The latest upload; UploadResultListener reads its picture's thumbnail, and onDestroy cancels
     * it.
     */
    TriggerUploadAction triggerAction;

    /**
     * Set when a capture starts; cleared on resume and when the progress dialog is dismissed.
     */
    boolean captureInProgress = false;
    ProgressDialog progressDialog = null;
    TakeTriggerView takeTriggerView;
    private ChannelPickerDialog locationDialog = null;
    /**
     * True once a capture or onPause has stopped the camera preview; each restart of the preview
     * clears it, and onPause checks it so the preview is not stopped twice.
     */
    private boolean previewStopped = false;
    /**
     * The overlay chosen earlier in the workflow, read from the "selectedOverlay" extra or from
     * the saved state; it is the only value this activity saves.
     */
    private Overlay overlay;

    /**
     * Built from overlay in onCreate. A capture adds the orientation (stored as its type) and any
     * location, and a successful upload adds the trigger id as its content URL. It is not saved,
     * so recreation starts it afresh from the overlay.
     */
    AuraBeingCreated auraBeingCreated;

    ToggleButton locationToggle;
    Button takePictureButton;

    LocationProvider locationProvider;

    /**
     * One listener serves every upload, so it is created with the activity rather than per
     * capture.
     */
    private final ResultListener<String> uploadListener = new UploadResultListener(this);

    /**
     * Decided once in onCreate; onPause switches the flash off only when this is true.
     */
    private boolean flashAvailable;

    @SuppressWarnings("hiding")
    protected static final Logger log = new Logger("TakeTriggerAct");

    // Dismisses the progress dialog if it is currently showing
    static void dismissProgressDialog(final TakeTriggerPictureActivity activity) {
        // dismissDialog throws for an id that was never shown, so the progress dialog is dismissed
        // only when it exists and is showing.
        if ((activity.progressDialog != null) && activity.progressDialog.isShowing()) {
            activity.dismissDialog(0);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        ActivityHelper.setupActivity(this);

        // Full screen keeps the status bar off the camera preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.rentatix_activity_take_trigger_pic);
        ActivityHelper.setTitle(this, R.string.rentatix_create_workflow_name);

        final DataManager localDataManager = DataManager.initialize(getApplicationContext());

        locationProvider = localDataManager.getLocationProvider();
        // Updates are stopped in onStop and started again in onRestart.
        locationProvider.startUpdates();

        takeTriggerView = (TakeTriggerView) findViewById(R.id.rentatix_takeTriggerView);

        ChannelTooltipHelper.forActivity(this).addTooltip(R.string.rentatix_taketrigger_crop_title, R.string.rentatix_taketrigger_crop_content, takeTriggerView, 505);

        if (savedInstanceState == null) {
            overlay = (Overlay) getIntent().getParcelableExtra("selectedOverlay");
        } else {
            overlay = (Overlay) savedInstanceState.getParcelable("selectedOverlay");
        }

        auraBeingCreated = new AuraBeingCreated(overlay);

        ToggleButton flashToggle = (ToggleButton) findViewById(R.id.rentatix_flashButton);
        try {
            // getTracker opens the camera through the preview; if that throws, flash counts as
            // unsupported and its toggle is hidden.
            takeTriggerView.getTracker();
            flashAvailable = ArTracker.isFlashSupported();
        } catch (final RentatixNumberedException e) {
            flashAvailable = false;
        }
        if (flashAvailable) {
            flashToggle.setOnCheckedChangeListener(new FlashToggleListener(this));
        } else {
            flashToggle.setVisibility(View.GONE);
        }

        takePictureButton = (Button) findViewById(R.id.rentatix_take_picture_button);
        takePictureButton.setOnClickListener(new TakePictureClickListener(this));
        ChannelTooltipHelper.forActivity(this).addTooltip(R.string.rentatix_taketrigger_capture_title, R.string.rentatix_taketrigger_capture_content, takePictureButton, 501);

        locationToggle = (ToggleButton) findViewById(R.id.rentatix_locationOrNotToggle);
        locationToggle.setOnCheckedChangeListener(new LocationToggleListener(this));

        ChannelTooltipHelper.forActivity(this).addTooltip(R.string.rentatix_taketrigger_location_title, R.string.rentatix_taketrigger_location_content, locationToggle, 501);

        ChannelTooltipHelper.forActivity(this).addTooltip(R.string.rentatix_taketrigger_assessment_title, R.string.rentatix_taketrigger_assessment_content, takeTriggerView.getAssessSlider(), 501);

        ToggleButton helpButton = (ToggleButton) findViewById(R.id.rentatix_activity_title_help);
        helpButton.setOnCheckedChangeListener(new TakeTriggerHelpToggleListener(this));

    }

    @Override
    protected void onResume(){
        super.onResume();
        DataManager.initialize(getApplicationContext());

        try {
            // The preview is restarted on every resume. A failure is swallowed, so previewStopped
            // keeps its old value and the capture button is enabled anyway.
            takeTriggerView.getTracker().startPreview(this);
            previewStopped = false;
        } catch (final RentatixNumberedException e) {
            // camera preview could not be started; carry on without it
        }
        // Re-enables capture in case an earlier capture disabled the button before the activity
        // left the foreground.
        takePictureButton.setClickable(true);
        captureInProgress = false;
        //turn on the orientation listener
        DataManager.getInstance().getOrientationListener().enable();

        //turn on tracker assessment
        Tracker tracker = (Tracker)DataManager.getInstance().getTrackerService();
        // While this activity is in front, the tracker assesses frames and reports them to
        // takeTriggerView, which moves the assessment slider and decides whether a capture is
        // allowed.
        tracker.setAssessmentEnabled(true);
        tracker.setMode(TrackerMode.kTrackerAssessing);
        tracker.addAssessmentListener(takeTriggerView);

    }

    @Override
    protected void onPause(){
        //turn off the orientation listener
        DataManager.getInstance().getOrientationListener().disable();
        //turn off tracker assessment
        Tracker tracker = (Tracker)DataManager.getInstance().getTrackerService();
        // Reverses onResume: the tracker goes back to tracking mode, and takeTriggerView stops
        // receiving assessments.
        tracker.setAssessmentEnabled(false);
        tracker.setMode(TrackerMode.kTrackerTracking);
        tracker.removeAssessmentListener(takeTriggerView);

        //turn off the flash
        if (flashAvailable) {
            try {
                takeTriggerView.getTracker();
                ArTracker.setFlash(false);
            } catch (final RentatixNumberedException e) {
                // camera unavailable; nothing to turn off
            }
        }
        // After a capture the preview is already stopped, so it is stopped here only while still
        // running.
        if (!previewStopped) {
            try {
                takeTriggerView.getTracker().stopPreview();
                previewStopped = true;
            } catch (final RentatixNumberedException e) {
                // camera unavailable; nothing to stop
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // An upload still running when the activity is destroyed is cancelled and the reference
        // dropped.
        if (triggerAction!=null) {
            triggerAction.cancel();
            triggerAction = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop(){
        locationProvider.stopUpdates();
        super.onStop();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        locationProvider.startUpdates();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState){
        outState.putParcelable("selectedOverlay", overlay);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results from the positioning step. 2002 ends this step without a result. RESULT_OK is
        // passed up as 0xffffffff, which is -1, the value of RESULT_OK. Any other result, such as
        // going back, restarts the stopped preview so that a new picture can be taken.
        if ((requestCode == 1001) && (resultCode == 2002)) {
            finish();
        } else if ((requestCode == 1001) && (resultCode == Activity.RESULT_OK)) {
            setResult(0xffffffff);
            finish();
        } else if (requestCode == 1001) {
            try {
                // If the camera cannot be reached, a generic error is shown; a numbered exception
                // shows its own message id. Both ids land in the retry branch of onCreateDialog.
                if ((takeTriggerView != null) && (takeTriggerView.getTracker() != null)) {
                    takeTriggerView.getTracker().startPreview(this);
                } else {
                    showDialog(R.string.rentatix_error_dialog);
                }
            } catch (final RentatixNumberedException e) {
                showDialog(e.getMessageId());
            }
        }
    }

    // Stops the preview, grabs the cropped trigger image and starts the upload
    final boolean capturePicture() {
        // The click listener has already shown the progress dialog and disabled the button. Every
        // early exit dismisses that dialog, shows an error and returns false; true means the
        // upload was started.
        try {
            takeTriggerView.getTracker().stopPreview();
            previewStopped = true;
            final int[] previewJpegBytes = ((Tracker) DataManager.getInstance().getTrackerService()).getPreviewJpegBytes();
            // When no preview bytes are available, the failure dialog's retry (ErrorRetryListener,
            // via the last branch of onCreateDialog) restarts the preview and re-enables the
            // button.
            if (previewJpegBytes == null) {
                dismissDialog(0);
                showDialog(R.string.rentatix_pictureFailedMessage);
                return false;
            }
            int orientation = DataManager.getInstance().getOrientationListener().getOrientation();
            final WindowManager wm = (WindowManager) DataManager.getInstance().getSystemService("window");
            final Display display = wm.getDefaultDisplay();
            // A reading of -1 is replaced by 90. Otherwise the display rotation (0 to 3 quarter
            // turns) is added in degrees, plus 90, modulo 360. Example: orientation 270 with
            // rotation 1 gives (270 + 90 + 90) % 360 = 90.
            if (orientation == -1) {
                orientation = 90;
            } else {
                orientation = (orientation + (display.getRotation() * 90) + 90) % 360;
            }
            auraBeingCreated.setType(orientation);
            Location location = null;
            // With location requested, three cases end the same way: location services off, no
            // fix, or LocationNotFoundException. Each dismisses the progress dialog, shows dialog
            // 3, restarts the preview and re-enables the button, so the user can retry or switch
            // the toggle off.
            if (locationToggle.isChecked()) {
                if (!locationProvider.isLocationEnabled()) {
                    dismissDialog(0);
                    showDialog(3);
                    takeTriggerView.getTracker().startPreview(this);
                    previewStopped = false;
                    takePictureButton.setClickable(true);
                    return false;
                }
                try {
                    location = locationProvider.getLocation();
                    if (location == null) {
                        dismissDialog(0);
                        showDialog(3);
                        takeTriggerView.getTracker().startPreview(this);
                        previewStopped = false;
                        takePictureButton.setClickable(true);
                        return false;
                    }
                } catch (final LocationNotFoundException e) {
                    dismissDialog(0);
                    showDialog(3);
                    takeTriggerView.getTracker().startPreview(this);
                    previewStopped = false;
                    takePictureButton.setClickable(true);
                    return false;
                }
                auraBeingCreated.setLocation(location);
            }

            // Crop rectangle taken from the tracker
            final RectF cropFullSize = ((Tracker) DataManager.getInstance().getTrackerService()).getCropRect();
            // The float edges are cast to int, which truncates toward zero: a left edge of 10.7
            // becomes 10.
            final Rect rect = new Rect((int) cropFullSize.left,
                    (int) cropFullSize.top, (int) cropFullSize.right, (int) cropFullSize.bottom);

            // The upload carries the whole preview frame together with its orientation and the
            // crop rectangle.
            final CroppedPhotoUpload triggerImage = new CroppedPhotoUpload(previewJpegBytes,
                    orientation,
                    rect);
            // The location becomes a LatLong only when one was fetched, so with the toggle off it
            // is null; uploadListener receives the outcome.
            triggerAction = new TriggerUploadAction("trigger", location != null ? new LatLong(location.getLatitude(), location.getLongitude()) : null, triggerImage, uploadListener);
            DataManager.getInstance().runAction(triggerAction);
            return true;
        } catch (final RentatixNumberedException e) {
            // A numbered exception, for example from the camera, ends the capture with its
            // message. This dialog is shown directly rather than through onCreateDialog, so it has
            // no retry.
            dismissProgressDialog(this);
            takePictureButton.setClickable(true);
            new ErrorDialog(this, e.getMessageId()).show();
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids: 0 is progress, 1 means location services are off (and offers their settings), 2
        // confirms placing the aura at the user's location, 3 is the no-location error, and 101 is
        // a failed assessment. Any other id is a message string id, shown with a retry.
        if (id == 0) {
            if (this.progressDialog == null) {
                // Created once and kept, so its dismiss listener is attached only once.
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setOnDismissListener(new DialogDismissListener(this));
            }
            return this.progressDialog;
        } else if (id == 2) {
            LocationPositiveListener locationPositiveListener = new LocationPositiveListener(this);
            LocationNegativeListener locationNegativeListener = new LocationNegativeListener(this);
            return new ChannelPickerDialog(this, R.string.rentatix_locationAuraMessage, locationPositiveListener, locationNegativeListener);
        } else if (id == 1) {
            // The settings dialog is built once and kept in locationDialog rather than rebuilt for
            // each request.
            if (locationDialog == null) {
                this.locationDialog = new ChannelPickerDialog(this);
                this.locationDialog.setCancelListener(new LocationDialogListener(this));
                this.locationDialog.setSettingsListener(new LocationSettingsListener(this));
                this.locationDialog.setButtonText(R.string.rentatix_settings);
                this.locationDialog.setMessage(getString(R.string.rentatix_noLocationWarning));
            }
            return this.locationDialog;
        } else if (id == 3) {
            return new ErrorDialog(this, R.string.rentatix_no_location_services_final_error);
        } else if (id == 101) {
            return new ErrorDialog(this, R.string.rentatix_tracker_assessment_fail);
        } else {

            ErrorRetryListener errorRetryListener = new ErrorRetryListener(this, id);
           return  new ErrorDialog(this, id, errorRetryListener);
        }
    }

    /**
     * The trigger's upload: once the server has it, the aura takes the trigger and the positioning step
     * (the main version's, which hands on to the name and channel step) opens on the picture; a failure
     * shows its message, with a retry.
     */
    static final class UploadResultListener implements ResultListener<String> {
        private final TakeTriggerPictureActivity activity;

        UploadResultListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleResult(final String triggerId, final Throwable error) {
            // The progress dialog goes away either way. A null trigger id is a failure, and its
            // dialog id (the exception's string id, or the generic picture failure) lands in the
            // retry branch of onCreateDialog.
            dismissProgressDialog(activity);
            if (triggerId == null) {
                activity.showDialog(error instanceof RentatixNumberedException
                        ? ((RentatixNumberedException) error).getStringId() : R.string.rentatix_pictureFailedMessage);
                return;
            }
            activity.auraBeingCreated.setContentUrl(triggerId);
            // The uploaded picture's thumbnail is recompressed as JPEG at quality 90. It is sent
            // with a crop rectangle covering all of it, from (0, 0) to its width and height.
            final Bitmap picture = activity.triggerAction.getPicture().getThumbnail();
            final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            final Bundle overlay = new Bundle();
            overlay.putParcelable("overlay", activity.overlay.getOverlay());
            final Intent intent = new Intent(activity, PositionOverlayActivity.class);
            intent.putExtra("overlay", overlay);
            intent.putExtra("fullImageBytes", jpeg.toByteArray());
            intent.putExtra("cropRect", new Rect(0, 0, picture.getWidth(), picture.getHeight()));
            intent.putExtra("auraBeingCreated", activity.auraBeingCreated);
            // Request 1001 brings the positioning step's result back to onActivityResult.
            activity.startActivityForResult(intent, 1001);
        }
    }

    /**
     * The capture button: a frame that the assessment fails is refused; else the picture is taken.
     */
    static final class TakePictureClickListener implements View.OnClickListener {
        private final TakeTriggerPictureActivity activity;

        TakePictureClickListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View view) {
            // A red assessment shows dialog 101 and leaves the preview running. Otherwise the
            // button is made unclickable before the capture, so further taps cannot start a second
            // upload while the progress dialog shows.
            if (!activity.takeTriggerView.hasPassableAssessment()) {
                activity.showDialog(101);
                return;
            }
            activity.captureInProgress = true;
            activity.takePictureButton.setClickable(false);
            activity.showDialog(0);
            activity.capturePicture();
        }
    }

    static final class FlashToggleListener implements CompoundButton.OnCheckedChangeListener {
        FlashToggleListener(final TakeTriggerPictureActivity activity) {
        }

        @Override
        public void onCheckedChanged(final CompoundButton button, final boolean checked) {
            // This listener is attached only when flash is available, so the static call is made
            // only then.
            ArTracker.setFlash(checked);
        }
    }

    /**
     * The location toggle: turned on with the location services off, it offers their settings; with them
     * on, it asks whether the aura is to be placed where the user is.
     */
    static final class LocationToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final TakeTriggerPictureActivity activity;

        LocationToggleListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(final CompoundButton button, final boolean checked) {
            // Only switching the toggle on opens a dialog; switching it off opens none.
            if (checked) {
                activity.showDialog(activity.locationProvider.isLocationEnabled() ? 2 : 1);
            }
        }
    }

    static final class TakeTriggerHelpToggleListener extends ActivityHelper.HelpToggleListener {
        TakeTriggerHelpToggleListener(final TakeTriggerPictureActivity activity) {
            super(activity);
        }
    }

    /**
     * The progress dialog is gone: the capture is over.
     */
    static final class DialogDismissListener implements DialogInterface.OnDismissListener {
        private final TakeTriggerPictureActivity activity;

        DialogDismissListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            activity.captureInProgress = false;
        }
    }

    /**
     * Yes to the place: the location stays on.
     */
    static final class LocationPositiveListener implements Runnable {
        private final TakeTriggerPictureActivity activity;

        LocationPositiveListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // setChecked with the current state does not fire the change listener again, so
            // confirming does not reopen the dialog.
            activity.locationToggle.setChecked(true);
        }
    }

    /**
     * No to the place: the location goes off.
     */
    static final class LocationNegativeListener implements Runnable {
        private final TakeTriggerPictureActivity activity;

        LocationNegativeListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Unchecking fires LocationToggleListener with false, which opens no dialog.
            activity.locationToggle.setChecked(false);
        }
    }

    /**
     * The location services stay off: so does the location.
     */
    static final class LocationDialogListener implements Runnable {
        private final TakeTriggerPictureActivity activity;

        LocationDialogListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.locationToggle.setChecked(false);
        }
    }

    /**
     * Opens the device's location settings.
     */
    static final class LocationSettingsListener implements Runnable {
        private final TakeTriggerPictureActivity activity;

        LocationSettingsListener(final TakeTriggerPictureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * After an error: the preview starts again, and a picture can be taken; the message is made anew the
     * next time.
     */
    static final class ErrorRetryListener implements Runnable {
        private final TakeTriggerPictureActivity activity;
        private final int id;

        ErrorRetryListener(final TakeTriggerPictureActivity activity, final int id) {
            this.activity = activity;
            this.id = id;
        }

        @Override
        public void run() {
            activity.removeDialog(id);
            try {
                // A failed restart shows its own message directly; the button is re-enabled in
                // either case.
                activity.takeTriggerView.getTracker().startPreview(activity);
                activity.previewStopped = false;
            } catch (final RentatixNumberedException e) {
                new ErrorDialog(activity, e.getStringId()).show();
            }
            activity.takePictureButton.setClickable(true);
        }
    }
}
