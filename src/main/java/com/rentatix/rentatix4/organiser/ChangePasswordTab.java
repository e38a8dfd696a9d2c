package com.rentatix.rentatix4.organiser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.ALog;

/**
 * Change password for the change password tab.
 */
public class ChangePasswordTab extends Fragment {
    /**
     * The logger.
     */
    private static final ALog LOG = new ALog("ChangePasswordTab");
    /**
     * The UI edit text field for the old password.
     */
    private EditText oldPasswordET;
    /**
     * The UI edit text field for the new password.
     */
    private EditText newPasswordET;
    /**
     * The UI edit text field for the confirm password.
     */
    private EditText confirmPasswordET;
    /**
     * The button that they press to change their password.
     */
    private View changePasswordButton;
    /**
     * Instance of the Rentatix Auth service.
     */
    private AuthService authService;
    /**
     * The view showing the progress circle when doing the auth stuff.
     */
    private View progressView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On failure the error is only logged and authService stays null.
            authService = AuthService.getService(RentatixContextHolder.getRentatixContext(getContext()));
        } catch (final RentatixException e) {
            LOG.error("Error getting services:", e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.rentatix_change_password_tab, container, false);

        oldPasswordET = (EditText) v.findViewById(R.id.rentatix_password_et);
        newPasswordET = (EditText) v.findViewById(R.id.rentatix_new_password_et);
        confirmPasswordET = (EditText) v.findViewById(R.id.rentatix_confirm_password_et);
        progressView = v.findViewById(R.id.rentatix_password_spinner);

        confirmPasswordET.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id,
                    final KeyEvent keyEvent) {
                // Done on the confirm field submits like the button; returning false leaves the
                // action unconsumed, so default IME handling still runs.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    changePassword();
                }
                return false;
            }
        });

        changePasswordButton = v.findViewById(R.id.rentatix_password_submit_button);
        changePasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                changePassword();
            }
        });

        // Back button to return to previous.
        v.findViewById(R.id.rentatix_password_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                if (getActivity() != null && getView() != null) {
                    // Hide the keyboard first.
                    getView().clearFocus();
                    // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, so it is
                    // closed before going back.
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                                           Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                    getActivity().onBackPressed();
                }
            }
        });

        // put focus on the old password field
        oldPasswordET.requestFocus();
        // Focus goes to the old password field and the keyboard is forced open; the back and
        // submit paths hide it explicitly.
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                                                              Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return v;
    }

    /**
     * Disable or enable the user input field and show progress circle if it's disabled.
     * @param enableInput   if false then disable the input fields and show the progress circle.
     */
    private void disableOrEnableInput(final boolean enableInput) {
        // Called from service callbacks that may run on any thread, so view changes are posted to
        // the UI thread; nothing happens once detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    oldPasswordET.setEnabled(enableInput);
                    newPasswordET.setEnabled(enableInput);
                    confirmPasswordET.setEnabled(enableInput);
                    changePasswordButton.setEnabled(enableInput);
                    // show the progress spinner while we're passing the data and hide when we're done
                    progressView.setVisibility(enableInput == true ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Change the password.
     */
    private void changePassword() {
        if (getActivity() == null || getView() == null) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                               Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validating so the error dialog or spinner is not covered.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        final String oldPassword = oldPasswordET.getText().toString();
        final String newPassword = newPasswordET.getText().toString();
        final String confirmPassword = confirmPasswordET.getText().toString();

        int errorNum;
        // Checks run in order and the first failure wins. Only emptiness and equality are checked
        // here; other password rules are left to the service. For example, old "a", new "b",
        // confirm "c" gives rentatix_noMatchPassword.
        if (oldPassword.isEmpty()) {
            errorNum = R.string.rentatix_oldInvalidPassword;
        } else if (newPassword.isEmpty()) {
            errorNum = R.string.rentatix_InvalidPassword;
        } else if (!newPassword.equals(confirmPassword)) {
            errorNum = R.string.rentatix_noMatchPassword;
        } else {
            try {
                if (authService == null) {
                    authService = AuthService.getService(RentatixContextHolder.getRentatixContext(getContext()));
                }
                // disable input fields and display the progress circle
                disableOrEnableInput(false);

                authService.changePassword(oldPassword, newPassword, new ResultHandler<Void>() {

                    @Override
                    public void handleResult(final Void result, final Throwable error) {
                        // If the fragment was detached before the result came back, nothing is
                        // updated or shown.
                        if (getActivity() != null) {
                            // enable input fields and hide the progress circle
                            disableOrEnableInput(true);

                            if (error != null) {
                                LOG.error("Change password failed: ", error);
                                // display error based on the error from the service
                                ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_failedToChangePassword, error);
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // display a success toast
                                        final Toast toast = Toast.makeText(getActivity(), R.string.rentatix_password_changed, Toast.LENGTH_SHORT);
                                        toast.show();
                                        // On success the tab is popped off the back stack,
                                        // returning to the previous screen.
                                        getFragmentManager().popBackStack();
                                    }
                                });
                            }
                        }
                    }
                });
                // The outcome is reported by the callback, so the shared error dialog below is
                // skipped.
                return;
            } catch (final RentatixException e) {
                // A synchronous failure re-enables the inputs and falls through to a generic
                // error.
                disableOrEnableInput(true);
                errorNum = R.string.rentatix_error_dialog;
            }
        }

        // Local validation failures and synchronous service errors are shown with no cause
        // attached.
        ErrorDialog.showErrorDialog(getActivity(), errorNum, null);
    }
}
