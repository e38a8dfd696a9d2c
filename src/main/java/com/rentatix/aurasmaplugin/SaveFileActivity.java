/*
 * Moves the recorded video named by the "VideoLocation" intent extra into the public Movies
 * directory under a timestamped name, registers it with NotifyGallery and returns RESULT_OK with a
 * "savingIntent" flag. If the move fails it shows an error dialog and the activity stays open.
 */
package com.rentatix.aurasmaplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.util.NotifyGallery;

import java.io.File;

/**
 *
 * Activity to save the file.
 *
 */
public class SaveFileActivity extends Activity {

    private static final File OUTPUT_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentatix_savefile);

        File origFile = new File(getIntent().getStringExtra("VideoLocation"));
        if(!OUTPUT_DIR.exists()) {
            OUTPUT_DIR.mkdir();
        }

        File newFile = new File(OUTPUT_DIR, "rentatixVideo_" + System.currentTimeMillis() + ".mp4");
        // renameTo reports failure by returning false rather than throwing, so any failed move,
        // including a missing source file, ends in the error branch.
        boolean success = origFile.renameTo(newFile);
        if(success) {
            new NotifyGallery(getApplicationContext(), newFile.getAbsolutePath(), null);
            Intent o = new Intent();
            o.putExtra("savingIntent", true);
            this.setResult(RESULT_OK, o);
            this.finish();
        } else {
            ErrorDialog.showErrorDialog(this, R.string.rentatix_error_dialog, null);
        }

    }



}
