/*
 * Screen where the user names a new aura and picks its channel before it is created. onCreate
 * decodes the full image bytes from the launching intent and crops the "cropRect" region, rotated
 * 90 degrees, into the trigger bitmap shown on screen. A SelectChannelFragment reports the user's
 * choice through onChannelChosen. On submit, createAura runs two chained CreateService calls: it
 * adds the trigger first, then adds the aura using the returned trigger id. On success it starts
 * the status polling service, opens the share screen and finishes.
 */
package com.rentatix.rentatix4.create;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.organiser.SelectChannelCallback;
import com.rentatix.rentatix4.organiser.SelectChannelFragment;
import com.rentatix.rentatix4.util.FirstTimeWalkthroughHelper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Anchors;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.CreateService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

/**
 * The fields carry state from submit into the asynchronous callbacks and onward into the intents
 * built after success.
 */
public class NameAuraActivity extends FragmentActivity implements SelectChannelCallback, ErrorDialog.ErrorDialogFragmentListener{

    private static final ALog LOG = new ALog("NameAuraActivity");

    private SelectChannelFragment selectChannelFragment;
    private CreateService createService;
    /**
     * Set as soon as a non-empty name is submitted, so it already holds that name when the success
     * callback reads it.
     */
    private String createdAuraName = null;
    /**
     * Stays null until the aura-create callback succeeds; startPoller and launchSharePage read it,
     * so they must run after that assignment.
     */
    private String createdAuraId = null;
    /**
     * Stays null until the fragment reports a channel. The values "public" and "private" select a
     * privacy setting instead of a channel id.
     */
    private String selectedChannelId = null;
    private Bitmap triggerBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        /* No Title Bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rentatix_name_aura_view);
        setupFTWT();
        setupChooseChannel();

        // focus the name field
        EditText auraNameField = (EditText)findViewById(R.id.rentatix_nameaura_name);
        auraNameField.requestFocus();

        TextView backButton = (TextView)findViewById(R.id.rentatix_nameaura_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView submitAuraButton = (TextView)findViewById(R.id.rentatix_nameaura_submit);
        submitAuraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createAura(v);
            }
        });
        // The crop is taken from the source first and then rotated, so a 200x100 crop rect gives a
        // 100x200 trigger bitmap.
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Both image extras must be present, because the byte array's length and the rect's
        // coordinates are read without any null check.
        byte[] fullImageBytes = ((byte[])getIntent().getByteArrayExtra("fullImageBytes"));
        Rect cropRect = (Rect)getIntent().getParcelableExtra("cropRect");
        Bitmap fullBitmap = BitmapFactory.decodeByteArray(fullImageBytes, 0, fullImageBytes.length);
        triggerBitmap = Bitmap.createBitmap(fullBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), matrix,true);
        ImageView triggerView = (ImageView)((ImageView)findViewById(R.id.rentatix_nameaura_trigger));
        triggerView.setImageBitmap(triggerBitmap);
    }

    private void setupChooseChannel(){
        // After the activity is recreated, the fragment manager may still hold the fragment under
        // tag "detail". Reusing it avoids adding a second copy.
        selectChannelFragment = (SelectChannelFragment) getSupportFragmentManager().findFragmentByTag("detail");
        if (selectChannelFragment == null) {
            selectChannelFragment = new SelectChannelFragment();
            selectChannelFragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.rentatix_nameaura_channel, selectChannelFragment, "detail").commit();
        }
        // The callback is set on every create, so a reused fragment reports to this activity
        // instance rather than to a destroyed one.
        selectChannelFragment.setCallback(this);
    }

    @Override
    public void onResume(){

        super.onResume();
        try {
            // The service is fetched again on every resume. A failure here is only logged, and
            // createAura tries to fetch it again before using it.
            createService = CreateService.getService(RentatixContextHolder.getRentatixContext(this));
        } catch(RentatixException rentatixException){
            LOG.error("Failed to get service: ", rentatixException);
        }
    }
    private void setupFTWT(){
        final View ftwt = findViewById(R.id.rentatix_ftwt_nameaura);
        // The walkthrough overlay stays visible until it is tapped or skipped. Both paths hide it
        // and mark the walkthrough done, so it does not appear again.
        if(!FirstTimeWalkthroughHelper.isFTWTDone(this)) {
            ftwt.setVisibility(View.VISIBLE);
            ftwt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ftwt.setVisibility(View.GONE);
                    FirstTimeWalkthroughHelper.markFTWT(NameAuraActivity.this);
                }
            });
            Button skipButton = (Button) findViewById(R.id.rentatix_ftwt_skip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ftwt.setVisibility(View.GONE);
                    FirstTimeWalkthroughHelper.markFTWT(NameAuraActivity.this);
                }
            });
        } else {
            ftwt.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the aura name, aura id, trigger id and the original image extras unchanged, so the
     * share screen can rebuild the same trigger image.
     */
    private void launchSharePage(String triggerId){
        Intent intent = new Intent(this, ShareAuraActivity.class);
        intent.putExtra("auraname", createdAuraName);
        intent.putExtra("auraid", createdAuraId);
        intent.putExtra("triggerId", triggerId);
        intent.putExtra("fullImageBytes",((byte[]) getIntent().getByteArrayExtra("fullImageBytes")));
        intent.putExtra("cropRect",(Parcelable) getIntent().getParcelableExtra("cropRect"));
        startActivityForResult(intent, CreateStaticValues.CREATE_ACTION);
    }

