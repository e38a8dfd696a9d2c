package com.rentatix.rentatix2;

import android.content.Context;

/**
 * The spinner while the organizer closes.
 */
public class BusyDialog extends ProgressDialog {

    public BusyDialog(Context context) {
        super(context);
    }
}
