package com.rentatix.aurasmaplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.organiser.OrganiserFragmentActivity;
import com.rentatix.aurasmaplugin.errors.RentatixPluginException;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.util.ShareUrlHelper;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.Collections;
import java.util.List;

public class SplashActivity extends Activity implements ErrorDialog.ErrorDialogFragmentListener {
	
	private static final ALog LOG = new ALog("SplashActivity");
	
	public static String CREATED_CONTEXT_KEY		 		  = "alreadyCreatedContext";

	private CustomOptions customOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature must run before setContentView, or it throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	setContentView(R.layout.rentatix_splash_activity);
    	
        // Get custom options
        // Options in the intent take precedence over those saved in shared preferences.
        if (getIntent().hasExtra("CustomOptions"))
        	customOptions = (CustomOptions)getIntent().getParcelableExtra("CustomOptions");
        else
        	customOptions = CustomOptions.getFromSharedPrefs(this);
        
        int custSplashId = customOptions.getCustomisableResourceValue(CustomisableResource.splashImage);
        // 0 keeps the layout's default splash image.
        if (custSplashId != 0)
        {
            // Use a custom splash image.
        	ImageView splashView = (ImageView) this.findViewById(R.id.rentatix_splashImage1);
        	splashView.setImageResource(custSplashId);
        }
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		//Treat the contents of onResume as the Android equivalent of an iOS viewDidAppear.
		
