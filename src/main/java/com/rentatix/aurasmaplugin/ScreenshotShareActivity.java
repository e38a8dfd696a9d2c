/*
 * Shares a screenshot to Facebook or Twitter. onCreate reads the screenshot info, file path and an
 * optional preconfigured intent from its launching intent, and decodes the file into a bitmap. If
 * Twitter is the target and Twitter consumer details are configured, it starts the TwitterPosting
 * intent at once and finishes without uploading. Otherwise it shows a progress dialog and asks
 * ScreenshotActivity.getScreenshotURL for a hosted URL. The callback then fills the preconfigured
 * intent or builds a network intent, returns the URL as the activity result, starts the sharing
 * activity and finishes; the volatile active flag, cleared in onDismiss, makes a late callback do
 * nothing.
 */
package com.rentatix.aurasmaplugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.social.FacebookPosting;
import com.rentatix.aurasmaplugin.social.TwitterHelper;
import com.rentatix.aurasmaplugin.social.TwitterPosting;
import com.rentatix.aurasmaplugin.util.ProgressDialogFragment;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.util.ALog;
import com.facebook.internal.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScreenshotShareActivity extends Activity implements DialogInterface.OnDismissListener {
	
	private static final ALog LOG = new ALog("ScreenshotShareActivity");
	
	/**
	 * Extra holding the ScreenshotInfo parcel, which is passed on to the upload.
	 */
	public static final String SCRENSHOT_SHARE_INFO_KEY		= "ScreenshotShareInfo";
	
	/**
	 * Extra naming the target network; shareIntent compares it to the two package-name constants
	 * below, and any other value gives no share intent.
	 */
	public static final String SCREENSHOT_SHARE_NETWORK		= "screenshotShareNetwork";
	public static final String FACEBOOK_NETWORK				= "com.facebook.katana";
	public static final String TWITTER_NETWORK				= "com.twitter.android";
	
	public static final String SCREENSHOT_SHARE_FILEPATH_PARCEL_NAME	= "screenshotShareFilePath";
	
	/**
	 * Optional ready-made Intent; after a successful upload it gets the hosted URL as EXTRA_TEXT
	 * and is started instead of a network intent.
	 */
	public static final String SCREENSHOT_PRECONFIGURED_INTENT = "screenshotPreconfiguredIntent";
	
	private ProgressDialogFragment progressDialogFragment;
	
	private ScreenshotInfo screenshotInfo = null;
	private String screenshotFilepath = null;
	private Bitmap screenshotBitmap = null;
	private Intent preconfiguredIntent = null;
	/**
	 * Volatile so the upload callback sees the false written by onDismiss, on whichever thread
	 * that callback runs.
	 */
	private volatile boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		active = true;

		screenshotInfo = getIntent().getParcelableExtra(SCRENSHOT_SHARE_INFO_KEY);
		
		screenshotFilepath = getIntent().getStringExtra(SCREENSHOT_SHARE_FILEPATH_PARCEL_NAME);
		// Decoded here because the upload takes the bitmap, not the path; decodeFile gives null if
		// the file cannot be decoded.
		screenshotBitmap = BitmapFactory.decodeFile(screenshotFilepath);
		
		preconfiguredIntent = getIntent().getParcelableExtra(SCREENSHOT_PRECONFIGURED_INTENT);
		
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		TwitterHelper theTwitterHelper = new TwitterHelper(this);
		
        //Check to see if we're configured to talk directly to the Twitter API, and we're attempting
        //to post to Twitter.
        boolean twitterAPI = TWITTER_NETWORK.equals(getIntent().getStringExtra(SCREENSHOT_SHARE_NETWORK))
        		&& theTwitterHelper.haveConsumerDetails();
        
        // With consumer details present, shareScreenshotTweetActivity takes its TwitterPosting
        // branch, which uses the file path and not the URL, so the null URL passed below is not
        // read.
        if (twitterAPI)
        {
            Intent tweetIntent = shareIntent(TWITTER_NETWORK, null, (CustomOptions)getIntent().getParcelableExtra("CustomOptions"));
        	if (tweetIntent != null)
            {
        		//For Twitter, if we can tweet directly, fire off the sharing intent
        		//without uploading the screenshot first.
        		startActivity(tweetIntent);
            }
        	//Quit this activity right away; the tweet activity takes over.
        	ScreenshotShareActivity.this.finish();
        }
        else
        {
        	// Shown through runOnUiThread, so progressDialogFragment may still be null for a short
        	// time after this call.
        	showDialogOnUIThread(R.string.rentatix_uploading_screenshot, R.string.rentatix_pleasewait);
        	ScreenshotActivity.getScreenshotURL(this,
        			screenshotBitmap,
        			screenshotInfo,
	    	    	new ResultHandler<Uri>() {
	    	    		public void handleResult(Uri result, Throwable exception)
	    	    		{
	    	    			// After onDismiss has run, active is false and the activity is already
	    	    			// finishing, so the upload result is dropped.
	    	    			if (active)
	    	    			{
		    	    			Intent intent = null;
		    	    			// Screenshot hosting fails, do not start the screenshot activity.
		    	    			if (exception != null)
		    	    			{
		    	    				dismissProgressDialog();
		    							
		    	    				ScreenshotShareActivity.this.finish();
		    	    				return;
		    	    			}
		    	    			
		    	    			// If there was a preconfigured intent, use that...
		    	    			if (preconfiguredIntent != null)
		    	    			{
		    	    				// Any EXTRA_TEXT the caller put on the preconfigured intent is
		    	    				// replaced by the hosted URL.
		    	    				preconfiguredIntent.putExtra(Intent.EXTRA_TEXT, result.toString());
		    	    				intent = preconfiguredIntent;
		    	    			}
		    	    			else // Otherwise build the intent for the requested network.
		    	    			{
		    	    				// Gives null for a network that is neither constant; then only
		    	    				// the result is set and the activity finishes.
		    	    				intent = shareIntent(
		    	    					getIntent().getStringExtra(SCREENSHOT_SHARE_NETWORK),
		    	    					result.toString(), 
			    	    				(CustomOptions)getIntent().getParcelableExtra("CustomOptions"));
		    	    			}
		    	    			
		    	    			// The result is set even when no share intent exists, so the
		    	    			// caller always gets the URL under "ScreenshotURLKey" on success.
		    	    			Intent resultIntent = new Intent();
		    	    			resultIntent.putExtra("ScreenshotURLKey", result.toString());
		    	    			ScreenshotShareActivity.this.setResult(RESULT_OK, resultIntent);
	
		    	    			dismissProgressDialog();
		    	    			if (intent != null) {
		    	    				// Hand the sharing over to the child activity.
		    	    				startActivity(intent);
		    	    			}
		    	    			ScreenshotShareActivity.this.finish();
		    	    		}
	    	    		}
	    	    	}
            );
        }
	}
	
	/**
	 * Chooses the builder by network string and returns null for any other value, including null,
	 * and also when the Twitter URL encoding throws.
	 */
	private Intent shareIntent(String mNetwork, String url, CustomOptions customOptions)
	{
		Intent intent = null;
		if (FACEBOOK_NETWORK.equals(mNetwork))
		{
			//  Create an intent to handle sharing to Facebook
			intent = shareScreenshotFacebookActivity(url, getApplicationContext(), customOptions);
		}
		else if (TWITTER_NETWORK.equals(mNetwork))
		{
			// Create an intent to handle sharing to twitter
			try {
				intent = shareScreenshotTweetActivity(url, screenshotFilepath, getApplicationContext(), customOptions);
			} catch (java.io.UnsupportedEncodingException e) {
				LOG.error("Error trying to initialize Twitter intent:", e);
			}	
		}
		
		return intent;
	}
	
	/**
	 * Builds the tweet intent: with Twitter consumer details it targets TwitterPosting with the
	 * message and file path, otherwise it opens the Twitter share page in RentatixWebActivity. The
	 * app label is the name, and "Rentatix" is used when the package lookup fails.
	 */
	public static Intent shareScreenshotTweetActivity(String url, String filepath, Context applicationContext, CustomOptions customOptions) throws java.io.UnsupportedEncodingException
	{
		// Set up application info for the tweet
		PackageManager appPackageManager = applicationContext.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = appPackageManager.getApplicationInfo(applicationContext.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
		}
		String applicationName = "Rentatix";
		if (appInfo != null) {
			applicationName = (String)appPackageManager.getApplicationLabel(appInfo);
		}
		
		String tweetText;
		// Three cases: 0 gives the default text formatted with the app name plus "!", -1 gives
		// empty text, and any other value is read as a string resource ID.
		int custTwitterText = customOptions.getCustomisableResourceValue(CustomisableResource.twitterText);
		if (custTwitterText == 0)
		{
			// No twitter text in the custom options, use default text.
			tweetText = String.format(applicationContext.getString(R.string.rentatix_twitterscreenshottext), applicationName) + "!";
		}
		else if (custTwitterText == -1)
		{
			tweetText = "";		// No twitter text.
		}
		else
		{
			// Get the custom string resource.
			tweetText = applicationContext.getString(custTwitterText);
		}

		Intent intent = null;
		TwitterHelper tHelper = new TwitterHelper(applicationContext);
		
		//If the config settings for the plugin have twitter consumer details, then post to twitter via the API.
		if (tHelper.haveConsumerDetails())
		{	
			intent = new Intent(applicationContext, TwitterPosting.class);
			intent.putExtra("twitterMessage", tweetText);
			intent.putExtra("twitterPostingFilepath", filepath);
		}
		else //Post to twitter by simulating a webpage.
		{	
			// URLEncoder turns spaces into '+', so "Try it" becomes "Try+it"; the url is added
			// without encoding.
			String twitterAttributedMessage = "http://www.twitter.com/share/?text=" + URLEncoder.encode(tweetText, "UTF-8") +
					"&url=" + url;
			intent = getIntentFromUrl(twitterAttributedMessage, applicationContext);
		}
		
		return intent;
	}
	
	
	/**
	 * If the manifest holds a Facebook application ID, it posts through FacebookPosting with the
	 * URL and options; otherwise it opens the sharer page, with the URL escaped by Uri.encode.
	 */
	public static Intent shareScreenshotFacebookActivity(String url, Context applicationContext, CustomOptions customOptions)
	{
		Intent intent = null;
		
		if (Utility.getMetadataApplicationId(applicationContext) != null)
		{	
			intent = new Intent(applicationContext, FacebookPosting.class);
			intent.putExtra("postingUrl", url);
			intent.putExtra("CustomOptions", customOptions);
		}
		else
		{	
			String facebookAttributedMessage = "http://www.facebook.com/sharer.php?u=" + Uri.encode(url);
            intent = getIntentFromUrl(facebookAttributedMessage, applicationContext);	
		}

        return intent;
	}
	
	/**
	 * Wraps a web address in an intent for RentatixWebActivity, with no transition animation and
	 * load source Other.
	 */
	private static Intent getIntentFromUrl(String url, Context applicationContext) {
		Intent intent = new Intent(applicationContext, RentatixWebActivity.class);
        intent.putExtra("webUrl", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("webLoadSource", RentatixWebActivity.WebLoadSource.Other);
        return intent;
	}

	private void showDialogOnUIThread(final int title, final int message) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// The fragment is stored so that dismissProgressDialog can reach it later.
				progressDialogFragment = ProgressDialogFragment.newInstance(title, message);
				progressDialogFragment.show(getFragmentManager(), "tag");
			}
		});
	}

	private void dismissProgressDialog() {
		// The check is needed because the posted runnable may not have run yet when the upload
		// fails.
		if (progressDialogFragment != null) {
			progressDialogFragment.dismissLoadingDialog();
		}
	}

	/**
	 * Called on dismiss; clearing active here keeps a pending upload callback from starting a
	 * share after the user has left.
	 */
	public void onDismiss(DialogInterface dialog) {
		// Stop handling upload results and close the activity.
		active = false;
		finish();
	}
}
