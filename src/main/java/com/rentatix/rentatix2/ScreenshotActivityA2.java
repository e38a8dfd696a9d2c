/*
 * Shows a captured screenshot full screen and offers three actions on it: save a copy with an
 * overlay to the public pictures folder, or upload it and share the returned URL to one of two
 * share destinations. onCreate reads the screenshot path, event ids and aura id from the launching
 * intent, decodes the image once for display and wires static listener classes that call back into
 * the activity. An upload keeps its UploadAction in a field, so the result callback can read the
 * chosen destination and the progress dialog's cancel listener can stop it. Dialogs are keyed by
 * id (0 for progress, string resource ids for errors), and onPrepareDialog keeps only one on
 * screen at a time.
 */
package com.rentatix.rentatix2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.actions.UploadAction;
import com.rentatix.rentatix.data.ImageUpload;
import com.rentatix.rentatix.exceptions.LocationNotFoundException;
import com.rentatix.rentatix.location.LocationProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public class ScreenshotActivityA2 extends Activity {
    static final Logger logger = new Logger("ScreenshotActivity");
    /**
     * Created on first use by onCreateDialog for id 0 and reused for every later upload.
     */
    ProgressDialog progressDialog = null;
    /**
     * The dialog last prepared; onPrepareDialog dismisses it when a different one is about to
     * show.
     */
    private Dialog currentDialog = null;
    String screenshotPath = null;
    /**
     * Decoded once in onCreate; this in-memory copy is what gets uploaded, while saving decodes
     * the file again.
     */
    Bitmap screenshotBitmap = null;
    /**
     * Started in onCreate and onRestart and stopped in onStop, so it only runs while the screen is
     * visible.
     */
    LocationProvider locationTracker;
    /**
     * Null until the first upload; the upload callback reads its destination and the cancel
     * listener cancels it.
     */
    UploadAction uploadAction = null;
    String[] triggerEventIds = null;
    String auraId = null;
    /**
     * Keeps the last fix between uploads: when no location is available on a later upload, the
     * previous value is sent again.
     */
    Location location = null;

    /**
     * One listener instance serves every upload started from this activity.
     */
    final ResultListener<String> uploadCallback = new UploadResultCallback(this);

    /**
     * Decodes the file rather than reusing screenshotBitmap, then draws it and the overlay onto a
     * new bitmap of the same size and config. Each failure leaves the screen open with the
     * save-failed dialog: a file that cannot be decoded, a folder that cannot be created, a write
     * error, or running out of memory on a large image. A successful save closes the screen.
     */
    void saveScreenshot() {
        try {
            Bitmap screenshot = BitmapFactory.decodeFile(screenshotPath);
            if (screenshot == null) {
                showDialog(R.string.rentatix_savescreenshotsavefailed);
            } else {
                Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.rentatix_screenshot_overlay);
                Bitmap composed = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), screenshot.getConfig());
                Canvas canvas = new Canvas(composed);
                canvas.drawBitmap(screenshot, 0.0f, 0.0f, null);

                // scale the overlay to the screenshot width and anchor it in the bottom right corner
                float scale = (float) screenshot.getWidth() / overlay.getWidth();
                // Worked example: a 1080x1920 screenshot and a 540x200 overlay give scale 2.
                // preTranslate moves the overlay's bottom right corner to the origin, scaling
                // makes the overlay 1080x400, and postTranslate puts that corner at (1080, 1920),
                // so the overlay covers rows 1520 to 1920.
                Matrix matrix = new Matrix();
                matrix.preTranslate(-overlay.getWidth(), -overlay.getHeight());
                matrix.postScale(scale, scale);
                matrix.postTranslate(screenshot.getWidth(), screenshot.getHeight());
                canvas.drawBitmap(overlay, matrix, null);

                File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        .getAbsolutePath());
                // A missing folder that mkdirs cannot create is turned into an IOException, so it
                // reaches the same catch as write errors.
                if (!picturesDir.exists() && !picturesDir.mkdirs()) {
                    throw new FileNotFoundException();
                }
                // The millisecond timestamp gives saves made at different times distinct file
                // names.
                String outputPath = picturesDir.getAbsolutePath() + "/rentatixScreenShot_" + System.currentTimeMillis() + ".jpg";
                FileOutputStream stream = new FileOutputStream(outputPath);
                try {
                    // Quality 100 is the highest JPEG setting; the finally block closes the stream
                    // even when compressing throws.
                    composed.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                } finally {
                    stream.close();
                }

                // let the media scanner pick up the new picture
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(outputPath))));
                UiHelper.shortToast(this, getString(R.string.rentatix_savescreenshotsavedtoasttext)).show();
                // Finishing also makes onDestroy delete the original screenshot file, leaving only
                // the composed copy.
                finish();
            }
        } catch (IOException e) {
            showDialog(R.string.rentatix_savescreenshotsavefailed);
        } catch (OutOfMemoryError e) {
            showDialog(R.string.rentatix_savescreenshotsavefailed);
        }
    }

    /**
     * Shows the progress dialog before anything else so the user can cancel. The location is
     * refreshed only when the provider reports one available, and a LocationNotFoundException
     * clears it. The upload runs through the DataManager singleton and reports to uploadCallback,
     * which picks the share target from the destination set here.
     */
    void uploadScreenshot(String destination) {
        showDialog(0);
        if (locationTracker.isLocationAvailable()) {
            try {
                location = locationTracker.getLocation();
            } catch (LocationNotFoundException e) {
                location = null;
            }
        }
        // Sends the bitmap decoded in onCreate, not a composed copy with the overlay.
        uploadAction = new UploadAction(triggerEventIds, null, new ImageUpload(screenshotBitmap), uploadCallback, auraId, location);
        uploadAction.setDestination(destination);
        DataManager.getInstance().execute(uploadAction);
    }

    void dismissProgressDialog() {
        // dismissDialog(0) is only valid for a dialog the activity has already created, which the
        // platform otherwise rejects with an exception; the showing check also skips a dialog the
        // user has already cancelled.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDialog(0);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.rentatix_screenshotview);
        // The main version's screenshot screen shares this layout: this one shares on Twitter and Facebook itself.
        findViewById(R.id.rentatix_shareButton).setVisibility(View.GONE);
        findViewById(R.id.rentatix_shareTwitterButton).setVisibility(View.VISIBLE);
        findViewById(R.id.rentatix_sharefacebookButton).setVisibility(View.VISIBLE);
        
        // The provider comes from the DataManager for the application context and is started here;
        // onStop and onRestart pause and resume it while the screen is hidden.
        DataManager dataManager = DataManager.get(getApplicationContext());
        locationTracker = dataManager.getLocationProvider();
        locationTracker.start();
        
        // Each extra comes from the launching intent; a missing extra leaves its field null.
        triggerEventIds = getIntent().getStringArrayExtra("triggerEventId");
        screenshotPath = getIntent().getStringExtra("screenshotFilePath");
        auraId = getIntent().getStringExtra("auraId");

        try {
        	// A null result (a missing or unreadable file) and an OutOfMemoryError are handled
        	// alike. The failure dialog is shown and the method returns before any button listener
        	// is set, so the buttons do nothing and the dialog's action closes the screen.
        	screenshotBitmap = BitmapFactory.decodeFile(screenshotPath);
        	if (screenshotBitmap != null) {
        		ImageView screenshotBitmapImageView = (ImageView) findViewById(R.id.rentatix_screenshotBitmap);
        		screenshotBitmapImageView.setImageBitmap(screenshotBitmap);
        	} else {
        		showDialog(R.string.rentatix_screenshotFailed);
        		return;
        	}
        } catch (OutOfMemoryError ofme) {
    		showDialog(R.string.rentatix_screenshotFailed);
    		return;
        }

        Button shareTwitterButton = (Button) findViewById(R.id.rentatix_shareTwitterButton);
        shareTwitterButton.setOnClickListener(new TwitterShareListener(this));

        Button shareFacebookButton = (Button) findViewById(R.id.rentatix_sharefacebookButton);
        shareFacebookButton.setOnClickListener(new FacebookShareListener(this));

        Button saveScreenshotButton = (Button) findViewById(R.id.rentatix_saveScreenshotButton);
        saveScreenshotButton.setOnClickListener(new SaveScreenshotListener(this));        
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	// Paired with the starts in onCreate and onRestart, so each visible period has one start
    	// and one stop.
    	locationTracker.stop();
    	super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        locationTracker.start();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Deletes only when the activity is really ending, not when it is destroyed to be
        // recreated, since onCreate decodes the same path again after recreation.
        if (isFinishing()) {
        	File screenshotFile = new File(screenshotPath);
        	screenshotFile.delete();
        }    	
        
    	super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        DataManager.get(getApplicationContext());
    }
 
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids are 0 for the progress dialog and string resource ids for error dialogs, where the
        // id is also the message shown.
        Dialog result = null;
        
        if (id == 0) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
            }
            result = progressDialog;
        } else if (id == R.string.rentatix_screenshotFailed) {
            // Only the screenshot-failed error gets a button action, which closes the screen
            // because there is no image to work with.
            result = new ErrorDialog(this, id, new RetryClickListener(this));
        } else {
            result = new ErrorDialog(this, id);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog, android.os.Bundle)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The platform prepares a managed dialog each time it is shown. The swap runs only when a
        // different dialog comes up, so showing the same one twice neither dismisses it nor adds
        // another listener.
        if (!dialog.equals(this.currentDialog)) {
            if ((this.currentDialog != null) && (this.currentDialog.isShowing())) {
                this.currentDialog.dismiss();
            }

            this.currentDialog = dialog;

            if (id == 0) {
                // The progress dialog is cancelable, so backing out of it cancels the running
                // upload.
                dialog.setOnCancelListener(new DialogCancelListener(this));
            }
        }
    }   

    /**
     * The uploaded screenshot's URL is shared where the user chose, and the screen closes; a failed upload
     * is told.
     */
    static final class UploadResultCallback implements ResultListener<String> {

        private final ScreenshotActivityA2 activity;

        UploadResultCallback(ScreenshotActivityA2 activity) {
            this.activity = activity;
        }

        @Override
        public void handleResult(String url, Throwable error) {
            // Dismissed first on both paths, so the error dialog never appears over the progress
            // dialog.
            activity.dismissProgressDialog();
            if (error == null) {
                try {
                    // The destination stored on uploadAction picks the share target: TWITTER maps
                    // to SHARE_TWITTER, and any other value, FACEBOOK here, maps to
                    // SHARE_FACEBOOK. If the share intent cannot be built, its exception is
                    // handled like an upload error.
                    activity.startActivity(ShareIntents.shareIntent(url, activity,
                            TWITTER.equals(activity.uploadAction.getDestination()) ? ShareIntents.SHARE_TWITTER
                                    : ShareIntents.SHARE_FACEBOOK));
                    activity.finish();
                    return;
                } catch (UnsupportedEncodingException | MalformedURLException e) {
                    error = e;
                }
            }
            logger.error("The screenshot was not shared", error);
            // The activity stays open after an error, so the user can try another button.
            activity.showDialog(R.string.rentatix_sharingError);
        }
    }

    /** Where the Twitter button shares the screenshot. */
    static final String TWITTER = "twitter";
    /** Where the Facebook button shares the screenshot. */
    static final String FACEBOOK = "facebook";

    static final class TwitterShareListener implements View.OnClickListener {

        private final ScreenshotActivityA2 activity;

        TwitterShareListener(ScreenshotActivityA2 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.uploadScreenshot(TWITTER);
        }
    }

    static final class FacebookShareListener implements View.OnClickListener {

        private final ScreenshotActivityA2 activity;

        FacebookShareListener(ScreenshotActivityA2 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.uploadScreenshot(FACEBOOK);
        }
    }

    static final class SaveScreenshotListener implements View.OnClickListener {

        private final ScreenshotActivityA2 activity;

        SaveScreenshotListener(ScreenshotActivityA2 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.saveScreenshot();
        }
    }

    /**
     * Without a screenshot there is nothing to show: the screen closes.
     */
    static final class RetryClickListener implements Runnable {

        private final ScreenshotActivityA2 activity;

        RetryClickListener(ScreenshotActivityA2 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.finish();
        }
    }

    /**
     * Cancelling the progress dialog cancels the upload.
     */
    static final class DialogCancelListener implements DialogInterface.OnCancelListener {

        private final ScreenshotActivityA2 activity;

        DialogCancelListener(ScreenshotActivityA2 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The null check covers a cancel that arrives before any upload action has been
            // assigned.
            if (activity.uploadAction != null) {
                activity.uploadAction.cancel();
            }
        }
    }
}
