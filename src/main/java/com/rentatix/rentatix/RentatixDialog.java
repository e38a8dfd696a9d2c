package com.rentatix.rentatix;

import android.content.Context;

import com.rentatix.rentatix2.ErrorDialog;

/**
 * The AR screen's error message: ErrorDialog under the name that the AR screen uses.
 */
public class RentatixDialog extends ErrorDialog {

    public RentatixDialog(Context context, int messageId) {
        super(context, messageId);
    }

    public RentatixDialog(Context context, int messageId, Runnable listener) {
        super(context, messageId, listener);
    }
}
