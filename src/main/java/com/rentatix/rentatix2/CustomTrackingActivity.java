/*
 * Runs the camera tracking screen on top of the base activity. onCreate wires the organizer, help,
 * share, screenshot, like and torch buttons by feature flag and registers their tooltips; onResume
 * resets them and schedules automatic help; onTrackingStateChanged switches the view stack and
 * buttons as tracking starts, goes fullscreen or opens an info pane. When an aura is tracked or
 * shown, a FetchAuraAction fetches it, and AuraResultListener reveals its buttons if the state
 * still matches. Sharing runs from dialog 20 to a ChannelAuraAction for a link and then a share
 * intent. The organizer is opened for request 2001 and the overlays screen for 500, and onDestroy
 * cancels any pending action kept in the action fields.
 */
package com.rentatix.rentatix2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.RentatixButtonType;
import com.rentatix.rentatix.actions.AuraLikeAction;
import com.rentatix.rentatix.actions.ChannelAuraAction;
import com.rentatix.rentatix.actions.ChannelLikeAction;
import com.rentatix.rentatix.actions.FetchAuraAction;
import com.rentatix.rentatix.actions.FetchChannelAction;
import com.rentatix.rentatix.actions.RegisterAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.application.FeatureFlags;
import com.rentatix.rentatix.content.ShareContent;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;
import com.rentatix.rentatix.trackingar.ArTracker;
import com.rentatix.rentatix.trackingar.RentatixMainView;
import com.rentatix.rentatix.trackingar.MainActivity;
import com.rentatix.rentatix.trackingar.TrackingState;
import com.rentatix.rentatix.ui.ViewStackController;
import com.rentatix.rentatix2.addaura.OverlaysActivity;
import com.rentatix.rentatix2.organizer.OrganizerTabActivity;
import com.rentatix.rentatix2.views.ActivityHelper.HelpToggleListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public class CustomTrackingActivity extends MainActivity
{

	/**
	 * Tab the organizer last reported through result 2 of request 2001; it is passed back when the
	 * organizer reopens with no intent while the organizer is home.
	 */
	private int tabFrom = 0;

	static final Logger log = new Logger("main");

	Button organizerButton;
	ToggleButton helpButton;
	Button shareButton;
	Button screenshotButton;
	CompoundButton rateButton;

	/**
	 * Checked state drives the torch directly; it is reset to off on each resume.
	 */
	private ToggleButton flashButton;
	/**
	 * Decided once in onCreate and read again by refreshButtons and the fullscreen case.
	 */
	private boolean torchAvailable = false;
	/**
	 * Shows and hides the camera surface and overlay views by id as the tracking state changes.
	 */
	private ViewStackController viewStack;
	RentatixMainView mainView2;

	/**
	 * Pending actions; trackAction is replaced by each new fetch, and onDestroy cancels whichever
	 * of them are set.
	 */
	ChannelLikeAction guideAction = null;
	AuraLikeAction likeAction = null;
	FetchChannelAction shareAction = null;
	FetchChannelAction screenshotAction = null;
	RegisterAction registerAction = null;
	ChannelAuraAction shareAuraAction = null;
	FetchAuraAction trackAction = null;

	/**
	 * Built on the thread that creates the activity; onResume reposts SetStateTask and onPause
	 * removes it, so help turns on only if the screen stays resumed for 1400 ms.
	 */
	private final Handler guideTaskHandler = new Handler();
	private final Runnable setStateTask = new SetStateTask(this);

	void showShareButton(Aura aura)
	{
		// A null check lets a layout without this button skip it; the listener is replaced on each
		// call, so a click shares the latest aura.
		if (shareButton != null)
		{
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setOnClickListener(new ShareButtonClickListener(this, aura));
		}
	}

	void shareAura(ShareContent content, String shareId)
	{
		// Loading dialog 1 stays up until ShareAuraResultListener dismisses it, on success or
		// error.
		showDialog(1);
		ShareAuraResultListener resultListener = new ShareAuraResultListener(this, content, shareId);
		// Kept in the field so onDestroy can cancel it if the screen closes before the link
		// arrives.
		shareAuraAction = new ChannelAuraAction(shareId, resultListener);
		DataManager.getInstance().runAction(shareAuraAction);
	}

	void applyTrackingState(TrackingState state)
	{
		setTrackingState(state, false, null, false);
	}

	void showScreenshotButton(String screenshotId)
	{
		if (screenshotButton != null)
		{
			screenshotButton.setVisibility(View.VISIBLE);
			screenshotButton.setOnClickListener(new ScreenshotButtonClickListener(this, screenshotId));
		}
	}

	void showRateButton(Aura aura)
	{
		// The like button is unchecked and re-enabled for each new aura, since a click on the
		// previous one left it unclickable.
		if (rateButton != null)
		{
			rateButton.setVisibility(View.VISIBLE);
			rateButton.setClickable(true);
			rateButton.setChecked(false);
			rateButton.setOnClickListener(new RateButtonClickListener(this, aura));
		}
	}

	void startShareIntent(ShareContent content, String shareId)
	{
		try
		{
			// An encoding or URL error while building the intent shows the sharing error dialog,
			// whose id is the message's string resource and so falls to onCreateDialog's default
			// ErrorDialog.
			startActivity(ShareIntents.shareIntent(shareId, this, content.getShareData()));
		}
		catch (UnsupportedEncodingException | MalformedURLException e)
		{
			showDialog(com.rentatix.rentatix.R.string.rentatix_sharingError);
		}
	}

	void startAlternativeShareIntent(ShareContent content, String shareId)
	{
		try
		{
			// Used when the server gave no link; shareId here is the id that was passed to
			// shareAura, not a link.
			startActivity(ShareIntents.channelShareIntent(shareId, this, content.getShareData()));
		}
		catch (UnsupportedEncodingException | MalformedURLException e)
		{
			showDialog(com.rentatix.rentatix.R.string.rentatix_sharingError);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, which fixes the window's
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(com.rentatix.rentatix.R.layout.rentatix_activity_tracking);

		viewStack = (ViewStackController) findViewById(com.rentatix.rentatix.R.id.rentatix_viewStack);

		organizerButton = (Button) findViewById(com.rentatix.rentatix.R.id.rentatix_organizerButton);
		// Initialized before any getInstance call below reads button drawables.
		DataManager.init(getApplicationContext());

		if (FeatureFlags.organizerEnabled)
		{
			// A drawable id of 0 or less keeps the layout's own background; each button below
			// follows the same rule.
			int drawableId = DataManager.getInstance().getButtonDrawable(RentatixButtonType.ButtonRentatixMenu);
			if (drawableId > 0)
			{
				organizerButton.setBackgroundResource(drawableId);
			}
			organizerButton.setOnClickListener(new OrganizerClickListener(this));
			// The tooltip text depends on whether creating is enabled.
			ChannelTooltipHelper.getInstance(this).addTooltip(
					com.rentatix.rentatix.R.string.rentatix_tooltip_organizer_button_title,
					FeatureFlags.createEnabled ? com.rentatix.rentatix.R.string.rentatix_tooltip_organizer_button_content
							: com.rentatix.rentatix.R.string.rentatix_tooltip_organizer_button_content_no_create,
							organizerButton);
		} else
		{
			organizerButton.setVisibility(View.GONE);
		}

		helpButton = (ToggleButton) findViewById(com.rentatix.rentatix.R.id.rentatix_helpButton);
		if (FeatureFlags.tooltipsEnabled)
		{
			int drawableId = DataManager.getInstance().getButtonDrawable(RentatixButtonType.ButtonTooltips);
			if (drawableId > 0)
			{
				helpButton.setBackgroundResource(drawableId);
			}
		}
		// The listener is set even when tooltips are off; in that case refreshButtons hides the
		// button.
		helpButton.setOnCheckedChangeListener(new HelpToggleListener(this));
		
		// The help tooltip's dismiss listener unchecks the help button.
		TooltipsDismissListener tooltipsDismissListener = new TooltipsDismissListener(this);
		
		 ChannelTooltipHelper.getInstance(this).addTooltipWithListener(com.rentatix.rentatix.R.string.rentatix_tooltip_help_button_title,
				   com.rentatix.rentatix.R.string.rentatix_tooltip_help_button_content,
				   helpButton,
				   -1,
				   tooltipsDismissListener);

		shareButton = (Button) findViewById(com.rentatix.rentatix.R.id.rentatix_shareButton);
		screenshotButton = (Button) findViewById(com.rentatix.rentatix.R.id.rentatix_screenshotButton);
		rateButton = (CompoundButton) findViewById(com.rentatix.rentatix.R.id.rentatix_rateAuraButton);
		if (FeatureFlags.socialEnabled)
		{
			int drawableId = DataManager.getInstance().getButtonDrawable(RentatixButtonType.ButtonShareAura);
			if (drawableId > 0)
			{
				shareButton.setBackgroundResource(drawableId);
			}
			drawableId = DataManager.getInstance().getButtonDrawable(RentatixButtonType.ButtonScreenshot);
			if (drawableId > 0)
			{
				screenshotButton.setBackgroundResource(drawableId);
			}
			drawableId = DataManager.getInstance().getButtonDrawable(RentatixButtonType.ButtonLike);
			if (drawableId > 0)
			{
				rateButton.setBackgroundResource(drawableId);
			}
		}
		mainView2 = (RentatixMainView) findViewById(com.rentatix.rentatix.R.id.rentatix_mainView);
		
		ChannelTooltipHelper.getInstance(this).addTooltipWithId(com.rentatix.rentatix.R.string.rentatix_tooltip_viewfinder_title, com.rentatix.rentatix.R.string.rentatix_tooltip_viewfinder_content,
				mainView2, 505);

		flashButton = (ToggleButton) findViewById(com.rentatix.rentatix.R.id.rentatix_flashButton);
		// The torch is offered only with a camera on the main view and the torch flag on;
		// otherwise the flash button is removed.
		if (mainView2 != null && mainView2.getCamera() != null && FeatureFlags.torchEnabled)
		{
			mainView2.getCamera();
			torchAvailable = ArTracker.isTorchAvailable();
		} else
		{
			torchAvailable = false;
		}
		if (torchAvailable)
		{
			int drawableId = DataManager.getInstance().getButtonDrawable(RentatixButtonType.ButtonFlash);
			if (drawableId > 0)
			{
				flashButton.setBackgroundResource(drawableId);
			}
			ChannelTooltipHelper.getInstance(this).addTooltipWithId(com.rentatix.rentatix.R.string.rentatix_tooltip_torch_button_title, com.rentatix.rentatix.R.string.rentatix_tooltip_torch_button_content,
					flashButton, 503);
			flashButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					ArTracker.setTorch(isChecked);
				}
			});
		} else
		{
			flashButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		DataManager dataManager = DataManager.init(getApplicationContext());
		dataManager.getDownloadManager().setObserverCallback(downloadCallback);
		// Transition 501 is used once, since its extra is removed: with the organizer as home, the
		// organizer opens and the rest is skipped; otherwise a fade is applied and the default
		// setup runs as well.
		switch (getIntent().getIntExtra("transition", 0))
		{
		case 501:
			getIntent().removeExtra("transition");
			if(FeatureFlags.organizerIsHome) {
				openOrganizer(null);
				break;
			}
			overridePendingTransition(com.rentatix.rentatix.R.anim.rentatix_fade_in, com.rentatix.rentatix.R.anim.rentatix_fade_out);
			// falls through to the default setup
		default:
			// Removing before posting keeps a single pending SetStateTask after repeated resumes;
			// it fires 1400 ms later.
			guideTaskHandler.removeCallbacks(setStateTask);
			guideTaskHandler.postDelayed(setStateTask, 1400);
			
			// Torch and help reset to off on each resume, and refreshButtons restores visibility
			// from the flags.
			flashButton.setChecked(false);
			helpButton.setChecked(false);
			helpButton.setClickable(true);
			refreshButtons();
			break;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Cancels a pending automatic help, so it cannot check the button while the screen is
		// paused.
		guideTaskHandler.removeCallbacks(setStateTask);

		try
		{
			// dismissDialog throws IllegalArgumentException when dialog 1 was never shown; that
			// case is ignored.
			dismissDialog(1);
		}
		catch (IllegalArgumentException e)
		{
		}
		
		ChannelTooltipHelper.getInstance(this).dismissAll();
		
		// The observer is cleared and data persisted only when finishing, so both stay in place
		// across ordinary pauses.
		if (isFinishing())
		{
			DataManager.getInstance().getDownloadManager().setObserverCallback(null);
			DataManager.getInstance().persist();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		
		// Each field is checked on its own, since any action that never ran is still null.
		if(guideAction != null) {
			guideAction.cancel();
			guideAction = null;
		}
		if(likeAction != null) {
			likeAction.cancel();
			likeAction = null;
		}
		if(shareAction != null) {
			shareAction.cancel();
			shareAction = null;
		}
		if(screenshotAction != null) {
			screenshotAction.cancel();
			screenshotAction = null;
		}
		if(registerAction != null) {
			registerAction.cancel();
			registerAction = null;
		}
		if(shareAuraAction != null) {
			shareAuraAction.cancel();
			shareAuraAction = null;
		}
		if(trackAction != null) {
			trackAction.cancel();
			trackAction = null;
		}		
		
		UiHelper.releaseBackground(shareButton);
		UiHelper.releaseBackground(screenshotButton);
		UiHelper.releaseBackground(rateButton);

		UiHelper.releaseBackground(helpButton);
		
		UiHelper.releaseBackground(flashButton);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 2001 is the organizer: result 1 opens the overlays screen as request 500 on the
		// same tab, 3 closes through the base class, and 2 only records the tab; other results do
		// nothing.
		if (requestCode == 2001 && resultCode == 1) {
			Intent myIntent = new Intent(this, OverlaysActivity.class);
			copyTabExtra(intent, myIntent);
			startActivityForResult(myIntent, 500);
		} else if (requestCode == 2001 && resultCode == 3) {
			// Calls the base version, skipping the organizer-as-home redirect in this class's
			// closeActivity.
			super.closeActivity();
		} else if (requestCode == 2001 && resultCode == 2) {
			if(intent != null) {
				tabFrom = intent.getIntExtra("TabFrom", 0);
			}		
		} else if (requestCode == 500) {
			// A cancelled overlays screen reopens the organizer on the tab it returned, and OK
			// marks the create guide seen.
			if (resultCode == RESULT_CANCELED) {
				openOrganizer(intent);				
			} else if (resultCode == RESULT_OK) {
				UiHelper.markGuideSeen("createGuide", this);
			}
		}
	}

	void openOrganizer(Intent intent) {
		Intent myIntent = new Intent(this, OrganizerTabActivity.class);
		// Always started for result 2001, so onActivityResult sees how the organizer was left.
		copyTabExtra(intent, myIntent);
		startActivityForResult(myIntent, 2001);	
	}

	
	private void copyTabExtra(Intent intent, Intent myIntent) {
		// A given intent's TabFrom, default 0, comes first; with no intent the remembered tabFrom
		// is used only when the organizer is home, otherwise no extra is added. Example: after
		// result 2 with TabFrom 3, openOrganizer(null) passes 3.
		if (intent != null) {
			myIntent.putExtra("TabFrom", intent.getIntExtra("TabFrom", 0));
		} else if(FeatureFlags.organizerIsHome) {
			myIntent.putExtra("TabFrom", tabFrom);	
		}
	}
	
	
	@Override
	protected final void closeActivity() {
        // With the organizer as home, closing this screen opens the organizer instead of running
        // the base close.
        if (FeatureFlags.organizerIsHome) {
			openOrganizer(null);
		} else {
			super.closeActivity();
		}
	}


    @Override
    public final void onTrackingStateChanged(TrackingState newState, String channelId)
	{
		switch (newState)
		{
		case TRACKING:
		    viewStack.showView(com.rentatix.rentatix.R.id.rentatix_GLSurface);
			// Tracking hides and resets all tooltips and re-enables help, then marks the main
			// guide seen.
			ChannelTooltipHelper.getInstance(this).hideAll();
			ChannelTooltipHelper.getInstance(this).reset();
			helpButton.setChecked(false);
			helpButton.setClickable(true);
			UiHelper.markGuideSeen("mainGuide", this);
			
			if (FeatureFlags.socialEnabled) {				
				// Any earlier fetch is cancelled so that only the newest one is running; the
				// Pair's first value records whether it came from tracking (true) or the info pane
				// (false), which AuraResultListener reads.
				if (trackAction != null) {
					trackAction.cancel();
				}
				trackAction = new FetchAuraAction(channelId, auraCallback);
	            trackAction.setUserData(new Pair<Boolean, String>(true, channelId));
	            DataManager.getInstance().runAction(trackAction);			
			}			
		    break;
		    
        case TRACKING_FULLSCREEN:
            viewStack.showView(com.rentatix.rentatix.R.id.rentatix_GLSurface);
            
		    // Fullscreen turns the torch off but leaves the flash toggle's checked state as it is.
		    if (torchAvailable)
			{
				mainView2.getCamera();
				ArTracker.setTorch(false);								
			}

            break;
		case NON_TRACKING_INFO_PANE:
			// The info pane hides every overlay button and the braces view; the fetch below may
			// show share and like again.
			organizerButton.setVisibility(View.GONE);
            viewStack.hideView(com.rentatix.rentatix.R.id.rentatix_bracesView);
			shareButton.setVisibility(View.GONE);
			screenshotButton.setVisibility(View.GONE);
			rateButton.setVisibility(View.GONE);

			viewStack.hideView(com.rentatix.rentatix.R.id.rentatix_organizerButton);

			helpButton.setVisibility(View.GONE);
			
			flashButton.setVisibility(View.GONE);

			if (FeatureFlags.socialEnabled) {				
	            if (trackAction != null ) {
	            	trackAction.cancel();
	            }

				trackAction = new FetchAuraAction(channelId, auraCallback);
	            trackAction.setUserData(new Pair<Boolean, String>(false, channelId));
	            DataManager.getInstance().runAction(trackAction);			
			}			
			
			break;
		// Other states restore the stack and the flag-driven buttons; share, screenshot and like
		// keep whatever visibility they had.
		default:
		    refreshButtons();
		    break;
		}
	}

	private void refreshButtons() {
        // Visibility comes only from the flags and torchAvailable, so a button the info pane hid
        // returns only if its flag allows it.
        viewStack.restoreViews();
        
        organizerButton.setVisibility((FeatureFlags.organizerEnabled ? View.VISIBLE : View.GONE));
        helpButton.setVisibility((FeatureFlags.tooltipsEnabled ? View.VISIBLE
                : View.GONE));

        flashButton.setVisibility(torchAvailable ? View.VISIBLE : View.GONE);
		
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		Dialog dialog;
		// Ids: 1 is loading, 20 share methods, and 21 a channel picker that asks for registration;
		// any other id is a string resource shown in an ErrorDialog, where camera errors close the
		// screen and tracking errors restart detection.
		if (id == 1)
		{
			dialog = new LoadingDialog(this);
			dialog.setCancelable(true);
		} else if (id == 20)
		{
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(com.rentatix.rentatix.R.layout.rentatix_shareauradialog);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

				public void onDismiss(DialogInterface dialog)
				{
				}
			});

		}
		else if (id == 21) 
		{				
			ShareChannelPickedListener channelPickedListener = new ShareChannelPickedListener(this);
			dialog = new ChannelPickerDialog(this, com.rentatix.rentatix.R.string.rentatix_registration_required_share, 
					channelPickedListener, null);
			dialog.setCanceledOnTouchOutside(true);
			// Removing dialog 21 on dismiss makes the next showDialog(21) build a new picker
			// instead of reusing this one.
			dialog.setOnDismissListener(new ShareAuraDismissListener(this));
		}
		else if (id == com.rentatix.rentatix.R.string.rentatix_cameraBeingUsedError || id == com.rentatix.rentatix.R.string.rentatix_generalCameraError) {
			dialog = new ErrorDialog(this, id, new CameraErrorListener(this));					
		}
		else if (id == com.rentatix.rentatix.R.string.rentatix_augErrorTracking)
		{
			dialog = new ErrorDialog(this, id, new TrackingErrorListener(this));
		} else
		{
			dialog = new ErrorDialog(this, id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
	{
		switch (id)
		{
		case 20:

        	// Runs on each showDialog(20, bundle), so the buttons are rebound to the current
        	// channel; without a channelId every button shows the sharing error instead.
        	String channelId = null;
        	if (bundle != null)
        	{
        		channelId = bundle.getString("channelId");
        	}

			View.OnClickListener shareClickListener = new DialogShareClickListener(this, dialog);
			
			Button button = (Button) dialog.findViewById(com.rentatix.rentatix.R.id.rentatix_shareEmailButton);
			button.setOnClickListener(channelId == null ? shareClickListener : new EmailShareClickListener(this, channelId, dialog));
			button = (Button)dialog.findViewById(com.rentatix.rentatix.R.id.rentatix_shareSmsButton);
			// Once hidden, the SMS button stays hidden in this kept dialog for later showings.
			if (DataManager.getInstance().canSendSms())
			{			
				button.setOnClickListener(channelId == null ? shareClickListener : new SmsShareClickListener(this, channelId, dialog));
			} else
			{
				button.setVisibility(View.GONE);
			}
			button = (Button)dialog.findViewById(com.rentatix.rentatix.R.id.rentatix_shareTwitterButton);
			button.setOnClickListener(channelId == null ? shareClickListener : new TwitterShareClickListener(this, channelId, dialog));
			button = (Button)dialog.findViewById(com.rentatix.rentatix.R.id.rentatix_sharefacebookButton);
			button.setOnClickListener(channelId == null ? shareClickListener : new FacebookShareClickListener(this, channelId, dialog));

			break;
		default:
			break;
		}
	}
	
	/**
	 * One listener serves every FetchAuraAction; it tells tracking from info pane by the action's
	 * user data.
	 */
	private final ResultListener<Aura> auraCallback = new AuraResultListener(this);
	
    /**
     * Registered with the download manager in each onResume.
     */
    private final DownloadObserverCallback downloadCallback = new AuraDownloadCallback(this);

    @Override
    protected final Toast makeToast(String text, int length)
    {
        // Always a short toast, whatever length is asked for.
        return UiHelper.shortToast(this, text);
    }

    /**
     * Shares the tracked aura's channel: the share dialog asks how.
     */
    static final class ShareButtonClickListener implements View.OnClickListener {

        private final CustomTrackingActivity activity;
        private final Aura aura;

        ShareButtonClickListener(CustomTrackingActivity activity, Aura aura) {
            this.activity = activity;
            this.aura = aura;
        }

        @Override
        public void onClick(View view) {
            // The channel id travels in the bundle to onPrepareDialog, which binds the share
            // buttons to it.
            Bundle bundle = new Bundle();
            bundle.putString("channelId", aura.getChannelId());
            activity.showDialog(20, bundle);
        }
    }

    /**
     * Shares the channel's link as the server made it, or, without one, the link made from the channel's id.
     */
    static final class ShareAuraResultListener implements ResultListener<String> {

        private final CustomTrackingActivity activity;
        private final ShareContent content;
        private final String shareId;

        ShareAuraResultListener(CustomTrackingActivity activity, ShareContent content, String shareId) {
            this.activity = activity;
            this.content = content;
            this.shareId = shareId;
        }

        @Override
        public void handleResult(String link, Throwable error) {
            // Dialog 1 was shown by shareAura, so it is dismissed before either branch.
            activity.dismissDialog(1);
            if (error == null) {
                activity.startShareIntent(content, link);
            } else {
                log.warn("The server gave no share link", error);
                activity.startAlternativeShareIntent(content, shareId);
            }
        }
    }

    /**
     * Takes the camera's latest picture as a JPEG and opens it in the screenshot screen.
     */
    static final class ScreenshotButtonClickListener implements View.OnClickListener {

        private final CustomTrackingActivity activity;
        private final String screenshotId;

        ScreenshotButtonClickListener(CustomTrackingActivity activity, String screenshotId) {
            this.activity = activity;
            this.screenshotId = screenshotId;
        }

        @Override
        public void onClick(View view) {
            // The array is used as ARGB pixels of the preview size; a null array becomes an
            // IOException so it takes the same error path.
            int[] pixels = DataManager.getInstance().getTracker().getPreviewJpegBytes();
            Size size = DataManager.getInstance().getPreviewSize();
            // The same cache file every time, so each screenshot overwrites the last.
            File file = new File(activity.getCacheDir(), "rentatixScreenshot.jpg");
            try {
                if (pixels == null) {
                    throw new IOException("The camera has given no picture");
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    Bitmap.createBitmap(pixels, size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888)
                            .compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                log.error("No screenshot", e);
                activity.showDialog(com.rentatix.rentatix.R.string.rentatix_screenshotFailed);
                // On failure the screenshot screen is not opened.
                return;
            }
            activity.startActivity(new Intent(activity, ScreenshotActivityA2.class)
                    .putExtra("screenshotFilePath", file.getPath()).putExtra("auraId", screenshotId));
        }
    }

    /**
     * Likes the tracked aura; the button stays checked, unless the server refuses the like.
     */
    static final class RateButtonClickListener implements View.OnClickListener, ResultListener<String> {

        private final CustomTrackingActivity activity;
        private final Aura aura;

        RateButtonClickListener(CustomTrackingActivity activity, Aura aura) {
            this.activity = activity;
            this.aura = aura;
        }

        @Override
        public void onClick(View view) {
            // Unclickable until a refusal re-enables it, so one like is sent per showing of the
            // button.
            activity.rateButton.setClickable(false);
            activity.likeAction = new AuraLikeAction(aura.getId(), this);
            DataManager.getInstance().runAction(activity.likeAction);
        }

        @Override
        public void handleResult(String result, Throwable error) {
            // A success leaves the button checked and unclickable.
            if (error != null) {
                log.warn("The like was refused", error);
                activity.rateButton.setChecked(false);
                activity.rateButton.setClickable(true);
            }
        }
    }

    static final class OrganizerClickListener implements View.OnClickListener {

        private final CustomTrackingActivity activity;

        OrganizerClickListener(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // No intent is passed, so copyTabExtra falls back to the remembered tab when the
            // organizer is home.
            activity.openOrganizer(null);
        }
    }

    /**
     * The help button's own tooltip was tapped away: help is off.
     */
    static final class TooltipsDismissListener implements Runnable {

        private final CustomTrackingActivity activity;

        TooltipsDismissListener(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.helpButton.setChecked(false);
        }
    }

    /**
     * Until the user has tracked an aura (the main guide seen), help turns itself on a while after the screen
     * shows.
     */
    static final class SetStateTask implements Runnable {

        private final CustomTrackingActivity activity;

        SetStateTask(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // A stored count of 0 or less, or no stored value, means the main guide has not been
            // seen.
            if (FeatureFlags.tooltipsEnabled && activity.getApplicationContext().getSharedPreferences("rentatixPrefs", 0)
                    .getInt("rentatixSeenNewFirstTimeGuide_mainGuide", 0) <= 0) {
                activity.helpButton.setChecked(true);
            }
        }
    }

    /**
     * Registering to share happens in the organizer.
     */
    static final class ShareChannelPickedListener implements Runnable {

        private final CustomTrackingActivity activity;

        ShareChannelPickedListener(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The picker's result reopens the organizer with no intent, so the remembered tab
            // rules apply.
            activity.openOrganizer(null);
        }
    }

    static final class ShareAuraDismissListener implements DialogInterface.OnDismissListener {

        private final CustomTrackingActivity activity;

        ShareAuraDismissListener(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            activity.removeDialog(21);
        }
    }

    /**
     * Without a camera the screen can do nothing: it closes.
     */
    static final class CameraErrorListener implements Runnable {

        private final CustomTrackingActivity activity;

        CameraErrorListener(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Goes through this class's closeActivity, so with the organizer as home the organizer
            // opens instead.
            activity.closeActivity();
        }
    }

    /**
     * After an augmentation's error the screen detects again.
     */
    static final class TrackingErrorListener implements Runnable {

        private final CustomTrackingActivity activity;

        TrackingErrorListener(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Restarts detection after the error dialog closes.
            activity.setTrackingState(TrackingState.DETECTING, false, null, true);
        }
    }

    /**
     * Without the aura's channel there is nothing to share.
     */
    static final class DialogShareClickListener implements View.OnClickListener {

        private final CustomTrackingActivity activity;
        private final Dialog dialog;

        DialogShareClickListener(CustomTrackingActivity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // The share dialog closes first, then the error dialog opens.
            dialog.dismiss();
            activity.showDialog(com.rentatix.rentatix.R.string.rentatix_sharingError);
        }
    }

    /**
     * Shares the channel one way: the dialog closes and the channel's link is fetched for it.
     */
    static class ShareClickListener implements View.OnClickListener {

        private final CustomTrackingActivity activity;
        private final String channelId;
        private final Dialog dialog;
        private final ShareContent content;

        ShareClickListener(CustomTrackingActivity activity, String channelId, Dialog dialog, ShareContent content) {
            this.activity = activity;
            this.channelId = channelId;
            this.dialog = dialog;
            this.content = content;
        }

        @Override
        public void onClick(View view) {
            // Closes the method dialog first; shareAura then shows loading dialog 1 until the link
            // result arrives.
            dialog.dismiss();
            activity.shareAura(content, channelId);
        }
    }

    static final class EmailShareClickListener extends ShareClickListener {

        EmailShareClickListener(CustomTrackingActivity activity, String channelId, Dialog dialog) {
            super(activity, channelId, dialog, ShareContent.EMAIL);
        }
    }

    static final class SmsShareClickListener extends ShareClickListener {

        SmsShareClickListener(CustomTrackingActivity activity, String channelId, Dialog dialog) {
            super(activity, channelId, dialog, ShareContent.SMS);
        }
    }

    static final class TwitterShareClickListener extends ShareClickListener {

        TwitterShareClickListener(CustomTrackingActivity activity, String channelId, Dialog dialog) {
            super(activity, channelId, dialog, ShareContent.TWITTER);
        }
    }

    static final class FacebookShareClickListener extends ShareClickListener {

        FacebookShareClickListener(CustomTrackingActivity activity, String channelId, Dialog dialog) {
            super(activity, channelId, dialog, ShareContent.FACEBOOK);
        }
    }

    /**
     * The fetched aura of the latest tracking or info pane: while the screen still shows it, its share and
     * like buttons show, and when it is tracked its screenshot button too.
     */
    static final class AuraResultListener implements ResultListener<Aura> {

        private final CustomTrackingActivity activity;

        AuraResultListener(CustomTrackingActivity activity) {
            this.activity = activity;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleResult(Aura aura, Throwable error) {
            if (error != null) {
                log.warn("The aura was not fetched", error);
                return;
            }
            // The kind is read from the current trackAction, the fetch started last. Example: a
            // tracking fetch (true) shows its buttons only while trackingState is still TRACKING;
            // if the screen has moved to another state, nothing is shown.
            boolean tracking = ((Pair<Boolean, String>) activity.trackAction.getUserData()).first;
            if (activity.trackingState == (tracking ? TrackingState.TRACKING : TrackingState.NON_TRACKING_INFO_PANE)) {
                activity.showShareButton(aura);
                activity.showRateButton(aura);
                if (tracking) {
                    activity.showScreenshotButton(aura.getId());
                }
            }
        }
    }

    /**
     * Told of the auras' downloads; the engine's stand-in reports none.
     */
    static final class AuraDownloadCallback implements DownloadObserverCallback {

        /**
         * The activity is accepted but not kept.
         */
        AuraDownloadCallback(CustomTrackingActivity activity) {
        }
    }
}
