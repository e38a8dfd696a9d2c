/*
 * Shows a captured screenshot file and lets the user either copy it into the public Pictures
 * folder or share it through a system chooser. The file path, ScreenshotInfo and video flag come
 * from the launching intent, or from saved state after recreation, and the file is deleted once
 * the activity finishes for good. Sharing builds one targeted intent per installed ACTION_SEND
 * handler, routes Facebook and, in some cases, Twitter through ScreenshotShareActivity, and fills
 * in per-network text from CustomOptions. When the chooser returns without a screenshot URL,
 * getScreenshotURL uploads the bitmap through SocialService before the activity closes.
 */
package com.rentatix.aurasmaplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.social.TwitterHelper;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.util.ProgressDialogFragment;
import com.rentatix.aurasmaplugin.util.ScreenshotWatermark;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.ScreenshotBitmap;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.facebook.internal.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 *         Activity that displays the Screenshot and tries to upload it.
 *
 */

public class ScreenshotActivity extends Activity implements ErrorDialog.ErrorDialogFragmentListener {

    static final String VIDEO_TIP_SHOWED_KEY = "AURVideoTipShown";
    private static final ALog LOG = new ALog("ScreenshotActivity");
    public static final String SCREENSHOT_URL_KEY = "ScreenshotURLKey";
    public static final String SCREENSHOT_FILEPATH_PARCEL_NAME = "screenshotFilePath";
    public static final String SCREENSHOT_INFO_KEY = "ScreenshotInfo";
    public static final String SUPPORT_VIDEO_RECORDING = "SupportVideoRecording";
	private static final int DIALOG_PROGRESS = R.string.rentatix_uploading_screenshot;
	
