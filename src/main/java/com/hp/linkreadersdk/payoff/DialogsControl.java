/*
 * Shows error dialogs built by GenericErrorDialog from two string resource ids, one for the title
 * and one for the message. Each named show method picks a fixed title and message pair and passes
 * it to the activity overload of showErrorDialog. That overload gets the fragment manager and the
 * dialog tag from the activity, so a null activity makes any of these methods do nothing.
 */
package com.hp.linkreadersdk.payoff;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.dialog.GenericErrorDialog;

public class DialogsControl {
    private static final String GA_HTTP_ERROR = "Http error inspecting for payoff";
    private static final String GA_NO_INTERNET_CONNECTION_ERROR = "No Internet Connection Error";

    public void showInvalidLinkDialog(AppCompatActivity activity) {
        if (activity != null) {
            showErrorDialog(activity, R.string.invalid_link_dialog_title, R.string.invalid_link_dialog_content);
        }
    }

    public void showUnsupportedQRCodeDialog(AppCompatActivity activity) {
        if (activity != null) {
            showErrorDialog(activity, R.string.unsupported_qr_code_title, R.string.unsupported_qr_code_message);
        }
    }

    public void showNoInternetConnectionDialog(AppCompatActivity activity) {
        if (activity != null) {
            showErrorDialog(activity, R.string.no_internet_connection_title, R.string.no_internet_connection_message);
        }
    }

    public void showUnableToUsePhonePropertiesDialog(AppCompatActivity activity) {
        if (activity != null) {
            showErrorDialog(activity, R.string.phone_call_unavailable_dialog_title,
                    R.string.phone_call_unavailable_dialog_message);
        }
    }

    /**
     * The tag passed to show is the resolved title text, so dialogs with the same title share one
     * tag.
     */
    public void showErrorDialog(AppCompatActivity activity, int errorTitle, int errorMsg) {
        if (activity != null) {
            GenericErrorDialog.fromTitleAndMessage(errorTitle, errorMsg)
                    .show(activity.getSupportFragmentManager(), activity.getString(errorTitle));
        }
    }

    /**
     * Unlike the activity overload, this one has no null check, and the caller supplies both the
     * fragment manager and the tag.
     */
    public void showErrorDialog(FragmentManager fragmentManager, int errorTitle, int errorMsg, String tag) {
        GenericErrorDialog.fromTitleAndMessage(errorTitle, errorMsg)
                .show(fragmentManager, tag);
    }
}
