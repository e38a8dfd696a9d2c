package com.rentatix.rentatix2;

import android.content.Context;

/**
 * The older version's spinner while something loads, with a message when given.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public ProgressDialog(Context context, int messageId) {
        this(context);
        setMessage(context.getString(messageId));
    }
}
