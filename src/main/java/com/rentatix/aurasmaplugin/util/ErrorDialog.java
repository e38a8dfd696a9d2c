package com.rentatix.aurasmaplugin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.net.UnknownHostException;

/**
 * A simple dialog with one button. When the button is clicked, the dialog closes.
 */
public class ErrorDialog extends DialogFragment {

    private static final String TITLE_KEY = "TITLE";
    private static final String MESSAGE_KEY = "MESSAGE";
    private static final String MESSAGE_STRING_KEY = "MESSAGE_STRING";
    private static final String DISMISS_KEY = "DISMISS";
    private static final String RUNEXTRA_KEY = "RUNEXTRA";
    private static final String THROWABLE_MESSAGE_KEY = "THROWABLE_MESSAGE";
    /**
     * Marks "no extra line" in the dialog. It is always stored explicitly, because Bundle.getInt
     * would otherwise default to 0.
     */
    private static final int NON_EXIST_ID = -1;


    /**
     * Uses the generic error title and never runs the activity's extra action on click.
     */
    public static void showErrorDialog(final Activity activity, final int stringResId, final Throwable throwable) {
        showErrorDialog(activity, R.string.rentatix_error, stringResId, false, throwable);
    }

    /**
     * Show an error dialog with a button that will be able to dismiss the dialog.
     * @param activity the current activity
     * @param title the resource ID for the title
     * @param message the resource ID for the body
     * @param throwable the optional error that caused this error dialog - this will show a human readable string for the user to also see in the dialog
     */
    public static void showErrorDialog(final Activity activity, final int title, final int message, final Throwable throwable) {
        showErrorDialog(activity, title, message, false, throwable);
    }

    /**
     * Show an error dialog with a button that will be able to dismiss the dialog.
     * @param activity the current activity
     * @param title the resource ID for the title
     * @param message the resource ID for the body
     * @param runExtraMethodOnError boolean for if you want the child classes to run an extra method on error (known in the code as OnClickListener).
     * @param throwable the optional error that caused this error dialog - this will show a human readable string for the user to also see in the dialog
     */
    public static void showErrorDialog(final Activity activity, final int title, final int message, final boolean runExtraMethodOnError, final Throwable throwable) {
        // Shows nothing if the activity is null, finishing or destroyed. isDestroyed exists only
        // from API 17, hence the SDK_INT > 16 guard.
        if (activity == null || activity.isFinishing() || ((Build.VERSION.SDK_INT > 16) && activity.isDestroyed())) {
            return;
        }

        // Posted to the UI thread so callers on background callbacks can use it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                newInstance(title, message, android.R.string.ok, runExtraMethodOnError, throwable).show(activity.getFragmentManager(), "tag");
            }
        });


    }

    private static ErrorDialog newInstance(int title, int message, int dismiss, boolean runExtraMethodOnError, Throwable throwable) {
        ErrorDialog frag = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        args.putInt(MESSAGE_KEY, message);
        args.putInt(DISMISS_KEY, dismiss);
        args.putBoolean(RUNEXTRA_KEY, runExtraMethodOnError);
        args.putInt(THROWABLE_MESSAGE_KEY, ErrorDialog.getMessageFromString(throwable));
        frag.setArguments(args);
        return frag;
    }

    /**
     * The message here is literal text. onCreateDialog prefers it over a resource ID.
     */
    private static ErrorDialog newInstance(int title, String message, int dismiss, boolean runExtraMethodOnError, Throwable throwable) {
        ErrorDialog frag = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        args.putString(MESSAGE_STRING_KEY, message);
        args.putInt(DISMISS_KEY, dismiss);
        args.putBoolean(RUNEXTRA_KEY, runExtraMethodOnError);
        args.putInt(THROWABLE_MESSAGE_KEY, ErrorDialog.getMessageFromString(throwable));
        frag.setArguments(args);
        return frag;
    }

    /**
     * Maps a throwable to an extra message resource. PARAMETER_INVALID gives the parameter error;
     * CANNOT_CONNECT or UnknownHostException give the server error. Null, other types and other
     * error types give NON_EXIST_ID.
     */
    private static int getMessageFromString(Throwable throwable) {
        int serverErrorMessage = R.string.rentatix_serverError;
        if (throwable != null && throwable instanceof  RentatixException) {
            RentatixException rentatixException = (RentatixException) throwable;

            switch (rentatixException.getErrorType()) {
                case PARAMETER_INVALID:
                        return R.string.rentatix_paramError;
                case CANNOT_CONNECT:
                        return serverErrorMessage;
            }

        }else if(throwable != null && throwable instanceof UnknownHostException){
            return serverErrorMessage;
        }
        return NON_EXIST_ID;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns no dialog when the fragment is detached from an activity.
        if (getActivity() == null) {
            return null;
        }

        String message;

        if (getArguments().getString(MESSAGE_STRING_KEY) != null) {
            message = getArguments().getString(MESSAGE_STRING_KEY);
        } else {
            message = getString(getArguments().getInt(MESSAGE_KEY));
        }

        int throwableMessageId = getArguments().getInt(THROWABLE_MESSAGE_KEY);
        // The extra line is appended below the main message, separated by a newline.
        if (throwableMessageId != NON_EXIST_ID) {
            message += "\n" + getString(throwableMessageId);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(TITLE_KEY))
                .setMessage(message);
                builder.setPositiveButton(getArguments().getInt(DISMISS_KEY), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The extra action runs only if it was requested and the hosting activity
                        // implements ErrorDialogFragmentListener.
                        if (ErrorDialog.this.getArguments().getBoolean(RUNEXTRA_KEY) && ErrorDialog.this.getErrorDialogFragmentListener() != null) {
                                ErrorDialog.this.getErrorDialogFragmentListener().onErrorClick();
                        }
                    }
                });

        return builder.create();
    }


    public interface ErrorDialogFragmentListener {
        void onErrorClick();
    }
    private ErrorDialogFragmentListener getErrorDialogFragmentListener() {
        return getActivity() != null && getActivity() instanceof ErrorDialogFragmentListener ? (ErrorDialogFragmentListener) getActivity() : null;    }
}
