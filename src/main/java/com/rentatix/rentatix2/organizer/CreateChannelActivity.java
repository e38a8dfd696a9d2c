/*
 * Collects a channel name, description, optional icon and public/private setting, then submits a
 * CreateChannelAction through DataManager with a callback bound to this activity. Dialogs use the
 * managed showDialog/onCreateDialog mechanism: id 10 is a reusable progress dialog, and any other
 * id is a string resource shown in an ErrorDialog. onActivityResult takes a picked icon (request
 * 100) and a privacy result (request 101). A pending action is cancelled in onDestroy, and quick
 * taps outside the name field hide the keyboard.
 */
package com.rentatix.rentatix2.organizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.CreateChannelAction;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.ImageUpload;
import com.rentatix.rentatix2.ChannelTooltipHelper;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.PromptDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.GothamButton;
import com.rentatix.rentatix2.views.GothamToggleButton;

public class CreateChannelActivity extends Activity {

	/**
	 * Stays null until an image result arrives and is passed as-is to CreateChannelAction, so a
	 * channel can be created without an icon.
	 */
	ImageUpload channelIcon = null;
	
	/**
	 * Kept so onDestroy can cancel a request still in flight.
	 */
	CreateChannelAction createChannelAction;
	
	EditText channelName;
	
	EditText channelDescription;
	
	Dialog dialog = null;
	
	private GothamButton finishButton;
	    
	private RelativeLayout channelIconView;
	
	private ProgressDialog loadingDialog = null;
	
	GothamToggleButton privacyToggle;
	
	/**
	 * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a quick tap from a longer press.
	 */
	private long touchDownTime;

	/**
	 * Only builds and stores the prompt; nothing in this class shows it.
	 */
	void createPromptDialog(int messageId) {
		PromptConfirmListener confirmListener = new PromptConfirmListener(this);
		PromptCancelListener cancelListener = new PromptCancelListener(this);
		this.dialog = new PromptDialog(this, messageId, confirmListener, cancelListener);
	}

	void createChannel() {
		// The progress dialog goes up before validation and is dismissed again right after the
		// error is shown when the title is empty.
		showDialog(10);
		ChannelPrivacy privacy = this.privacyToggle.isChecked() ? ChannelPrivacy.PUBLIC : ChannelPrivacy.PRIVATE;
		boolean valid;
		// toString never returns null, so only the empty check decides; a whitespace-only name
		// passes.
		if (this.channelName.getText().toString() != null && !"".equals(this.channelName.getText().toString())) {
			valid = true;
		} else {
			// A channel needs a title
			showDialog(R.string.rentatix_channelNoTitleError);
			dismissDialog(10);
			valid = false;
		}
		if (valid) {
			this.createChannelAction = new CreateChannelAction(this.channelIcon, this.channelName.getText().toString(),
					this.channelDescription.getText().toString(), privacy, new CreateChannelCallback(this));
			// Nothing in this class dismisses the progress dialog after a successful submit.
			DataManager.getInstance().execute(this.createChannelAction);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Repeated in onResume so it runs each time the screen returns to the foreground.
        DataManager.initialize(getApplicationContext());
        
        ActivityHelper.prepareWindow(this);
        setContentView(R.layout.rentatix_channel_new);
        ActivityHelper.setTitle(this, R.string.rentatix_create_channel_name);
        
        this.channelIconView = (RelativeLayout)this.findViewById(R.id.rentatix_channelicon_view);
        this.channelIconView.setOnClickListener(new ChannelIconClickListener(this));
        
        this.privacyToggle = (GothamToggleButton) this.findViewById(R.id.rentatix_privacy_button);
        // Starts private when the "isPublic" extra is absent.
        this.privacyToggle.setChecked(getIntent().getBooleanExtra("isPublic", false));
        this.privacyToggle.setOnCheckedChangeListener(new PrivacyCheckedChangeListener(this));

        this.finishButton = (GothamButton) findViewById(R.id.rentatix_channel_add_finish_button);
        this.finishButton.setOnClickListener(new FinishClickListener(this));
        
        this.channelName = (EditText) this.findViewById(R.id.rentatix_channel_name);

        // Tooltip logic:
        findViewById(R.id.rentatix_activity_title_help).setOnClickListener(new HelpClickListener(this));
        
        ChannelTooltipHelper createChannelTooltipHelper = ChannelTooltipHelper.getInstance(this);
        createChannelTooltipHelper.showTooltip(R.string.rentatix_createchannel_title, 
                R.string.rentatix_createchannel_content, channelName,
                505);
        
        this.channelDescription = (EditText) this.findViewById(R.id.rentatix_channel_desc);
        // Shows a Done key on the description keyboard, handled by the listener below.
        this.channelDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
		this.channelDescription.setOnEditorActionListener(new DescriptionEditorActionListener(this));
    }
    
   	@Override
	protected void onResume() {
		super.onResume();
		
		DataManager.initialize(getApplicationContext());		
	}
    
    @Override
    protected void onDestroy() {
    	if(createChannelAction != null){
	    	createChannelAction.cancel();
	    	createChannelAction = null;
    	}
    	
    	super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = SystemClock.elapsedRealtime();
                break;
            case MotionEvent.ACTION_UP:
        		// Example: down at 1000 ms and up at 1120 ms gives dt 120, within 150, so a tap
        		// outside the name field hides the keyboard; a 200 ms press does not.
        		long dt = (long)(SystemClock.elapsedRealtime() - touchDownTime);
                if(dt <= 150L && UiHelper.isTouchOutside(ev, channelName))
                {                	
                	InputMethodManager imm = 
                			(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	View currentFocus = getCurrentFocus();
                	// With no focused view there is no window token to hide the keyboard from.
                	if(currentFocus != null){
                		imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                	}
                }
                break;
        }
        // The event is always passed on, so normal touch handling still happens.
        return super.dispatchTouchEvent(ev);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 100: {
				if (resultCode == RESULT_OK) {
		            try {
		                // Any exception while reading the result shows an error dialog and leaves
		                // the previous icon in place.
		                ImageUpload newImage = new ImageUpload(this, data, 512);
		                ((ImageView)this.channelIconView.findViewById(R.id.rentatix_channelicon_image)).setImageBitmap(newImage.getThumbnail());
                        this.channelIconView.findViewById(R.id.rentatix_channelicon_text).setVisibility(View.GONE);
		                
		                // Assigned only after the view updates succeed.
		                this.channelIcon = newImage;
		            }
		            catch(Exception e) {	            	
	            		showDialog(R.string.rentatix_imageChoosingError);
		            }
				}
				break;				
			}
			case 101:
			{
				// Result code 1 (RESULT_FIRST_USER, not RESULT_OK) resets the toggle to private;
				// other codes leave it unchanged.
				if (1 == resultCode){
					this.privacyToggle.setChecked(false);
				}				
				break;
			}
		}
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 10) {
			// Created once and reused; cancelable, so the back key can dismiss it.
			if (this.loadingDialog == null) {
				this.loadingDialog = new ProgressDialog(this);
				this.loadingDialog.setCancelable(true);
			}
			return this.loadingDialog;
		}
		else {
			// The framework caches managed dialogs per id, so this runs once for each message id.
			return new ErrorDialog(this, id);
		}
	}
}
