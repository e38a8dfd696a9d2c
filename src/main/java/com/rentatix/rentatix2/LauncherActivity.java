/*
 * Starts the app from a small launcher screen. On each resume it builds the launch intent from a
 * licence resource, the app name and credentials held in string resources, passes on any incoming
 * URI with the channel parsed from it, starts that intent and finishes. If the intent cannot be
 * built, it shows dialog 1, whose OK button closes the launcher.
 */
package com.rentatix.rentatix2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.rentatix.aurasmaplugin.RentatixIntentFactory;
import com.rentatix.aurasmaplugin.errors.RentatixPluginException;
import com.rentatix.aurasmaplugin.util.ShareUrlHelper;
import com.rentatix.aurasmasdk.LinkCredentials;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.rentatix.R;

public class LauncherActivity extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentatix_launcher);
    }

	@Override
    protected void onResume()
	{
        super.onResume();
        Intent launchIntent;
		try
		{
			launchIntent = RentatixIntentFactory.getLaunchIntent(this, R.raw.rentatix_licence, getString(R.string.app_name), getString(R.string.CustomRentatixSecret),
					new LinkCredentials(getString(R.string.CustomRentatixLinkKey), getString(R.string.CustomRentatixLinkSecret)), null, null);
		}
		catch (RentatixPluginException e)
		{
			Log.e("Rentatix", "Error getting intent", e);
			// Returns without starting anything, so the error dialog is all that remains on
			// screen.
			showDialog(1);
			return;
		}
		
		Uri data = getIntent().getData();
	    if (data != null)
	    {
	    	// An opening link is passed on unchanged as the launch intent's data.
	    	launchIntent.setData(data);
	    	// A share link reaches the splash as the channel to subscribe to.
	    	String channel;
	    	try {
	    		channel = ShareUrlHelper.getShareChannelFromUri(data);
	    	} catch (RentatixException | StringIndexOutOfBoundsException e) {
	    		// A link that fails to parse, including one that makes the parser index past a
	    		// string's end, is passed on as the error marker instead of being dropped; a null
	    		// channel adds no extra.
	    		channel = ShareUrlHelper.SUBSCRIBE_CHANNEL_ERROR;
	    	}
	    	if (channel != null) {
	    		launchIntent.putExtra(ShareUrlHelper.SUBSCRIBE_CHANNEL_KEY, channel);
	    	}
	    }
	    
	    startActivity(launchIntent);
	    // Finishing removes the launcher from the back stack once the app has started.
	    finish();
	}
	

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		if (id == 1) {
			return new AlertDialog.Builder(this).setCancelable(true).setMessage("Error starting Rentatix").setPositiveButton(android.R.string.ok, new ErrorDialogOkListener()).create();
		} else {
			// Other ids go to the base one-argument version.
			return super.onCreateDialog(id);
		}
	}

	/** Closing the error ends the launcher. */
	private class ErrorDialogOkListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			finish();
		}
	}

}
