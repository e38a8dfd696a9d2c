/*
 * Collects a channel name, description, privacy choice and an optional picked icon, then asks the
 * create service to add the channel and hands the new channel id back to the activity that started
 * this one. onCreate binds the layout views and sets up three click handlers: cancel, done and
 * icon. Tapping the icon opens an image picker. onActivityResult passes a successful pick to
 * setImage, which stores the full bitmap in savedImage and shows a round preview. Done reads the
 * fields, locks the inputs and passes savedImage to addChannel. The result handler then either
 * unlocks the inputs or returns RESULT_OK with the id and finishes.
 */
package com.rentatix.rentatix4.organiser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.CreateService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.io.IOException;

public class CreateChannelActivity extends Activity {
    private static final ALog LOG = new ALog(CreateChannelActivity.class.getSimpleName());
    private ImageView channelImage;
    private TextView channelName;
    private TextView channelDescription;
    /**
     * Full, uncropped picked image, shared between setImage and the done handler; it is assigned
     * only in setImage, so addChannel receives null when no icon was picked.
     */
    private Bitmap savedImage;
    private ProgressBar progressBar;

    // Called when the activity is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rentatix_create_channel_view);

        channelImage = (ImageView)findViewById(R.id.rentatix_channelicon_image);
        channelName = (EditText)findViewById(R.id.rentatix_channel_name);
        channelName.requestFocus();
        channelDescription = (EditText)findViewById(R.id.rentatix_channel_desc);
        progressBar = (ProgressBar)findViewById(R.id.createChannelProgress);
        // Held in a final local so the anonymous done listener can read its checked state at click
        // time.
        final RadioButton privateButton = (RadioButton)findViewById(R.id.rentatix_createchannel_private);

        findViewById(R.id.rentatix_createchannel_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel leaves through the back path without calling setResult, so the
                        // caller sees Android's default RESULT_CANCELED and no channel id.
                        onBackPressed();
                    }
                }
        );

        findViewById(R.id.rentatix_createchannel_done).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String name = channelName.getText().toString();
                        final String desc = channelDescription.getText().toString();
                        ChannelPrivacy channelPrivacy;
                        // Any state other than the private button being checked maps to Public,
                        // including neither button being checked.
                        if(privateButton.isChecked())
                            channelPrivacy = ChannelPrivacy.Private;
                        else
                            channelPrivacy = ChannelPrivacy.Public;

                        // Only a zero-length name is rejected; a name of " " has length 1, passes
                        // this check and is sent as is, and the description may be empty.
                        if (name.isEmpty()) {
                            ErrorDialog.showErrorDialog(CreateChannelActivity.this, R.string.rentatix_name_hint, null);
                        } else {
                            // disable done button
                            v.setEnabled(false);
                            // disable image editing
                            channelImage.setEnabled(false);
                            // disable channel description
                            channelDescription.setEnabled(false);
                            // disable channel name editing
                            channelName.setEnabled(false);
                            // show spinner
                            progressBar.setVisibility(View.VISIBLE);
                            // The done button and all three inputs are disabled before the request
                            // so a second tap cannot start a duplicate addChannel while the first
                            // is pending; both failure paths re-enable exactly these controls and
                            // hide the spinner.
                            try {
                                // Obtaining the service or starting the call can throw
                                // RentatixException synchronously, which the catch below handles
                                // on the click's own thread.
                                final CreateService createService = CreateService.getService(RentatixContextHolder.getRentatixContext(CreateChannelActivity.this));
                                createService.addChannel(name, desc, savedImage,
                                        channelPrivacy,
                                        new ResultHandler<String>() {
                                            @Override
                                            public void handleResult(final String channelId,
                                                    Throwable t) {
                                                // A non-null Throwable marks failure; otherwise
                                                // channelId carries the id of the created channel.
                                                if (t != null) {
                                                    LOG.error("Create Channel failed: ", t);
                                                    // View changes are posted with runOnUiThread because
                                                    // the handler is not guaranteed to be called on the
                                                    // UI thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                            // enable done button
                                                            v.setEnabled(true);
                                                            // enable image editing
                                                            channelImage.setEnabled(true);
                                                            // enable channel description
                                                            channelDescription.setEnabled(true);
                                                            // enable channel name editing
                                                            channelName.setEnabled(true);
                                                        }
                                                    });
                                                    ErrorDialog.showErrorDialog(CreateChannelActivity.this, R.string.rentatix_channel_create_failed, t);
                                                } else {
                                                    LOG.debug("channel id is " + channelId);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                            // The caller reads the new id from the result Intent
                                                            // under the "channelId" key in its own
                                                            // onActivityResult.
                                                            Intent i = new Intent();
                                                            i.putExtra("channelId", channelId);
                                                            setResult(Activity.RESULT_OK, i);
                                                            finish();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                );
                            } catch (RentatixException e) {
                                // Unlike the handler branch, this runs directly inside onClick on
                                // the UI thread, so the controls are restored without posting.
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                v.setEnabled(true);
                                channelImage.setEnabled(true);
                                channelDescription.setEnabled(true);
                                channelName.setEnabled(true);
                                ErrorDialog.showErrorDialog(CreateChannelActivity.this, R.string.rentatix_channel_create_failed, e);
                            }
                        }
                    }
                }
        );

        findViewById(R.id.rentatix_channelicon_image).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent selectImageIntent = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        selectImageIntent.setType("image/*");
                        // request code for picking the channel icon
                        startActivityForResult(selectImageIntent, 2001);
                    }
                }
        );
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.debug("onActivityResult, request code is " + requestCode);
        // 2001 must match the request code used by the icon click; other codes are ignored, and a
        // cancelled pick leaves savedImage and the preview unchanged.
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                setImage(data);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads the picked image at full size for upload, then builds a separate square, circular
     * preview from it for display only.
     */
    public void setImage(Intent data) {
        Uri imageUri = data.getData();

        try {
            // load picked image
            savedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            // The side of the square crop is the shorter edge. For a 1200x800 image, size is 800,
            // extractThumbnail center-crops to 800x800, and a corner radius of 400 turns the
            // square into a circle.
            int size = Math.min(savedImage.getWidth(), savedImage.getHeight());
            // crop bitmap
            Bitmap croppedImage = ThumbnailUtils.extractThumbnail(savedImage, size, size);
            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), croppedImage);
            bitmapDrawable.setCornerRadius((float)size/2.0f);
            channelImage.setImageDrawable(bitmapDrawable);
        } catch (IOException e) {
            // If loading fails, getBitmap throws before the assignment, so savedImage and the
            // preview keep any earlier pick.
            e.printStackTrace();
        }
    }

}
