/*
 * Shows an alert with a title and message, given as string resource ids, and a single OK button
 * that dismisses it; touching outside also cancels it. The ids are stored in the fragment
 * arguments, so a dialog built through fromTitleAndMessage keeps them when the fragment is
 * recreated.
 */
package com.hp.linkreadersdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.hp.linkreadersdk.R;

public class GenericErrorDialog extends BaseDialog {
    public static final String TAG = GenericErrorDialog.class.getName();
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    public static GenericErrorDialog fromTitleAndMessage(final int title, final int message)   {
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(MESSAGE, message);

        GenericErrorDialog dialog = new GenericErrorDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                .setTitle(getTitleResourceId())
                .setMessage(getMessageResourceId())
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }})
                .create();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Throws IllegalArgumentException when the argument is missing, so a dialog created without
     * fromTitleAndMessage fails as soon as onCreateDialog runs.
     */
    protected int getTitleResourceId()   {
        if(!getArguments().containsKey(TITLE))
        {
            throw new IllegalArgumentException();
        }

        return getArguments().getInt(TITLE);
    }

    protected int getMessageResourceId()   {
        if(!getArguments().containsKey(MESSAGE))
        {
            throw new IllegalArgumentException();
        }

        return getArguments().getInt(MESSAGE);
    }

}
