/*
 * Turns error values into titled error dialogs on a host activity. Each public overload takes one
 * status type and picks a title and message string resource pair for it. The dialog is shown as a
 * GenericErrorDialog through the host's support fragment manager. Values with no case, such as OK,
 * show nothing.
 */
package com.hp.linkreadersdk.presenter;

import android.support.v7.app.AppCompatActivity;

import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.dialog.GenericErrorDialog;
import com.hp.linkreadersdk.payoff.PayoffStatus;
import com.hp.linkreadersdk.resolver.ResolveStatus;

import javax.inject.Inject;

public class ErrorPresenter {

    /**
     * Empty constructor marked for injection so Dagger can provide instances; PayoffResultHandler
     * also creates one directly with new.
     */
    @Inject
	public ErrorPresenter() {}

    public void presentErrorMessage(PayoffStatus.StatusCode errorCode, AppCompatActivity host) {
        showErrorDialog(host, errorCode);
    }

    public void presentErrorMessage(ResolveStatus.StatusCode statusCode, AppCompatActivity host) {
        showErrorDialog(host, statusCode);
    }

	public void presentErrorMessage(PresentationStatus presentationStatus, AppCompatActivity host) {
        // Phone and SMS failures both show the phone-unavailable text. Contact, email, MMS,
        // calendar and unsupported-type cases show the invalid-link message under the
        // unexpected-error title. OK, PAYOFF_ERROR and RESOLVER_ERROR have no case and show
        // nothing.
        switch (presentationStatus) {
            case UNAVAILABLE_PHONE:
            case SMS_INTENT_NOT_SUPPORTED:
                showErrorDialog(host, R.string.phone_call_unavailable_dialog_title, R.string.phone_call_unavailable_dialog_message);
                break;
            case CONTACT_INTENT_NOT_SUPPORTED:
            case EMAIL_INTENT_NOT_SUPPORTED:
            case MMS_INTENT_NOT_SUPPORTED:
            case CALENDAR_INTENT_NOT_SUPPORTED:
            case UNSUPPORTED_TYPE:
                showErrorDialog(host, R.string.unexpected_error_title, R.string.invalid_link_dialog_content);
                break;
            case UNSUPPORTED_QRCODE:
                showErrorDialog(host, R.string.unsupported_qr_code_title, R.string.unsupported_qr_code_message);
                break;
            case UNEXPECTED:
                showErrorDialog(host, R.string.unexpected_error_title, R.string.unexpected_error_message);
                break;
        }
	}

    private void showErrorDialog(AppCompatActivity host, PayoffStatus.StatusCode errorCode) {
        // Only three payoff values have dialogs; OK, INCOMPLETE_PAYOFF and RESOLVER_ERROR fall
        // through the switch without showing anything.
        switch (errorCode) {
            case UNSUPPORTED_TYPE:
                showErrorDialog(host, R.string.uh_oh, R.string.content_not_supported);
                break;
            case INVALID_PAYOFF:
                showErrorDialog(host, R.string.invalid_link_dialog_title, R.string.invalid_link_dialog_content);
                break;
            case UNEXPECTED:
                showErrorDialog(host, R.string.unexpected_error_title, R.string.unexpected_error_message);
                break;
        }
    }

    private void showErrorDialog(AppCompatActivity host, ResolveStatus.StatusCode statusCode) {
        // Network error and unknown host share the no-connection dialog; out-of-range, unexpected
        // and HTTP errors share the generic unexpected-error dialog.
        switch (statusCode) {
            case NETWORK_ERROR:
            case UNKNOWN_HOST:
                showErrorDialog(host, R.string.no_internet_connection_title, R.string.no_internet_connection_history_message);
                break;
            case NETWORK_TIMEOUT:
                showErrorDialog(host, R.string.network_timeout_title, R.string.network_timeout_message);
                break;
            case LINK_NO_LONGER_ACTIVE:
                showErrorDialog(host, R.string.link_no_longer_active_title, R.string.link_no_longer_active_message);
                break;
            case LINK_OUT_OF_RANGE:
            case UNEXPECTED:
            case HTTP_ERROR:
                showErrorDialog(host, R.string.unexpected_error_title, R.string.unexpected_error_message);
                break;
        }
    }

	private void showErrorDialog(AppCompatActivity host, int titleRes, int messageRes) {
		final GenericErrorDialog genericErrorDialog = GenericErrorDialog.fromTitleAndMessage(titleRes, messageRes);
		// The title string, resolved through the host, doubles as the fragment tag, so dialogs
		// with the same title share a tag.
		genericErrorDialog.show(host.getSupportFragmentManager(), host.getString(titleRes));
	}

    //
    // Inner classes
    //

    public static class PresentationException extends Exception {
        private PresentationStatus presentationStatus;

        /**
         * Wraps a PresentationStatus in a checked exception so callers can throw it and recover
         * the status later.
         */
        public PresentationException(PresentationStatus presentationStatus) {
            this.presentationStatus = presentationStatus;
        }

        public PresentationStatus getPresentationStatus() {
            return presentationStatus;
        }
    }

    /**
     * These values can travel as Serializable intent extras, which Java enums support;
     * PayoffResultHandler dispatches them to this class.
     */
    public enum PresentationStatus {
        OK, EMAIL_INTENT_NOT_SUPPORTED, MMS_INTENT_NOT_SUPPORTED, CALENDAR_INTENT_NOT_SUPPORTED,
        CONTACT_INTENT_NOT_SUPPORTED, SMS_INTENT_NOT_SUPPORTED, UNAVAILABLE_PHONE, UNEXPECTED,
        UNSUPPORTED_QRCODE, UNSUPPORTED_TYPE, PAYOFF_ERROR, RESOLVER_ERROR
    }

}
