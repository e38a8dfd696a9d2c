package com.hp.linkreadersdk;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The alert shown when a payoff ends in an error.
 */
public class LinkReaderAlertDialog extends AlertDialog {

    public LinkReaderAlertDialog(Context context) {
        super(context);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.ok), (OnClickListener) null);
    }

    public void setAlertTitle(String title) {
        setTitle(title);
    }

    public void setAlertMessage(String message) {
        setMessage(message);
    }
}