	/**
	 * Temporary screenshot file that this activity owns; onDestroy deletes it when the activity is
	 * finishing.
	 */
	private String screenshotFilepath = null;
	/**
	 * Decoded once in onCreate, then reused as the image passed to getScreenshotURL after the
	 * chooser returns.
	 */
	private Bitmap screenshotBitmap = null;
	private ScreenshotInfo screenshotInfo = null;
	private CustomOptions customOptions = null;
	private Button shareButton;
	/**
	 * Set only by the uploading-screenshot branch of showDialogOnUIThread, so it can be null when
	 * dismissProgressDialog runs.
	 */
	private ProgressDialogFragment progressDialogFragment;
    /**
     * Carried across recreation through onSaveInstanceState under SUPPORT_VIDEO_RECORDING.
     */
    private boolean supportVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, because the platform throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.rentatix_screenshotview);
        // Saved state takes priority over the intent, so a recreated instance keeps the same file
        // path and info that the earlier instance stored.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable(SCREENSHOT_INFO_KEY) != null) {
                screenshotInfo = savedInstanceState
                        .getParcelable(SCREENSHOT_INFO_KEY);
            }
            if(savedInstanceState.getString(SCREENSHOT_FILEPATH_PARCEL_NAME) != null) {
                screenshotFilepath = savedInstanceState.getString(SCREENSHOT_FILEPATH_PARCEL_NAME);
            }
            supportVideo = savedInstanceState.getBoolean(SUPPORT_VIDEO_RECORDING, false);
        } else {
            screenshotInfo = (ScreenshotInfo) getIntent().getParcelableExtra(SCREENSHOT_INFO_KEY);
            screenshotFilepath = getIntent().getStringExtra(SCREENSHOT_FILEPATH_PARCEL_NAME);
            supportVideo = getIntent().getBooleanExtra(SUPPORT_VIDEO_RECORDING, false);
        }

        //check if we have a corrupt bitmap
		try {
            // decodeFile returns null for a missing or undecodable file, while a very large image
            // can instead raise OutOfMemoryError, caught below; both cases show the same dialog.
            screenshotBitmap = BitmapFactory.decodeFile(screenshotFilepath);
            if (screenshotBitmap == null) {
                LOG.error("failed to load screenshot file: " + screenshotFilepath);
                showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_screenshotFailed);
                // Returns before the buttons are wired and before customOptions is loaded.
                return;
            }
            ((ImageView)findViewById(R.id.rentatix_screenshotBitmap)).setImageBitmap(screenshotBitmap);
        } catch (OutOfMemoryError ex) {
            LOG.error("failed to load screenshot file: " + screenshotFilepath, ex);
            showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_screenshotFailed);
        }
		
		shareButton = (Button) findViewById(R.id.rentatix_shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so repeated taps cannot open a second chooser; onActivityResult enables
				// it again.
				shareButton.setEnabled(false);
				shareViaSocialNetworks();
			}
		});
		
		Button saveButton = (Button) findViewById(R.id.rentatix_saveScreenshotButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                copyImageToGallery();
			}
		});

        // Options passed in the intent take priority over the copy stored in shared preferences.
        if (getIntent().hasExtra("CustomOptions")) {
        	customOptions = getIntent().getParcelableExtra("CustomOptions");
        } else {
        	customOptions = CustomOptions.getFromSharedPrefs(this);
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys are the ones onCreate reads back when savedInstanceState is not null.
        outState.putString(SCREENSHOT_FILEPATH_PARCEL_NAME, screenshotFilepath);
        outState.putParcelable(SCREENSHOT_INFO_KEY, screenshotInfo);
        outState.putBoolean(SUPPORT_VIDEO_RECORDING, supportVideo);
    }

	@Override
	protected void onDestroy() {
        //see if we're going down permanently
        if (this.isFinishing() && screenshotFilepath != null) {
            File file = new File(screenshotFilepath);
            file.delete();
        }

		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request code and result code, including a cancelled chooser.
		shareButton.setEnabled(true);
        // A null data intent or a missing SCREENSHOT_URL_KEY triggers an upload with a null
        // handler, so its outcome is only logged.
        if (data == null || data.getStringExtra(SCREENSHOT_URL_KEY) == null) {
            getScreenshotURL(this, screenshotBitmap, screenshotInfo, null);
        }

		
		super.onActivityResult(requestCode, resultCode, data);
		// Finishing here makes onDestroy see isFinishing as true, which deletes the screenshot
		// file.
		finish();
	}

	private void copyImageToGallery() {
        try {
            // A null path shows the save-failed dialog directly instead of throwing, and the
            // activity stays open.
            if (screenshotFilepath == null){
                LOG.error("File path is null, cannot save picture to gallery.");
                showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_savescreenshotsavefailed);
            }
            else {
                File picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                // A failed mkdirs is turned into FileNotFoundException so it reaches the same
                // catch and dialog as a failed copy.
                if(!picturesFolder.exists() && !picturesFolder.mkdirs()) {
                    LOG.error("Can't create folder at: " + picturesFolder.getAbsolutePath());
                    throw new FileNotFoundException();
                }
                // For example, at time 123456 this gives rentatixScreenShot_123456.jpg.
                String outputFilePath = picturesFolder.getAbsolutePath()+"/rentatixScreenShot_" + System.currentTimeMillis() + ".jpg";
                // The temporary file is copied rather than moved, so it stays in place until
                // onDestroy deletes it.
                ScreenshotWatermark.copyFile(new File(screenshotFilepath), new File(outputFilePath));
                //Manually run the media scanner to add the screenshot to the gallery
                //so that it can be opened up right away
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ outputFilePath)));


                Toast savedToast = Toast.makeText(this, getString(R.string.rentatix_savescreenshotsavedtoasttext), Toast.LENGTH_LONG);
                savedToast.show();
                // Finishing deletes the temporary file in onDestroy; the copy in Pictures remains.
                finish();
            }
        }
        catch (FileNotFoundException e1) {
            LOG.error("copyImageToGallery FileNotFoundException: ", e1);
            showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_savescreenshotsavefailed);
        } catch (IOException e) {
            LOG.error("Screenshot couldn't be saved to photo gallery.");
            showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_savescreenshotsavefailed);
        } catch (OutOfMemoryError e) {
            LOG.error("copyImageToGallery OutOfMemoryError: ", e);
            showDialogOnUIThread(R.string.rentatix_error, R.string.rentatix_savescreenshotsavefailed);
        }
	}

    private void shareViaSocialNetworks() {
        // Base image intent; each chosen target later gets its own clone of it with its package,
        // class, type and text set.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(screenshotFilepath)));
        // Grants read access on the file URI to whichever activity receives the intent.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        //Get a list of all social networks which accept the intent
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        boolean hasFacebookIntegration;
        //If Facebook is integrated into the app
        if(Utility.getMetadataApplicationId(getApplicationContext()) != null) {
            hasFacebookIntegration = true;
        } else {
            hasFacebookIntegration = false;
        }
        boolean hasTwitterIntegration = new TwitterHelper(getApplicationContext()).haveConsumerDetails();
        // found and hasTwitter become true only when an installed Facebook or Twitter handler is
        // kept in intentMetaInfo, which happens when the SDK has no integration for that network.
        boolean found = false;
        boolean hasTwitter = false;

        //Iterate through the list of social networks and process them as required
        if (!resInfo.isEmpty()){
            // Handlers for integrated networks are skipped so that they do not appear twice; every
            // other handler has its package and class recorded for the loop below.
            for (ResolveInfo resolveInfo : resInfo){
                if(resolveInfo.activityInfo.packageName.contains("com.facebook.katana")) {
                    if(hasFacebookIntegration) {
                        //if the SDK has integrated facebook, run our integrated flow
                        continue;
                    } else {
                        found = true;
                    }
                } else if(resolveInfo.activityInfo.packageName.contains("com.twitter.android")) {
                    if(hasTwitterIntegration) {
                        //if the SDK has integrated twitter, run our integrated flow
                        continue;
                    } else {
                        hasTwitter = true;
                    }
                }
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                intentMetaInfo.add(info);
            }
        }

        // For example, if Facebook is integrated or not installed, found stays false and this
        // entry opens ScreenshotShareActivity with no preconfigured intent.
        if (!found) {
            LabeledIntent saveLabeledIntent = new LabeledIntent(
                    createIntentForSocialNetwork("com.facebook.katana", null),
                    getPackageName(), R.string.rentatix_send_facebook_text, android.R.drawable.ic_menu_share);
            // Inserting at index 0 keeps these labeled entries at the front, away from the last
            // position that the chooser takes as its main intent.
            targetedShareIntents.add(0, saveLabeledIntent);
        }
        if (!hasTwitter) {
            LabeledIntent saveLabeledIntent = new LabeledIntent(
                    createIntentForSocialNetwork("com.twitter.android", null),
                    getPackageName(), R.string.rentatix_send_twitter_text, android.R.drawable.ic_menu_share);
            targetedShareIntents.add(0, saveLabeledIntent);
        }

        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // If the own package cannot be looked up, the label falls back to "Rentatix".
            applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String applicationName = (String) (applicationInfo != null ? packageManager
                .getApplicationLabel(applicationInfo) : "Rentatix");

        //Update the share text according to the network selected
        for (HashMap<String, String> metaInfo : intentMetaInfo){
            // Cloning keeps each target's package, type and extras changes out of the shared base
            // intent.
            Intent targetedShareIntent = (Intent) shareIntent.clone();
            // Set the package name and class name for the intent
            targetedShareIntent.setPackage(metaInfo.get("packageName"));
            targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));

            if("com.facebook.katana".equals(targetedShareIntent.getPackage())) {
                // Values 0 and -1 keep the image attached; any other value is a resource ID, and
                // the stream is then removed and the type set to text/plain before the intent goes
                // to ScreenshotShareActivity.
                int custFBText = customOptions.getCustomisableResourceValue(CustomisableResource.facebookText);
                if(custFBText != 0 && custFBText != -1) {
                    targetedShareIntent.removeExtra(Intent.EXTRA_STREAM);
                    targetedShareIntent.setType("text/plain");
                }
                LabeledIntent saveLabeledIntent = new LabeledIntent(
                        createIntentForSocialNetwork("com.facebook.katana", targetedShareIntent),
                        getPackageName(), R.string.rentatix_send_facebook_text, android.R.drawable.ic_menu_share);
                // An installed Facebook handler is still wrapped in ScreenshotShareActivity and
                // receives the targeted intent as its preconfigured intent.
                targetedShareIntents.add(0, saveLabeledIntent);

            } else if("com.twitter.android".equals(targetedShareIntent.getPackage())) {
                // 0 selects the default string formatted with the app label and followed by "!",
                // -1 means no text, and any other value is a string resource ID; with a default
                // format of "Shot in %s" and label "Foo", the text is "Shot in Foo!".
                int customTwitterId = customOptions.getCustomisableResourceValue(CustomisableResource.twitterText);
                String shareText;
                if(customTwitterId == 0) {
                    String textStringValue = getString(R.string.rentatix_twitterscreenshottext);
                    textStringValue = String.format(textStringValue, applicationName);
                    shareText = textStringValue+"!";
                } else if (customTwitterId == -1){
                    shareText = "";
                } else {
                    shareText = getString(customTwitterId);
                }
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // Direct targets are appended, unlike the labeled entries, which are prepended.
                targetedShareIntents.add(targetedShareIntent);

            } else {
                // Uses the same 0, -1 or resource ID scheme as the Twitter text, with the general
                // default string.
                int customText = customOptions.getCustomisableResourceValue(CustomisableResource.generalSocialNetworksText);
                String generalShareText;
                if (customText == 0) {

                    String textStringValue = getString(R.string.rentatix_generalsocialscreenshottext);
                    textStringValue = String.format(textStringValue, applicationName);
                    generalShareText = textStringValue + "!";
                } else if (customText == -1) {
                    generalShareText = "";
                } else  {
                    generalShareText = getString(customText);
                }
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, generalShareText);
                targetedShareIntents.add(targetedShareIntent);
            }
        }

        // Show activity
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
                getString(R.string.rentatix_share_dialog_header));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        // Request code 0 is not checked; onActivityResult handles every return the same way.
        startActivityForResult(chooserIntent, 0);
    }
	
	/**
	 * Builds a launch intent for ScreenshotShareActivity carrying the file path, screenshot info,
	 * options and target package name, and adds the caller's prepared intent only when one is
	 * given.
	 */
	private Intent createIntentForSocialNetwork(String network, Intent preconfiguredIntent) {
		Intent intent = new Intent(getApplicationContext(), ScreenshotShareActivity.class);
		intent.putExtra("screenshotShareFilePath", screenshotFilepath);
		intent.putExtra("ScreenshotShareInfo", screenshotInfo);
		intent.putExtra("CustomOptions", customOptions);
		intent.putExtra("screenshotShareNetwork", network);
		if(preconfiguredIntent != null) {
			intent.putExtra("screenshotPreconfiguredIntent", preconfiguredIntent);
		}
		return intent;
	}

	private void dismissProgressDialog() {
		if (progressDialogFragment != null) {
			progressDialogFragment.dismissLoadingDialog();
		}
	}

	/**
	 * The uploading-screenshot title shows a progress dialog posted to the UI thread. Any other
	 * title dismisses that dialog and shows an error dialog, passing true as the fourth argument
	 * only for the screenshot-failed message.
	 */
	private void showDialogOnUIThread(final int title, final int message) {
		if (title == R.string.rentatix_uploading_screenshot) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialogFragment = ProgressDialogFragment.newInstance(title, message);
					progressDialogFragment.show(getFragmentManager(), "tag");
				}
			});
		} else {
			dismissProgressDialog();
			ErrorDialog.showErrorDialog(this, title, message, message == R.string.rentatix_screenshotFailed, null);
		}
	}

	@Override
	public void onErrorClick() {
		// Closing here also deletes the screenshot file through onDestroy.
		finish();
	}
    /**
     * Writes to the private shared-preferences file named after the package; apply saves the
     * change asynchronously.
     */
    private void persistBoolean(String key, boolean value) {
        getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE)
                .edit().
                putBoolean(key, value).apply();
    }
    /**
     * Reads from the same preferences file as persistBoolean and returns false when the key is
     * absent.
     */
    private boolean getPersistedBoolean(String key) {
        return  getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * Wraps the bitmap and its info in a ScreenshotBitmap and passes them to
     * SocialService.shareLinkPlugin with false as the second argument. Every result is forwarded
     * to the handler while holding the handler's lock, and errors are also logged. A null handler
     * means only logging happens, and a RentatixException raised while getting the context is
     * logged without the handler ever being called.
     */
    public static void getScreenshotURL(Context context, Bitmap screenshotBitmap, ScreenshotInfo screenshotInfo, final ResultHandler<Uri> resultHandler) {
        SocialService socialService;
        try {
            socialService  = SocialService.getService(RentatixContextHolder.getRentatixContext(context));
            ScreenshotBitmap screenshotBitmapObject = new ScreenshotBitmap(screenshotBitmap, screenshotInfo);
            socialService.shareLinkPlugin(screenshotBitmapObject, false,
                    new ResultHandler<Uri>() {
                        @Override
                        public void handleResult(Uri result, Throwable error) {
                            if(error != null) {
                                LOG.error("Error in socialService.shareLink:", error);
                            }
                            if (resultHandler != null) {
                                synchronized (resultHandler) {
                                    resultHandler.handleResult(result, error);
                                }
                            }
                        }
                    });
        } catch (RentatixException ex) {
            LOG.error("Error getting context, errorType:", ex);
        }
    }

}
