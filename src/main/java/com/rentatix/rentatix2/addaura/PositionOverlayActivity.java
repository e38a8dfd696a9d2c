/*
 * Runs the positioning step of the aura create workflow. The overlay of the aura under
 * construction is shown through the shared tracker service, and the create button leads on to the
 * name and channel step. The AuraBeingCreated parcel is read in onCreate from the saved state, or
 * else from the launching intent, and it is written back in onSaveInstanceState, so it survives
 * recreation. onResume builds the layout and starts the tracker with this activity as its event
 * handler, and onPause undoes those tracker steps, so the two must stay paired.
 */
package com.rentatix.rentatix2.addaura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.application.Tracker;
import com.rentatix.rentatix.augmentationevents.AugmentationErrorEvent;
import com.rentatix.rentatix.augmentationevents.AugmentationEvent;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.augmentationevents.AugmentationStarted;
import com.rentatix.rentatix.ui.GLContainer;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.views.ActivityHelper;

public class PositionOverlayActivity extends Activity implements AugmentationEventHandler {

    /**
     * The aura under construction, passed on as a parcel to the name and channel step; onResume
     * dereferences it whenever the tracker service exists, so it must be set by then.
     */
    AuraBeingCreated auraBeingCreated;
    /**
     * Backs dialog id 0; onCreateDialog builds it once and then reuses it.
     */
    private ProgressDialog dialog = null;
    private GLContainer glContainer;

    static {
        new Logger("PositionOverlayAct");
    }

    // Moves on to the name and channel step of the create workflow
    static void openNameAndChannel(final PositionOverlayActivity activity) {
        // Request code 1001 is the one onActivityResult matches, so this step finishes when the
        // child returns RESULT_OK.
        final Intent intent = new Intent(activity, AddNameAndSelectChannelActivity.class);
        intent.putExtra("auraBeingCreated", activity.auraBeingCreated);
        activity.startActivityForResult(intent, 1001);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataManager.initialize(getApplicationContext());
        ActivityHelper.setupActivity(this);

        // A saved state takes precedence over the intent, so the parcel written in
        // onSaveInstanceState is the one restored after recreation.
        if (savedInstanceState != null) {
            auraBeingCreated = savedInstanceState.getParcelable("auraBeingCreated");
        } else {
            auraBeingCreated = getIntent().getParcelableExtra("auraBeingCreated");
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable("auraBeingCreated", auraBeingCreated);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume; when it has already called finish, neither the
        // layout nor the tracker is set up again.
        if (!this.isFinishing()) {
            DataManager.initialize(getApplicationContext());
            // The content view is set on every resume, so every view and listener below is looked
            // up and attached afresh each time.
            setContentView(R.layout.rentatix_activity_position_overlay);
            ActivityHelper.setTitle(this, R.string.rentatix_create_workflow_name);

            final Button createAuraButton = (Button) findViewById(R.id.rentatix_create_aura_button);
            createAuraButton.setOnClickListener(new CreateAuraClickListener(this));

            ChannelTooltipHelper.forActivity(this).addTooltip(R.string.rentatix_positionoverlay_position_create_title, R.string.rentatix_positionoverlay_position_create_content, createAuraButton, 501);

            final ImageButton translateButton = (ImageButton) findViewById(R.id.rentatix_moveButton);
            final ImageButton rotateButton = (ImageButton) findViewById(R.id.rentatix_rotateButton);

            translateButton.setOnClickListener(new MoveButtonClickListener(rotateButton));
            ChannelTooltipHelper.forActivity(this).addTooltip(R.string.rentatix_positionoverlay_position_title, R.string.rentatix_positionoverlay_position_content, rotateButton, 501);

            rotateButton.setOnClickListener(new RotateButtonClickListener(translateButton));

            glContainer = (GLContainer) findViewById(R.id.rentatix_overlayPosSurface);
            // The surface is resumed only when the layout has it, matching the null check that
            // guards its pause in onPause.
            if (glContainer != null) {
                glContainer.setZOrderOnTop(false);
                glContainer.onResume();
            }

            Tracker tracker1 = (Tracker) DataManager.getInstance().getTrackerService();
            // Without a tracker service nothing is shown, and the activity stays open.
            if (tracker1 != null) {

                Overlay overlay = auraBeingCreated.getOverlay();

                if (overlay != null) {
                    findCreateAuraButton();
                    // Order here: start the tracker, register this activity for augmentation
                    // events, set the aura type (the capture step stores its computed orientation
                    // there), then show the overlay with its id, media URL, size and media type.
                    tracker1.trackerStart();
                    tracker1.setAugmentationEventHandler(this);
                    tracker1.setAuraType(auraBeingCreated.getType());
                    tracker1.showOverlay(overlay.getOverlayId(), overlay.getMedia().getUrl(), 0.0, overlay.getWidth(), overlay.getHeight(), overlay.getMediaType());
                } else {
                    // An aura without an overlay cannot be positioned, so result code 2000 goes
                    // back to the caller and the step ends.
                    setResult(2000);
                    finish();
                }
            }

            ToggleButton helpButton = (ToggleButton) findViewById(R.id.rentatix_activity_title_help);
            helpButton.setOnCheckedChangeListener(new PositionHelpToggleListener(this));

            ChannelTooltipHelper.forActivity(this).addTooltip(R.string.rentatix_positionoverlay_position_title, R.string.rentatix_positionoverlay_position_content, findViewById(R.id.rentatix_overlayPosSurface), 505);
        }

    }

    @Override
    public void onPause() {
        Tracker tracker = (Tracker) DataManager.getInstance().getTrackerService();
        if (tracker != null) {
            // Reverses onResume: the tracker stops, its overlay is cleared, and this handler is
            // detached so no event reaches a paused activity.
            tracker.trackerStop();
            tracker.clearOverlay();
            tracker.setAugmentationEventHandler((AugmentationEventHandler) null);
        }

        if (glContainer != null) {
            glContainer.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK from the name and channel step ends this step; any other result leaves
        // the user here to reposition. 0xffffffff is the int -1, which is the value of
        // Activity.RESULT_OK, so the success is passed up unchanged.
        if ((requestCode == 1001) && (resultCode == Activity.RESULT_OK)) {
            setResult(0xffffffff);
            finish();
        }
    }

    final void findCreateAuraButton(){
        findViewById(R.id.rentatix_create_aura_button);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the cancelable progress dialog; any other id is taken as an error message id and
        // gets an ErrorDialog whose RetryListener receives the same id.
        if (id == 0) {
            if (this.dialog == null) {
                this.dialog = new ProgressDialog(PositionOverlayActivity.this);
                dialog.setCancelable(true);
            }
            return dialog;
        } else {
            RetryListener listener = new RetryListener(this, id);
            return new ErrorDialog(this, id, listener);
        }
    }

    /*
     * AugmentationEventHandler implementation
     */
    @Override
    public void onAugmentationEvent(AugmentationEvent event){
        // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
        // posts it there, so the runnables may touch views; events of any other type are ignored.
        if (event instanceof AugmentationStarted){
            runOnUiThread(new AugmentationStartedRunnable(this));
        }
        else if (event instanceof AugmentationErrorEvent){
            runOnUiThread(new AugmentationErrorRunnable(this));
        }
    }
}
