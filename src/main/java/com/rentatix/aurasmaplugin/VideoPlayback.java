/*
 * Plays a video file full screen and lets the user share it. onCreate takes the path from the
 * intent and the usage info from saved state or, failing that, from the intent. It attaches an
 * EnhancedMediaController to the VideoView, and onResume starts playback. When the controller asks
 * to share, a chooser opens with an extra "save" entry for SaveFileActivity. When the chooser
 * returns, a usage event with aura IDs, trigger event IDs and optional location is posted; if the
 * result reports a save, a toast is shown and the activity finishes.
 */
package com.rentatix.aurasmaplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.util.EnhancedMediaController;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayback extends Activity implements EnhancedMediaController.OnMediaControllerInteractionListener {
	
	private static final ALog LOG = new ALog("VideoPlayback");
	
	/**
	 * Intent extra keys; SAVING_INTENT is a boolean read back from the chooser's result data.
	 */
	public static final String VIDEO_LOCATION_KEY = "VideoLocation";
	public static final String USAGE_INFO = "usageInfo";
	public static final String SAVING_INTENT = "savingIntent";
	
	private String videoLocation;
	private ScreenshotInfo usageInfo;
	
	/**
	 * Request code that links onActivityResult to the share chooser.
	 */
	private static final int SHARING_INTENT = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Remove the titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		//Set the window to fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// set the contentview to our layout file, a videoview
		setContentView(R.layout.rentatix_playbackview);
		
		// Get usage info
		if (savedInstanceState != null &&
				savedInstanceState.getParcelable(USAGE_INFO) != null)
			usageInfo = (ScreenshotInfo) savedInstanceState.getParcelable(USAGE_INFO);
		else
			usageInfo = getIntent().getParcelableExtra(USAGE_INFO);
		// get the location from the calling intent
		videoLocation = getIntent().getStringExtra(VIDEO_LOCATION_KEY);
		final VideoView videoView = (VideoView) findViewById(R.id.VideoPlaybackView);
		final EnhancedMediaController mediaController = new EnhancedMediaController(this);
		mediaController.setListener(this);
		// The controls are shown once the media is prepared, so they appear without the user
		// touching the screen.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaController.show();
			}
		});
		mediaController.setAnchorView(videoView);
		Uri video = Uri.parse(videoLocation);

		videoView.setMediaController(mediaController);
		videoView.setVideoURI(video);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// onActivityResult runs before onResume, so a finish called there after a save stops
		// playback from restarting.
		if (!isFinishing())
		{
			VideoView videoView = (VideoView) findViewById(R.id.VideoPlaybackView);
			videoView.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Kept across recreation so a share made after a rotation still reports its usage info.
		outState.putParcelable(USAGE_INFO, usageInfo);
	}

	@Override
	public void onRequestShareVideo() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoLocation)));
        // This flag lets the receiving app read the file URI it is given.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
        
		Intent intent = Intent.createChooser(shareIntent, getString(R.string.rentatix_share_dialog_header));
		
	    // What we really need here, is to offer up a specific application, to deal with saving to the SD card.
	    // Set up that intent:
	    Intent saveIntent = new Intent(this, SaveFileActivity.class);
	    saveIntent.putExtra(VIDEO_LOCATION_KEY, videoLocation);
	    
	    // Adds SaveFileActivity to the chooser, labelled with the Movies directory name and the
	    // system save icon.
	    LabeledIntent labeledIntent = new LabeledIntent(saveIntent, getPackageName(),  
	    		String.format(getString(R.string.rentatix_saving_to_movies), Environment.DIRECTORY_MOVIES), 
	    		android.R.drawable.ic_menu_save);
	    
	    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { labeledIntent });
	    
	    startActivityForResult(intent, SHARING_INTENT);

	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == SHARING_INTENT) {
			try {
				// Posted on every return from the chooser, whatever the resultCode, so a cancelled
				// share is reported too.
				if (usageInfo != null) {
					JSONObject jsonData = new JSONObject();
					jsonData.put("auraId", new JSONArray(usageInfo.getAuraIds()));
					jsonData.put("triggerEventId", new JSONArray(usageInfo.getTriggerEventIds()));
		    		
		    		if (usageInfo.getLocation() != null) {
		    			// Index 0 of the location array is latitude and index 1 is longitude.
		    			jsonData.put("latitude", usageInfo.getLocation()[0]);
		    			jsonData.put("longitude", usageInfo.getLocation()[1]);
		    		}
	    		
		    		// A failure to get the context is only logged, so the save check below still
		    		// runs.
		    		try {
		    			// Usage event for a shared video.
		    			RentatixContextHolder.getRentatixContext(this).getUsageManager().postUsageEvent(
		    					3007, jsonData.toString(), false);
		    		} catch (RentatixException error) {
		    			LOG.error("Error getting RentatixContext, errorType: " + error.getErrorType(), error);
					}
				}
			} catch (JSONException e) {
				LOG.error("Error creating JSON object:", e);
			}
    		// Only result data carrying SAVING_INTENT true leads to the toast and finish; other
    		// shares keep the player open.
    		if (data != null && data.getBooleanExtra(SAVING_INTENT, false)) {
    			String toastString = String.format(getString(R.string.rentatix_saved_to_movies), Environment.DIRECTORY_MOVIES);
	    		Toast toast = Toast.makeText(VideoPlayback.this, toastString, Toast.LENGTH_SHORT);
	    		toast.show();
	    		finish();
    		}
    	}
    	
    	// super runs for every request code, not only for SHARING_INTENT.
    	super.onActivityResult(requestCode, resultCode, data);
    }

}
