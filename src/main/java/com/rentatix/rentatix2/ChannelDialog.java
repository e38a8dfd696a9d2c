package com.rentatix.rentatix2;

import android.content.Context;

/**
 * The older version's question about a channel or the account (log out, delete, make an account): the
 * message with a positive and a negative button.
 */
public class ChannelDialog extends ChannelPickerDialog {

    public ChannelDialog(Context context, int messageId, Runnable positiveListener, Runnable negativeListener) {
        super(context, messageId, positiveListener, negativeListener);
    }
}
