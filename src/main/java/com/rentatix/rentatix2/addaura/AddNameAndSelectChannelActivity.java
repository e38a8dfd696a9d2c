/*
 * Final step of making an aura: the user names the aura passed in as the "auraBeingCreated" extra,
 * picks public or private with two toggles, and may pick one of their channels. Each resume
 * reloads the channel list; the answer becomes one radio button per channel, with the button id
 * and the key in the channels map both 1000 plus its place in the list. filterChannels shows only
 * buttons whose channel matches the chosen privacy, and isPublic remembers that choice so later
 * lists are filtered the same way. Finish writes the name and channel into the aura, validates it,
 * and sends an AuraRequest under a progress dialog; on success the screen ends with RESULT_OK.
 */
package com.rentatix.rentatix2.addaura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.AuraRequest;
import com.rentatix.rentatix.actions.ChannelListRequest;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ChoiceDialog;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.ActivityHelper.HelpToggleListener;
import com.rentatix.rentatix2.views.GothamButton;
import com.rentatix.rentatix2.views.GothamToggleButton;
import com.rentatix.rentatix4.organiser.CreateChannelActivity;

import java.util.List;

public class AddNameAndSelectChannelActivity extends Activity
{
    static final Logger LOG = new Logger("AddNameChanAct");
    /**
     * Built lazily by onCreateDialog for id 100 and reused on every later show.
     */
    ProgressDialog progressDialog;
    /**
     * Set by createChoiceDialog; either answer of that dialog sets it back to null.
     */
    Dialog dialog;
    /**
     * The channel list request in flight, or null; it is cancelled before being replaced and in
     * onDestroy.
     */
    ChannelListRequest channelRequest;
    /**
     * The aura creation request in flight, or null once its listener has run.
     */
    AuraRequest request;
    /**
     * Child index of the checked channel button in channelRadioGroup, or -1 when none is checked.
     */
    int checkedIndex;
    /**
     * Channels keyed 1000 plus their place in the last loaded list; null until the first list
     * arrives.
     */
    SparseArray<Channel> channels;
    LinearLayout channelToggleLayout;
    GothamToggleButton publicButton;
    GothamToggleButton privateButton;
    GothamButton createButton;
    EditText nameInput;
    LinearLayout channelListLayout;
    RadioGroup channelRadioGroup;
    /**
     * Set by the fade listeners: true once the fade-in ends, false once the fade-out ends.
     */
    boolean channelListShown;
    final Animation.AnimationListener showListener = new ChannelListShowListener(this);
    final Animation.AnimationListener hideListener = new ChannelListHideListener(this);
    /**
     * Which privacy's channels are shown; it starts false to match the private toggle that
     * onCreate checks.
     */
    boolean isPublic;
    AuraBeingCreated aura;
    /**
     * Makes the name field's touch listener raise the keyboard only on the first touch for this
     * activity instance.
     */
    boolean imeHintShown;
    final ResultListener<String> nameResultListener;
    private RadioGroup useChannelRadios;
    private final ResultListener<List<Channel>> channelsListener;
    private long touchDownTime;

    public AddNameAndSelectChannelActivity()
    {
        super();
        progressDialog = null;
        channelRequest = null;
        request = null;
        channelListShown = false;
        isPublic = false;
        imeHintShown = false;
        nameResultListener = new NameResultListener(this);
        channelsListener = new ChannelsResultListener(this);
    }

    /**
     * Stores a ChoiceDialog built with the given int; both of its answers only clear the dialog
     * field.
     */
    static void createChoiceDialog(AddNameAndSelectChannelActivity activity, int i)
    {
        ChoiceDialogFirstListener firstListener = new ChoiceDialogFirstListener(activity);
        ChoiceDialogSecondListener secondListener = new ChoiceDialogSecondListener(activity);
        activity.dialog = new ChoiceDialog(activity, i, firstListener, secondListener);
    }

