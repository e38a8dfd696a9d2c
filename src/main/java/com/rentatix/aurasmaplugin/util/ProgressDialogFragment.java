package com.rentatix.aurasmaplugin.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.rentatix.rentatix.R;

/**
 * A progress dialog that is modal.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Key for the title.
     */
    private static final String TITLE_KEY = "TITLE";

    /**
     * Key for the message.
     */
    private static final String MESSAGE_KEY = "MESSAGE";

    private ProgressDialog mProgressDialog;


    /**
     * Get a new instance of the ProgressDialogFragment.
     *
     * @param title the resource ID for the title text
     * @param message the resource ID for the body text
     * @return the new instance.
     */
    public static ProgressDialogFragment newInstance(int title, int message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        args.putInt(MESSAGE_KEY, message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The dialog cannot be cancelled by Back or by touching outside it. Only dismissLoadingDialog
     * or the fragment itself closes it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return null;
        }

            mProgressDialog = new ProgressDialog(getActivity(), R.style.ThemeColorDialogAccent);
            mProgressDialog.setTitle(getArguments().getInt(TITLE_KEY));
            mProgressDialog.setMessage(getString(getArguments().getInt(MESSAGE_KEY)));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        return mProgressDialog;
    }

    /**
     * This will dismiss the ProgressDialogFragment.
     */
    public void dismissLoadingDialog() {
        // Does nothing if onCreateDialog has not run yet.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        // Dismissal is forwarded to the hosting activity when it listens for it.
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
