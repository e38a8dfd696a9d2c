package com.rentatix.rentatix2;

import android.content.Context;

/**
 * The AR screen's spinner while it waits for the server: ProgressDialog under the name that the AR screen uses.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