		Handler handle = new Handler();
		// Posting defers setup until after onResume returns, so the splash is drawn first. This
		// runs on every resume.
		handle.post(new Runnable() {
			
			@Override
			public void run() {
				doBackgroundSetup();		
			}
		});
	}
	
	private void doBackgroundSetup() {
		try {
	    	// Have we already created the context in the main activity?
	    	if (getIntent().getBooleanExtra(CREATED_CONTEXT_KEY, false))
	    	{
	    		// Continue on with setup.
	    		setupComplete();
	    	}
	    	else
	    	{
	    		// Setup and handle results
	    		final RentatixSetupCallback rentatixSetupCallback = new RentatixSetupCallback() {
	    			@Override
	    			public void onLoaded() {
	    				setupComplete();
	    			}
	    			
	    			@Override
	    			public void onLoadWarning(int warningCode) {
	    				// Warnings are only logged; startup still waits for onLoaded or
	    				// onLoadFail.
	    				LOG.warn("Getting Rentatix Context has warning code: " + warningCode);
	    			}
	    			
	    			@Override
	    			public void onLoadFail(int errorCode) {
	    				LOG.error("Getting Rentatix Context failed with code: " + errorCode);
	    				// No user yet (11), or one logged out for bad tokens (12): the guide leads to
	    				// a login or a guest.
	    				if (errorCode == 11 || errorCode == 12) {
	    					startGuideActivity();
	    					return;
	    				}
	
	    				// There was an error during setup. Show the error dialog.
	    			    ErrorDialog.showErrorDialog(SplashActivity.this,
        			    		R.string.rentatix_error,
        			    		R.string.rentatix_startup_failed,
        			            true, //Done
        			            null);
	    			}
	    		};
	
	    		RentatixContextHolder.doSetup(this, rentatixSetupCallback);
	    	}
		} catch (RentatixPluginException e) {
			LOG.error("Creating context threw an exception: " + e.getRentatixErrorType(), e);
	    	// There was an error during setup. Show the error dialog.
		    ErrorDialog.showErrorDialog(SplashActivity.this,
		    		R.string.rentatix_error,
		    		R.string.rentatix_startup_failed,
		            true, //Done
		            e);
		}
	}
	
	/**
	 * Reached from setup callbacks that may be off the UI thread; every UI step below goes through
	 * runOnUiThread.
	 */
	private void setupComplete()
	{
		// The guide shows until it is seen, and again when the Me tab's intro switch is on.
		if (customOptions.isOptionEnabled(EnableableOption.showGuideFirstTime)
				&& !getSharedPreferences(FirstTimeGuideActivity.SHOWN_GUIDE, MODE_PRIVATE).getBoolean(FirstTimeGuideActivity.SHOWN_GUIDE, false)) {
			startGuideActivity();
			return;
		}
		//If we weren't given any channel IDs to subscribe to, just go.
		if (!getIntent().hasExtra("subscribeChannel"))
		{
			//Go on to the tracking activity.
			startTrackingActivity();
		}
		else //Subscribe to the plugin then go on to tracking.
		{
			final String channelId = getIntent().getStringExtra("subscribeChannel");
			// A null ID or the literal "subscribeFailed" counts as unusable. It still shows the
			// error and continues to tracking.
			if (channelId != null && !"subscribeFailed".equals(channelId))
			{
				try {
					
					// Adds this single channel and removes none.
					List<String> subscribeAdd = Collections.singletonList(channelId);					
					// Now subscribe.
					SocialService.getService(RentatixContextHolder.getRentatixContext(this))
					.editSubscribedPlugin(subscribeAdd, null, new ResultHandler<Boolean>() {
						@Override
						public void handleResult(Boolean result, Throwable exception)
						{
							if (exception != null) {
								showSubscribeError(exception);
							} else {
								getChannelAndShowMessage(channelId);
							}
						}
					});
				} catch (RentatixException e) {
					showSubscribeError(e);
				}
			}
			else
			{
				// No usable channel ID.
				showSubscribeError(null);
			}
		}
	}

	/**
	 * Subscription failures never block startup; the user is told and tracking starts anyway.
	 */
	private void showSubscribeError(Throwable e) {
		LOG.error("Error subscribing", e);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SplashActivity.this,
					       R.string.rentatix_channelsubscribefailtext, Toast.LENGTH_LONG).show();
				startTrackingActivity();
			}	
		});
	}

	private void getChannelAndShowMessage(final String channelId) {
		try {
			// Ask the query service for the name of our channel.
			QueryService queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(this));
			queryService.getChannel(channelId, null, new ResultHandler<Channel>() {
				@Override
				public void handleResult(final Channel channel, final Throwable error) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (channel != null)
							{
								// Get the resources.
								Resources resources = getApplicationContext().getResources();
						         
								Toast.makeText(SplashActivity.this,
									       String.format(resources.getString(R.string.rentatix_channelsubscribetext), 
									    		   			channel.getName()), Toast.LENGTH_LONG).show();
							}
							else {
								// Without a channel name, a generic message is shown, but tracking
								// still starts.
								Toast.makeText(SplashActivity.this,
													R.string.rentatix_channelsubscribeNoChanneltext, Toast.LENGTH_LONG).show();
								LOG.error("Error getting channel name!", error);
							}
							startTrackingActivity();
						}
					});
				}
			});
			
			// Kick off a synchronisation for the new subscription.
			SyncService.getService(RentatixContextHolder.getRentatixContext(this)).syncNow();

		} catch (final RentatixException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this,
							R.string.rentatix_channelsubscribeNoChanneltext, Toast.LENGTH_LONG).show();
					startTrackingActivity();
				}
			});
			LOG.error("Error getting the channel information, errorType: " + e.getErrorType(), e);
		}
	}

	private void startTrackingActivity() {
		Runnable startTrackingActivityRunnable = new Runnable() {
			@Override
			public void run() {
				// Get the next activity.
				Intent nextActivity = new Intent(SplashActivity.this, OrganiserFragmentActivity.class);
				// Only options passed in the intent are forwarded; options read from shared
				// preferences are not.
				if (getIntent().hasExtra("CustomOptions"))
					nextActivity.putExtra("CustomOptions", (Parcelable) getIntent().getParcelableExtra("CustomOptions"));
				startActivity(nextActivity);
				// Finishing the splash keeps Back from returning to it.
				SplashActivity.this.finish();
			}	
		};
		
		this.runOnUiThread(startTrackingActivityRunnable);
	}
	
	/**
	 * The guide takes over the channel to subscribe to and opens the organiser itself.
	 */
	private void startGuideActivity() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent guide = new Intent(SplashActivity.this, FirstTimeGuideActivity.class);
				ShareUrlHelper.copySubscriptions(getIntent(), guide);
				startActivity(guide);
				SplashActivity.this.finish();
			}
		});
	}
	
    /**
     * Closing the error dialog ends the splash and the app flow started from it.
     */
    public void onErrorClick()
    {
    	finish();
    }
	
}
