package com.talbemex.dis.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Utility class that drives displaying dialog messages with the <code>android.app.AlertDialog</code> object.
 */
public class DISErrorMsgDialog
{

    private static final String TAG = "DISErrorMsgDialog";

    /**
     * Set only by the OK button's click handler. It stays false when the dialog was never shown.
     */
    private boolean mDismissed = false;

    /**
     * Constructor raises a message dialog with the given title, paragraph and cancelable parameters.
     * @param context {@link Context} in which to report the message.
     * @param title Title of the dialog to display.
     * @param paragraph Actual error message.
     * @param cancelable Whether or not the dialog is cancelable.
     */
    @SuppressLint("NewApi")
    public DISErrorMsgDialog(Context context, String title, String paragraph, boolean cancelable)
    {
        // With any missing input nothing is shown, and Dismissed() keeps returning false for this
        // instance.
        if ((context == null) || (title == null) || title.isEmpty() || (paragraph == null) || paragraph.isEmpty())
            return;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(paragraph)
                    .setCancelable(cancelable)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null) {
                                dialog.dismiss();
                                mDismissed = true;
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            // Any exception from building or showing the dialog is logged and swallowed, so the
            // caller still gets an instance.
            alert.show();
        }
        catch(Exception e) {
            Log.e(TAG, "ErrorMsgDialog.constructor", e); }
    }

    /**
     * Tests if dialog has been dismissed.
     * @return current value of {@link #mDismissed}
     */
    public boolean Dismissed() { return mDismissed; }

}
