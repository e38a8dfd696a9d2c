/*
 * Lets the user name a new overlay, uploads the selected image or video through CreateService,
 * then polls QueryService until the server reports the overlay's status. onCreate reads the add
 * type, content Uri and optional file path from the saved state or the launching Intent, and
 * onSaveInstanceState writes them back for recreation. createOverlay runs from the button or the
 * keyboard Done action, picks an upload path by add type and hands its callback to pollOverlay,
 * which reschedules itself with growing delays. A Complete status returns the Overlay with
 * RESULT_OK; each caught or reported failure re-enables the form and shows an error dialog.
 */
package com.rentatix.rentatix4.create;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.FileHelper;
import com.rentatix.rentatix4.util.ImageHelper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.CreateService;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.Status;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AddOverlayActivity extends Activity {
    /**
     * Keys shared by the launching Intent extras and the saved-state bundle; RETURNED_OVERLAY
     * names the result extra that holds the created Overlay.
     */
    public static final String OVERLAY_DATA_LOCATION = "overlayDataLocation";
    public static final String OVERLAY_FILE_PATH = "overlayPath";
    public static final String ADD_TYPE = "addType";
    public static final String RETURNED_OVERLAY = "ReturnedOverlay";

    /**
     * Re-polls allowed while the status stays Pending or Unknown; polling gives up once numTimes
     * exceeds it, so at most 12 status queries are made.
     */
    private static final int MAX_POLL_TIMES = 10;
    // Maximum pixel count for image overlays
    private static final int MAX_SIZE = 307200; // 640 x 480

    /**
     * Source of the overlay content: the Intent's data Uri, or for add type 2 the
     * OVERLAY_DATA_LOCATION extra.
     */
    private Uri overlayDataLocation;
    private String overlayFilePath;
    /**
     * Selects the upload path in createOverlay: 2 and 4 upload a resized Bitmap, 3 and 5 upload a
     * file; 0, the default when no extra is given, reaches the error branch.
     */
    private int addType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_overlay);

        // On recreation the bundle wins, but the add type and Uri fall back to the Intent, because
        // onSaveInstanceState stores the Uri and path only when the Uri is non-null.
        if (savedInstanceState != null) {
            addType = savedInstanceState.getInt(ADD_TYPE,
                    getIntent().getIntExtra(ADD_TYPE, 0));
            if (savedInstanceState.containsKey(OVERLAY_DATA_LOCATION)) {
                overlayDataLocation = savedInstanceState.getParcelable(OVERLAY_DATA_LOCATION);
            } else {
                overlayDataLocation = getIntent().getData();
            }
            overlayFilePath = savedInstanceState.getString(OVERLAY_FILE_PATH);
        } else {
            addType = getIntent().getIntExtra(ADD_TYPE, 0);
            // Add type 2 carries its Uri as a Parcelable extra rather than as the Intent data.
            overlayDataLocation = (addType == 2)
                            ? (Uri) getIntent().getParcelableExtra(OVERLAY_DATA_LOCATION)
                            : getIntent().getData();
            overlayFilePath = getIntent().getStringExtra(OVERLAY_FILE_PATH);
        }

        EditText overlayNameEditText = (EditText) this.findViewById(R.id.rentatix_nameOverlay);
        // Pressing Done on the keyboard behaves like tapping the create button; returning false
        // for other actions leaves them to the default handling.
        overlayNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    AddOverlayActivity.this.createOverlay(AddOverlayActivity.this.findViewById(R.id.rentatix_createOverlayButton));
                    handled = true;
                }
                return handled;
            }

        });

        // Starts with the spinner hidden and the inputs enabled.
        this.setWaitMode(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ADD_TYPE, addType);
        if (overlayDataLocation != null) {
            outState.putParcelable(OVERLAY_DATA_LOCATION, overlayDataLocation);
            outState.putString(OVERLAY_FILE_PATH, overlayFilePath);
        }
    }

    /**
     * Shows the spinner and disables the name field and button while an upload or poll is in
     * progress. The view changes go through runOnUiThread, which lets the result handlers call it
     * whatever thread they run on.
     */
    private void setWaitMode(final boolean isWaiting) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View spinner = AddOverlayActivity.this.findViewById(R.id.rentatix_add_overlay_spinner);
                if (spinner != null) {
                    spinner.setVisibility(isWaiting ? View.VISIBLE : View.GONE);
                }
                AddOverlayActivity.this.findViewById(R.id.rentatix_nameOverlay).setEnabled(!isWaiting);
                AddOverlayActivity.this.findViewById(R.id.rentatix_createOverlayButton).setEnabled(!isWaiting);
            }
        });
    }

    /**
     * Queries every column of overlayDataLocation and moves to the first row; the caller reads the
     * DATA column and must close the cursor.
     */
    private Cursor getCursor() {
        Cursor cursor = this.getContentResolver().query(overlayDataLocation,
                new String[]{"*"}, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    public void backFromCreateOverlay(View v) {
        this.onBackPressed();
    }

    /**
     * Locks the form first; only the error paths unlock it, since success finishes the activity.
     */
    public void createOverlay(View v) {
        setWaitMode(true);
        String overlayName = ((EditText) AddOverlayActivity.this.findViewById(R.id.rentatix_nameOverlay)).getText().toString();
        // An empty name becomes a localized default: the image wording for types 2 and 4, the
        // video wording for every other type.
        if ("".equals(overlayName)) {
            overlayName = null;
        }
        if (overlayName == null) {
            if(addType == 2 || addType == 4) {
                overlayName = getString(R.string.rentatix_image_overlay_no_name);
            } else {
                overlayName = getString(R.string.rentatix_video_overlay_no_name);
            }
        }

        try {
            ResultHandler<String> createOverlayCallback = new ResultHandler<String>() {
                @Override
                public void handleResult(String resultOverlayId, Throwable throwable) {
                    if (throwable != null) {
                        setWaitMode(false);
                        ErrorDialog.showErrorDialog(AddOverlayActivity.this, R.string.rentatix_overlay_create_failed, throwable);
                    } else {
                        // Upload accepted: polling starts with the returned id at attempt 0.
                        pollOverlay(resultOverlayId, 0);
                    }
                }
            };

            CreateService createService = CreateService.getService(RentatixContextHolder.getRentatixContext(this));
            switch(addType) {
                case 2:
                case 4: {
                    // Image types are downscaled to at most MAX_SIZE pixels before upload, and
                    // pass rotation 0.
                    Bitmap image = ImageHelper.getResizedImage(this, overlayDataLocation, overlayFilePath, MAX_SIZE);
                    createService.addOverlay(overlayName, image, null, 0, createOverlayCallback);
                    break;
                }
                case 3: {
                    // Resolves the media store DATA column to a file path, closing the cursor even
                    // if the lookup throws.
                    Cursor cursor = getCursor();
                    String overlayPath;
                    try {
                        overlayPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    } finally {
                        cursor.close();
                    }
                    File file = new File(overlayPath);
                    // The rotation ImageHelper reads from the video is passed as the fourth
                    // argument to addOverlay.
                    int rotation = ImageHelper.getVideoRotation(overlayPath);
                    createService.addOverlay(overlayName, file, null, rotation, createOverlayCallback);
                    break;
                }
                case 5: {
                    // The content behind the Uri is copied into a uniquely named file in the
                    // external cache directory, and both the rotation lookup and the upload use
                    // that copy.
                    File file = new File(getExternalCacheDir(), UUID.randomUUID().toString());
                    FileHelper.copyFromUriToFile(this, overlayDataLocation, file);
                    int rotation = ImageHelper.getVideoRotation(file.getPath());
                    createService.addOverlay(overlayName, file, null, rotation, createOverlayCallback);
                    break;
                }
                // Unknown add types, including the 0 default, unlock the form and report a generic
                // error.
                default: {
                    setWaitMode(false);
                    ErrorDialog.showErrorDialog(this, R.string.rentatix_error_dialog, null);
                    break;
                }
            }
        } catch (RentatixException e) {
            // Setup failures from the service lookup, resizing, cursor parsing or file copy unlock
            // the form and show the generic error.
            setWaitMode(false);
            ErrorDialog.showErrorDialog(this, R.string.rentatix_error_dialog, e);
        } catch (IOException e) {
            setWaitMode(false);
            ErrorDialog.showErrorDialog(this, R.string.rentatix_error_dialog, e);
        } catch (NumberFormatException e) {
            setWaitMode(false);
            ErrorDialog.showErrorDialog(this, R.string.rentatix_error_dialog, e);
        }
    }

    /**
     * Asks for the overlay's current status and acts on it; numTimes counts earlier Pending or
     * Unknown answers. Each retry waits (numTimes + 1) seconds: attempt 0 waits 1 s, attempt 10
     * waits 11 s, and attempt 11 gives up, so the longest total wait is 1 + 2 + ... + 11 = 66
     * seconds.
     */
    private void pollOverlay(final String resultOverlayId, final int numTimes) {
        try {
            QueryService queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(this));
            QueryOptions queryOptions = new QueryOptions(true);
            queryService.getOverlay(
                    resultOverlayId,
                    queryOptions,
                    new ResultHandler<Overlay>() {
                        @Override
                        public void handleResult(final Overlay overlay, Throwable throwable) {
                            if (throwable != null) {
                                setWaitMode(false);
                                ErrorDialog.showErrorDialog(AddOverlayActivity.this, R.string.rentatix_error_dialog, throwable);
                            } else {
                                Status status = overlay.getStatus();
                                switch (status) {
                                    case Complete: {
                                        // Setting the result and finishing run on the UI thread;
                                        // the Overlay goes back to the caller under
                                        // RETURNED_OVERLAY.
                                        AddOverlayActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                intent.putExtra(RETURNED_OVERLAY, overlay);
                                                AddOverlayActivity.this.setResult(Activity.RESULT_OK, intent);
                                                AddOverlayActivity.this.finish();
                                            }
                                        });
                                        break;
                                    }
                                    case Failed: {
                                        setWaitMode(false);
                                        ErrorDialog.showErrorDialog(AddOverlayActivity.this, R.string.rentatix_overlay_create_failed, null);
                                        break;
                                    }
                                    case Unknown:
                                    case Pending: {
                                        if (numTimes > MAX_POLL_TIMES) {
                                            setWaitMode(false);
                                            ErrorDialog.showErrorDialog(AddOverlayActivity.this, R.string.rentatix_overlay_create_failed, null);
                                        } else {
                                            // The Handler is created inside runOnUiThread so it
                                            // binds to the main thread's Looper, and the delayed
                                            // re-poll runs there.
                                            AddOverlayActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            pollOverlay(resultOverlayId, numTimes + 1);
                                                        }
                                                    }, (numTimes + 1) * 1000);
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
            );

        } catch (RentatixException e) {
            // A failed service lookup while polling ends the flow with the generic error.
            setWaitMode(false);
            ErrorDialog.showErrorDialog(AddOverlayActivity.this, R.string.rentatix_error_dialog, e);
        }
    }
}
