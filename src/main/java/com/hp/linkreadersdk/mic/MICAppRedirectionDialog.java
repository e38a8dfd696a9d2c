/*
 * Shows an alert dialog whose title and message are string resource ids taken from the fragment
 * arguments, with Cancel and Continue buttons. createDialogForAppRedirection fills those arguments
 * and onCreateDialog reads them back, so a dialog built another way must supply TITLE and MESSAGE
 * before it is shown. Continue posts a MicRedirectionActionEvent on the bus inherited from
 * BaseDialog when REDIRECTION is MIC, then dismisses.
 */
package com.hp.linkreadersdk.mic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.dialog.BaseDialog;

public class MICAppRedirectionDialog extends BaseDialog {

    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";
    private static final String REDIRECTION = "REDIRECTION";
    private static final String REDIRECT_TO_MIC = "MIC";

    /**
     * Carries no data; only its type tells bus subscribers that Continue was pressed.
     */
    public class MicRedirectionActionEvent {

    }

    ;

    /**
     * Fragment tag used when MicHelper shows the dialog; it is the fully qualified class name.
     */
    public static final String TAG = MICAppRedirectionDialog.class.getName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because setView attaches it; the message goes into the
        // layout's android.R.id.text1 TextView.
        View view = inflater.inflate(R.layout.mic_message, null);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getMessageResourceId());

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getTitleResourceId())
                .setView(view)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only post the redirection event when this dialog was created for the MIC redirection
                        if (getArguments().getString(REDIRECTION).equals(REDIRECT_TO_MIC)) {
                            bus.post(new MicRedirectionActionEvent());
                        }
                        dialog.dismiss();
                    }
                })
                .create();

        // Tapping outside cancels the dialog, like the Cancel button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    protected int getTitleResourceId() {
        // Throws when the argument is absent, so the dialog fails at creation instead of getInt
        // silently returning 0.
        if (!getArguments().containsKey(TITLE))
            throw new IllegalArgumentException();

        return getArguments().getInt(TITLE);
    }

    protected int getMessageResourceId() {
        if (!getArguments().containsKey(MESSAGE))
            throw new IllegalArgumentException();

        return getArguments().getInt(MESSAGE);
    }

    public static MICAppRedirectionDialog createDialogForAppRedirection() {

        Bundle bundle = new Bundle();
        bundle.putInt(TITLE, R.string.mic_redirection_title);
        bundle.putInt(MESSAGE, R.string.mic_redirection_text);
        bundle.putString(REDIRECTION, REDIRECT_TO_MIC);

        MICAppRedirectionDialog dialog = new MICAppRedirectionDialog();
        dialog.setArguments(bundle);

        return dialog;
    }
}