    private void createAura(final View button){
        EditText nameEditText = (EditText)findViewById(R.id.rentatix_nameaura_name);
        final String name = nameEditText.getText().toString();

        // Only a zero-length name is rejected. A name of spaces passes this check.
        if(name.isEmpty()){
            ErrorDialog.showErrorDialog(this, R.string.rentatix_error,  R.string.rentatix_name_hint, null);
        } else {

            createdAuraName = name;

            // select channel id based on the selectedChannelId
            String channelIdTemp = null;
            ChannelPrivacy channelPrivacyTemp = ChannelPrivacy.Private;

            // Matching is case-insensitive. For example, "Public" gives Public privacy and no
            // channel, and "PRIVATE" gives Private. Any other non-null id is used as the channel.
            // When no channel was chosen, both the channel and the channel id stay null and the
            // privacy keeps its default of Private.
            if (selectedChannelId != null && selectedChannelId.compareToIgnoreCase("public")==0) {
                channelPrivacyTemp = ChannelPrivacy.Public;
            } else  if (selectedChannelId != null && selectedChannelId.compareToIgnoreCase("private")==0) {
                channelPrivacyTemp = ChannelPrivacy.Private;
            } else  {
                channelIdTemp = selectedChannelId;
            }
            final String channel = channelIdTemp; // either null or channel id
            final ChannelPrivacy channelPrivacy = channelPrivacyTemp; // used when channel is null

            // The button is disabled and the spinner shown before any async work starts. Each
            // failure path below calls setViewEnabled(button, true), which re-enables the button
            // and hides the spinner.
            setViewEnabled( button, false);
            setProgressVisibility(true);

            try {
                if (createService == null) {
                    createService = CreateService.getService(RentatixContextHolder.getRentatixContext(this));
                }
                // The aura needs the trigger's id, so the aura is only created inside the trigger
                // callback. The UI changes in both handlers go through the runOnUiThread helpers
                // or an explicit runOnUiThread call.
                createService.addTrigger(name, triggerBitmap, null, null, new ResultHandler<String>() {
                    @Override
                    public void handleResult(final String triggerId, final Throwable triggerThrowable) {
                        if (triggerThrowable != null) {
                            // Something has gone wrong during trigger create
                            setViewEnabled(button, true);
                            ErrorDialog.showErrorDialog(NameAuraActivity.this, R.string.rentatix_oops, R.string.rentatix_aura_create_failed, triggerThrowable);
                        } else {
                            ResultHandler<String> auraCreateHandler = new ResultHandler<String>() {
                                @Override
                                public void handleResult(final String result, final Throwable auraThrowable) {
                                    if (auraThrowable!=null) {
                                        // Something has gone wrong during aura create
                                        setViewEnabled( button, true);
                                        ErrorDialog.showErrorDialog(NameAuraActivity.this, R.string.rentatix_oops, R.string.rentatix_aura_create_failed, auraThrowable);
                                    }
                                    else {
                                        // no error
                                        setProgressVisibility( false );

                                        // createdAuraId must be assigned before startPoller and
                                        // launchSharePage, because both put it into their intents.
                                        // setResult runs before finish so that the activity that
                                        // started this one receives RESULT_OK.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                createdAuraId = result;
                                                setResult(RESULT_OK);
                                                startPoller(triggerId);
                                                launchSharePage(triggerId);
                                                finish();
                                            }
                                        });
                                    }
                                }
                            };

                            try {
                                // A non-null channel id selects the addAura overload that takes a
                                // channel. Otherwise the overload that takes a privacy setting is
                                // used. The overlay id and anchors come from the launching
                                // intent's "overlayID" and "anchors" extras.
                                if (channel != null) {
                                    createService.addAura(name, getIntent().getStringExtra("overlayID"), triggerId,
                                            (Anchors) getIntent().getSerializableExtra("anchors"), channel, auraCreateHandler);
                                } else {
                                    LOG.debug("channel is null, creating using privacy setting");

                                    createService.addAura(name, getIntent().getStringExtra("overlayID"), triggerId,
                                            (Anchors) getIntent().getSerializableExtra("anchors"), channelPrivacy, auraCreateHandler);

                                }
                            } catch (RentatixException e) {
                                // This handles only a synchronous failure from calling addAura.
                                // Failures reported later arrive in auraCreateHandler.
                                LOG.error("Error creating aura: ", e);
                                ErrorDialog.showErrorDialog(NameAuraActivity.this, R.string.rentatix_oops, R.string.rentatix_aura_create_failed, e);
                                setViewEnabled(button, true);
                            }
                        }
                    }});
            } catch (RentatixException e) {
                // This catches a failure to fetch the service, or a synchronous failure from
                // calling addTrigger.
                ErrorDialog.showErrorDialog(this, R.string.rentatix_oops, R.string.rentatix_aura_create_failed, e);
                setViewEnabled(button, true);
            }
        }
    }

    /**
     * The spinner's visibility is the inverse of the button's enabled state. Re-enabling the
     * button hides the spinner, and disabling it shows the spinner.
     */
    private void setViewEnabled(final View view, final boolean isEnabled){
        runOnUiThread(new Runnable() {
            public void run() {
                setProgressVisibility(!isEnabled);
                view.setEnabled(isEnabled);
            }
        });

    }

    private void setProgressVisibility(final boolean isVisibile) {
        runOnUiThread(new Runnable() {
            public void run() {
                // INVISIBLE rather than GONE keeps the spinner's layout space, so the other views
                // do not shift when it toggles.
                findViewById(R.id.rentatix_add_aura_spinner).setVisibility(isVisibile ? View.VISIBLE : View.INVISIBLE);
            }
        });

    }

    /**
     * Hands the new aura's id, name and trigger id to AuraStatusPollingService, which runs as a
     * started service, independent of this activity.
     */
    private void startPoller(String triggerId){
        LOG.debug("start poller for aura " + createdAuraId);
        Intent auraStatusPolling = new Intent(this, AuraStatusPollingService.class);
        auraStatusPolling.putExtra("auraid", createdAuraId);
        auraStatusPolling.putExtra("auraname", createdAuraName);
        auraStatusPolling.putExtra("triggerId", triggerId);
        startService(auraStatusPolling);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        LOG.debug("onactivityresult");
        // Only a successful return from channel creation is handled. The new channel id is passed
        // to the fragment. All other request codes and results are ignored.
        if(requestCode == CreateStaticValues.CREATE_CHANNEL_ACTION && resultCode == RESULT_OK) {
            LOG.debug("return from create channel");
            selectChannelFragment.onChannelCreated(data.getStringExtra(CreateStaticValues.CHANNEL_ID_KEY));
        }
    }

    public void onChannelChosen(String channelId, Object group){
        LOG.debug("onChannelChosen callback return channelId " + channelId);
        // A null channel id leaves the previous selection in place.
        if (channelId != null) {
            selectedChannelId = channelId;
        }
    }

    /**
     * When the error dialog reports a click, the activity finishes and the entered name is
     * discarded.
     */
    public void onErrorClick(){
        finish();
    }
}
