package com.rentatix.rentatix2;

import android.content.Context;

/**
 * The older version's request to confirm: the message with a confirm and a cancel button.
 */
public class ConfirmDialog extends ChannelPickerDialog {

    public ConfirmDialog(Context context, int messageId, Runnable confirmListener, Runnable cancelListener) {
        super(context, messageId, confirmListener, cancelListener);
    }
}
