package com.rentatix.rentatix2;

import android.content.Context;

import com.rentatix.rentatix4.util.CustomAlertDialog;

/**
 * The older version's question: a message, and a title when given, with a positive and a negative button;
 * each closes it and runs its listener, if it has one (the main version's CustomAlertDialog under the old
 * names).
 */
public class ChannelPickerDialog extends CustomAlertDialog {

    public ChannelPickerDialog(Context context) {
        super(context);
    }

    public ChannelPickerDialog(Context context, int messageId, Runnable positiveListener, Runnable negativeListener) {
        super(context, messageId, positiveListener, negativeListener);
    }

    public ChannelPickerDialog(Context context, int messageId, int titleId, Runnable positiveListener,
            Runnable negativeListener) {
        super(context, messageId, titleId, positiveListener, negativeListener);
    }

    public void setPositiveButtonText(int textId) {
        setOkText(textId);
    }

    public void setNegativeButtonText(int textId) {
        setCancelText(textId);
    }

    /**
     * The positive button's text, as the settings question names it.
     */
    public void setButtonText(int textId) {
        setPositiveButtonText(textId);
    }

    /**
     * The positive button's listener, as the settings question names it.
     */
    public void setSettingsListener(Runnable listener) {
        setOkClickRunnable(listener);
    }

    public void setCancelListener(Runnable listener) {
        setCancelClickRunnable(listener);
    }

    public void setMessage(String message) {
        setMessageText(message);
    }
}
