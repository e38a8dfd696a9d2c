package com.rentatix.rentatix2;

import android.content.Context;

/**
 * The older version's choice between two answers: a question with a button for each.
 */
public class ChoiceDialog extends ChannelPickerDialog {

    public ChoiceDialog(Context context, int messageId, Runnable firstListener, Runnable secondListener) {
        super(context, messageId, firstListener, secondListener);
    }
}
