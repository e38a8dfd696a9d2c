package com.rentatix.rentatix2;

import android.content.Context;
import android.view.View;

import com.rentatix.rentatix4.util.CustomAlertDialog;

/**
 * The older version's error message: the message with one button, which closes it and runs the listener,
 * if one is given (the main version's CustomAlertDialog without its cancel button).
 */
public class ErrorDialog extends CustomAlertDialog {

    public ErrorDialog(Context context, int messageId) {
        this(context, messageId, null);
    }

    public ErrorDialog(Context context, int messageId, Runnable listener) {
        super(context, messageId, listener, null);
        setCancelButtonVisibility(View.GONE);
    }
}
