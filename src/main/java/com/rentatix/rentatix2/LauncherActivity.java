package com.rentatix.rentatix2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.rentatix.rentatix.RentatixCustomIntentFactory;
import com.rentatix.rentatix.exceptions.RentatixLaunchException;

/**
 * Builds the launch intent from the key and secret resources, forwards any incoming data URI, then
 * finishes.
 */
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
			// On failure it shows error dialog 1 and stays open. Each later resume tries again.
			launchIntent = RentatixCustomIntentFactory.getRentatixLaunchIntent(this, getString(R.string.CustomRentatixKey), getString(R.string.CustomRentatixSecret), R.drawable.rentatix_launcher48x48, null);
		}
		catch (RentatixLaunchException e)
		{
			Log.e("Rentatix", "Error getting intent", e);
			showDialog(1);
			return;
		}
		
		Uri data = getIntent().getData();
	    if (data != null)
	    {
	    	launchIntent.setData(data);
	    }
	    
	    startActivity(launchIntent);
	    // Finishing removes this activity from the back stack.
	    finish();
	}
	

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		if (id == 1) {
			return new AlertDialog.Builder(this).setCancelable(true).setMessage("Error starting Rentatix").setPositiveButton(android.R.string.ok, new ErrorDialogOkListener()).create();
		} else {
			return super.onCreateDialog(id);
		}
	}

}