    static void dismissProgressDialog(AddNameAndSelectChannelActivity activity)
    {
        // Id 100 is the progress dialog's id in onCreateDialog, and dismissing happens only while
        // it is actually showing.
        if(activity.progressDialog != null && activity.progressDialog.isShowing())
            activity.dismissDialog(100);
    }

    /**
     * Always returns null; the listeners call it only for its side effect of clearing the field.
     */
    static Dialog clearDialog(AddNameAndSelectChannelActivity activity)
    {
        activity.dialog = null;
        return null;
    }

    static ChannelListRequest clearChannelRequest(AddNameAndSelectChannelActivity activity)
    {
        activity.channelRequest = null;
        return null;
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Initialised before anything here uses DataManager.getInstance().
        DataManager.init(getApplicationContext());
        ActivityHelper.setupWindow(this);
        setContentView(R.layout.rentatix_activity_add_name_channel);
        ActivityHelper.setTitle(this, R.string.rentatix_create_workflow_name);
        aura = (AuraBeingCreated)getIntent().getParcelableExtra("auraBeingCreated");
        channelRadioGroup = (RadioGroup)findViewById(R.id.rentatix_optional_channel_radio_group);
        channelListLayout = (LinearLayout)findViewById(R.id.rentatix_optional_channel_list_layout);
        publicButton = (GothamToggleButton)findViewById(R.id.rentatix_create_public_button);
        privateButton = (GothamToggleButton)findViewById(R.id.rentatix_create_private_button);
        // Both states are set before the toggle listeners are attached below, so this start state
        // does not run choosePrivacy.
        publicButton.setChecked(false);
        privateButton.setChecked(true);
        createButton = (GothamButton)findViewById(R.id.rentatix_add_channel_create_aura_button);
        ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_addname_addchannel_title, R.string.rentatix_addname_addchannel_content, createButton, 502);
        publicButton.setOnCheckedChangeListener(new PublicToggleListener(this));
        privateButton.setOnCheckedChangeListener(new PrivateToggleListener(this));
        createButton.setOnClickListener(new CreateButtonClickListener(this));
        Button finishButton = (Button)findViewById(R.id.rentatix_finish_create_aura_button);
        finishButton.setOnClickListener(new FinishButtonClickListener(this));
        nameInput = (EditText)findViewById(R.id.rentatix_enter_name);
        nameInput.setOnTouchListener(new NameInputTouchListener(this));
        ToggleButton toggleButton = (ToggleButton)findViewById(R.id.rentatix_activity_title_help);
        toggleButton.setOnCheckedChangeListener(new HelpToggleListener(this));
        ChannelTooltipHelper.getInstance(this).addTooltip(R.string.rentatix_addname_name_title, R.string.rentatix_addname_name_content, nameInput, 502);
        channelToggleLayout = (LinearLayout)findViewById(R.id.rentatix_use_channel_toggle_layout);
        useChannelRadios = (RadioGroup)findViewById(R.id.rentatix_use_channel_radios);
        useChannelRadios.setOnCheckedChangeListener(new UseChannelCheckedListener(this));
    }

    protected void onResume()
    {
        super.onResume();
        DataManager.init(getApplicationContext());
        // channels is null until the first list arrives, hence the check.
        if(channels != null)
            channels.clear();
        // With every button removed, the filterChannels call below loops over nothing and only
        // resets the check and checkedIndex; ChannelsResultListener rebuilds the buttons when the
        // new list arrives.
        channelRadioGroup.removeAllViews();
        filterChannels(isPublic);
        // Only one channel request is kept; a previous one is cancelled before the reference is
        // replaced.
        if(channelRequest != null)
            channelRequest.cancel();
        channelRequest = new ChannelListRequest(channelsListener);
        DataManager.getInstance().execute(channelRequest);
    }

    protected void onDestroy()
    {
        // Both outstanding requests are cancelled when the screen goes away.
        if(channelRequest != null)
        {
            channelRequest.cancel();
            channelRequest = null;
        }
        if(request != null)
        {
            request.cancel();
            request = null;
        }
        super.onDestroy();
    }

    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The tap duration runs from ACTION_DOWN to ACTION_UP. A tap of 150 ms or less counts as
        // quick.
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            touchDownTime = SystemClock.elapsedRealtime();
            break;

        case MotionEvent.ACTION_UP:
            // a quick tap may close the soft keyboard, depending on the name field
            if(SystemClock.elapsedRealtime() - touchDownTime <= 150L && UiHelper.isTouchOutside(event, nameInput))
            {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if(view != null)
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            break;
        }
        // The event is always passed on, so views still receive the tap after the keyboard check.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Shows only radio buttons whose channel privacy matches showPublic (true means public) and
     * unchecks them all. A checkedIndex of -1 means no channel is chosen.
     */
    final void filterChannels(boolean showPublic)
    {
        // Stored so that ChannelsResultListener can apply the same filter to a list that arrives
        // later.
        isPublic = showPublic;
        channelRadioGroup.clearCheck();
        // Every RadioButton child must have a channel under its key, or the lookup below returns
        // null and getPrivacy throws; ChannelsResultListener keeps this by adding both together.
        for(int i = 0; i < channelRadioGroup.getChildCount(); i++)
            if(channelRadioGroup.getChildAt(i) instanceof RadioButton)
            {
                // channels are keyed by radio index plus 1000
                int channelKey = 1000 + i;
                ChannelPrivacy privacy = ChannelPrivacy.PRIVATE;
                if(showPublic)
                    privacy = ChannelPrivacy.PUBLIC;
                RadioButton radioButton = (RadioButton)channelRadioGroup.getChildAt(i);
                radioButton.setChecked(false);
                int visibility;
                // Every radio child needs a channel under key 1000 + i. For example, the third
                // child (i = 2) reads key 1002. Hidden buttons are GONE, so they take no space.
                if(channels.get(channelKey).getPrivacy() == privacy)
                    visibility = View.VISIBLE;
                else
                    visibility = View.GONE;
                radioButton.setVisibility(visibility);
            }

        // Every button has just been unchecked, so no channel is chosen.
        checkedIndex = -1;
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Id 100 is the progress dialog; any other id is a string resource passed to showDialog
        // and becomes an ErrorDialog with that message.
        if(id == 100)
        {
            if(progressDialog == null)
            {
                progressDialog = new ProgressDialog(this);
                // No cancel listener is set here, so cancelling only closes the dialog while the
                // aura request goes on.
                progressDialog.setCancelable(true);
            }
            dialog = progressDialog;
        } else
        {
            dialog = new ErrorDialog(this, id);
        }
        return dialog;
    }

    /**
     * The aura made: the create screens end with it; a failure says so.
     */
    static final class NameResultListener implements ResultListener<String>
    {
        private final AddNameAndSelectChannelActivity activity;

        NameResultListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void handleResult(String auraId, Throwable error)
        {
            // Cleared first so onDestroy does not cancel a request that has already answered.
            activity.request = null;
            dismissProgressDialog(activity);
            // A null id marks failure, and the error is logged with the message.
            if(auraId == null)
            {
                LOG.error("The aura was not made", error);
                activity.showDialog(R.string.rentatix_error_dialog);
                return;
            }
            // The result carries no data, only RESULT_OK.
            activity.setResult(RESULT_OK);
            activity.finish();
        }
    }

    /**
     * The user's channels: a radio button each, keyed 1000 and up by its place, of which those of the
     * chosen privacy show.
     */
    static final class ChannelsResultListener implements ResultListener<List<Channel>>
    {
        private final AddNameAndSelectChannelActivity activity;

        ChannelsResultListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void handleResult(List<Channel> list, Throwable error)
        {
            // The request has answered, so onDestroy has nothing left to cancel.
            clearChannelRequest(activity);
            // On failure the group stays as onResume left it, with no buttons.
            if(list == null)
            {
                LOG.error("The channels were not loaded", error);
                return;
            }
            // A fresh map, so keys from an earlier list cannot outlive their buttons.
            activity.channels = new SparseArray<Channel>();
            activity.channelRadioGroup.removeAllViews();
            for(int i = 0; i < list.size(); i++)
            {
                RadioButton radiobutton = new RadioButton(activity);
                // Id and map key use the same 1000 + i, so the third channel (i = 2) gets button
                // id 1002 and key 1002, which is what filterChannels and the finish button look
                // up.
                radiobutton.setId(1000 + i);
                radiobutton.setText(list.get(i).getName());
                activity.channelRadioGroup.addView(radiobutton);
                activity.channels.put(1000 + i, list.get(i));
            }
            // Applies the current privacy, so buttons for the other privacy start hidden.
            activity.filterChannels(activity.isPublic);
        }
    }

    static final class ChannelListShowListener implements Animation.AnimationListener
    {
        private final AddNameAndSelectChannelActivity activity;

        ChannelListShowListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void onAnimationStart(Animation animation)
        {
            // Made visible as the fade-in starts, so the fade can be seen.
            activity.channelListLayout.setVisibility(View.VISIBLE);
        }

        public void onAnimationEnd(Animation animation)
        {
            activity.channelListShown = true;
        }

        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    static final class ChannelListHideListener implements Animation.AnimationListener
    {
        private final AddNameAndSelectChannelActivity activity;

        ChannelListHideListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
            // Hidden only after the fade-out ends, so the fade plays on a visible layout.
            activity.channelListLayout.setVisibility(View.GONE);
            activity.channelListShown = false;
        }

        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * Public: the aura goes public, and the public channels show.
     */
    static final class PublicToggleListener implements CompoundButton.OnCheckedChangeListener
    {
        private final AddNameAndSelectChannelActivity activity;

        PublicToggleListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void onCheckedChanged(CompoundButton button, boolean checked)
        {
            choosePrivacy(activity, button, checked, activity.privateButton, ChannelPrivacy.PUBLIC);
        }
    }

    /**
     * Private: the aura goes private, and the private channels show.
     */
    static final class PrivateToggleListener implements CompoundButton.OnCheckedChangeListener
    {
        private final AddNameAndSelectChannelActivity activity;

        PrivateToggleListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void onCheckedChanged(CompoundButton button, boolean checked)
        {
            choosePrivacy(activity, button, checked, activity.publicButton, ChannelPrivacy.PRIVATE);
        }
    }

    /**
     * One of the two privacy toggles is on: the one turned on turns the other off; the one on can't be
     * turned off itself.
     */
    static void choosePrivacy(AddNameAndSelectChannelActivity activity, CompoundButton button, boolean checked,
            CompoundButton other, ChannelPrivacy privacy)
    {
        // For an uncheck, the toggle is switched back on when the other is off, so one toggle
        // always stays on. Trace: private on, the user taps public; public's listener sets private
        // off, private's listener gets checked = false, sees public on and returns; public's
        // listener then goes on to set the privacy.
        if(!checked)
        {
            if(!other.isChecked())
                button.setChecked(true);
            return;
        }
        other.setChecked(false);
        // AuraBeingCreated.setPrivacy also clears the aura's channel id, and filterChannels
        // unchecks every button, so no channel of the old privacy stays chosen.
        activity.aura.setPrivacy(privacy);
        activity.filterChannels(privacy == ChannelPrivacy.PUBLIC);
    }

    /**
     * Makes a new channel (the main version's screen); the list is loaded again on return.
     */
    static final class CreateButtonClickListener implements View.OnClickListener
    {
        private final AddNameAndSelectChannelActivity activity;

        CreateButtonClickListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(View view)
        {
            // Started without waiting for a result; onResume reloads the channel list when this
            // screen comes back.
            activity.startActivity(new Intent(activity, CreateChannelActivity.class));
        }
    }

    /**
     * The finish button: the aura takes the name and the chosen channel; an aura that isn't whole is
     * refused with its message, else it is made on the server.
     */
    static final class FinishButtonClickListener implements View.OnClickListener
    {
        private final AddNameAndSelectChannelActivity activity;

        FinishButtonClickListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(View view)
        {
            // Trimmed, so a name of only spaces becomes "" and validate rejects it with the
            // no-name message.
            activity.aura.setName(activity.nameInput.getText().toString().trim());
            // With nothing checked the checked id is -1, and findViewById gives null for it.
            View checked = activity.channelRadioGroup.findViewById(activity.channelRadioGroup.getCheckedRadioButtonId());
            // indexOfChild counts hidden buttons too, which is what keeps index and key in step.
            activity.checkedIndex = checked == null ? -1 : activity.channelRadioGroup.indexOfChild(checked);
            // The index maps back to its key: index 1 reads the channel under 1001; -1 leaves the
            // aura with no channel.
            activity.aura.setChannelId(activity.checkedIndex < 0 ? null : activity.channels.get(1000 + activity.checkedIndex).getId());
            try
            {
                // On a validation failure the message string named by the exception is shown and
                // nothing is sent.
                activity.aura.validate();
            }
            catch(RentatixNumberedException e)
            {
                activity.showDialog(e.getStringId());
                return;
            }
            // The progress dialog is shown before the request starts; NameResultListener dismisses
            // it.
            activity.showDialog(100);
            activity.request = new AuraRequest(activity.aura, activity.nameResultListener);
            DataManager.getInstance().execute(activity.request);
        }
    }

    /**
     * The first touch of the name field brings the keyboard up.
     */
    static final class NameInputTouchListener implements View.OnTouchListener
    {
        private final AddNameAndSelectChannelActivity activity;

        NameInputTouchListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public boolean onTouch(View view, MotionEvent event)
        {
            if(!activity.imeHintShown)
            {
                activity.imeHintShown = true;
                ((InputMethodManager)activity.getSystemService("input_method")).showSoftInput(activity.nameInput, 0);
            }
            // Returning false leaves the touch to the EditText, so it still takes focus and places
            // the cursor.
            return false;
        }
    }

    /**
     * Whether the aura goes in a channel of the user's: the channel list shows, or goes and no channel is
     * chosen.
     */
    static final class UseChannelCheckedListener implements RadioGroup.OnCheckedChangeListener
    {
        private final AddNameAndSelectChannelActivity activity;

        UseChannelCheckedListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // Any checked id other than the yes button counts as no.
            boolean use = checkedId == R.id.rentatix_use_channel_yes;
            Animation fade = use ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(300);
            fade.setAnimationListener(use ? activity.showListener : activity.hideListener);
            // Clearing on no means finish finds no checked button and sets no channel id.
            if(!use)
                activity.channelRadioGroup.clearCheck();
            // Fades over 300 ms; the listener set above changes the layout's visibility and
            // channelListShown.
            activity.channelListLayout.startAnimation(fade);
        }
    }

    /**
     * The choice dialog's first answer: the dialog is done.
     */
    static final class ChoiceDialogFirstListener implements Runnable
    {
        private final AddNameAndSelectChannelActivity activity;

        ChoiceDialogFirstListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            clearDialog(activity);
        }
    }

    /**
     * The choice dialog's second answer: the dialog is done.
     */
    static final class ChoiceDialogSecondListener implements Runnable
    {
        private final AddNameAndSelectChannelActivity activity;

        ChoiceDialogSecondListener(AddNameAndSelectChannelActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            clearDialog(activity);
        }
    }
}
