/*
 * Shows the signed-in user's name and email on an account tab and lets them change the email,
 * toggle the intro guide, leave feedback, open a help page, change the password or log out.
 * Services are fetched once in onCreate, and getUserDetails fills the name and email from an
 * asynchronous whoAmI call when the view is built and again whenever a connectivity broadcast
 * reports a connection. Feedback and password screens are pushed as fragments onto the activity's
 * back stack, and onPause pops the top entry. Every server callback returns to the UI thread
 * before touching views, and first checks that the fragment still has an activity.
 */
package com.rentatix.rentatix4.organiser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.AuthHelper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.FirstTimeGuideActivity;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.ActiveUser;
import com.rentatix.aurasmasdk.EditService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.ALog;

public class AccountMeTab extends Fragment {
    private static final ALog LOG = new ALog("AccountMeTab");

    private EditText email;
    private TextView username;
    private View progressView;

    private AuthService authService;
    private EditService editService;

    private Switch showIntro;

    /**
     * Refetches user details when the network comes back; a broadcast without extras, or one
     * flagged as having no connectivity, is ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null && !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                getUserDetails();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either service stays null if its lookup throws, so getUserDetails and changeEmail check
        // for null before using it.
        try {
            authService = AuthService.getService(RentatixContextHolder.getRentatixContext(getActivity()));
            editService = EditService.getService(RentatixContextHolder.getRentatixContext(getContext()));
        } catch (RentatixException e) {
            LOG.error("Error getting services: ", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pops the top back stack entry, which removes a feedback or password fragment this tab
        // pushed, so the user does not return to it after the screen is paused.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.rentatix_account_me_tab, container, false);

        final View logoutButton = v.findViewById(R.id.rentatix_logout_button);
        final View passwordButton = v.findViewById(R.id.rentatix_password_button);
        final View requestHelpButton = v.findViewById(R.id.request_help);
        final View feedbackButton = v.findViewById(R.id.leave_feedback);

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedback();
            }
        });

        // The preference file and the key are both named "ShownGuide", and mode 0 is private. The
        // stored flag is the inverse of the switch state.
        showIntro = (Switch) v.findViewById(R.id.show_intro);
        showIntro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences("ShownGuide",0);
            SharedPreferences.Editor ed = sharedpreferences.edit();
            // Switch on means the intro guide should be shown again
            if (isChecked) {
                ed.putBoolean("ShownGuide", false);
            } else {
                ed.putBoolean("ShownGuide", true);
            }
            // commit writes synchronously, so the flag is stored before the listener returns.
            ed.commit();
            }
        });

        progressView = v.findViewById(R.id.progressView);

        email = (EditText) v.findViewById(R.id.rentatix_email_button);
        // Reads email.hasFocus() rather than the hasFocus argument. The text is gray while it is
        // being edited and takes the theme color otherwise.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (email.hasFocus()) {
                    email.setTextColor(Color.GRAY);
                }
                else {
                    email.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.rentatix_themeColor));
                }
            }
        });
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key or the keyboard's Done action submits the new address.
                // Returning false still lets the default editor handling run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    changeEmail();
                }
                return false;
            }
        });

        username = (TextView) v.findViewById(R.id.username);

        requestHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRequestHelp();
            }
        });

        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChangePassword();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout only happens after the user confirms in this dialog.
                DialogFragment newFragment = new LogoutQuestionDialogFragment();
                newFragment.show(getFragmentManager(), "dialog");
            }
        });

        // Fetches the name and email right away. The receiver registered next repeats the fetch
        // after connectivity changes.
        getUserDetails();

        // Registered here, so it must be unregistered in onDestroyView to avoid leaking the
        // receiver into the activity.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        return v;
    }

    @Override
    public void onDestroyView() {
        LOG.debug("onDestroyView");
        // Without an activity there is nothing to unregister from. The catch covers a receiver
        // that is not currently registered, which would otherwise throw.
        if ( getActivity() != null ) {
            try {
                getActivity().unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                LOG.error("Error calling unregisterReceiver on broadcast receivers", e);
            }
        }
        super.onDestroyView();
    }

    private void startRequestHelp() {
        if ( getActivity() != null ) {
            // Starts the built-in web activity pointed at a fixed support page. The load source is
            // marked as Other.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), RentatixWebActivity.class);
                    intent.putExtra("webUrl", "https://support.example/hc/en-us");
                    intent.putExtra("webLoadSource", RentatixWebActivity.WebLoadSource.Other);
                    startActivity(intent);
                }
            });
        }
    }

    private void showFeedback() {
        if ( getActivity() != null ) {
            // Uses add rather than replace, so this tab stays underneath and reappears when the
            // feedback fragment is popped.
            final FeedbackFragment feedbackFragment = new FeedbackFragment();
            // Passes the address fetched by whoAmI or typed by the user, for the "contact me" choice.
            feedbackFragment.setUserEmail(email.getText().toString());
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.rentatix_organiser_fragment_parent, feedbackFragment, "feedback")
                    .addToBackStack("name")
                    .commit();
        }
    }

    private void getUserDetails() {
        // Without a service there is no lookup, and the fields keep whatever text they already
        // have.
        if (authService == null) {
            return;
        }
        try {
            authService.whoAmI(new ResultHandler<ActiveUser>() {

                @Override
                public void handleResult(final ActiveUser result, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("Whoami failed: ", throwable);
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                username.setText(result.getName());
                                email.setText(result.getEmail());
                            }
                        });
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Whoami failed: ", e);
        }
    }

    private void startChangePassword() {
        if ( getActivity() != null ) {
            // Same pattern as showFeedback: the password fragment is added over this tab under the
            // back stack name "name".
            Fragment passwordChangeFragment = new ChangePasswordTab();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.rentatix_organiser_fragment_parent, passwordChangeFragment, "password")
                    .addToBackStack("name")
                    .commit();
        }
    }

    /**
     * An empty address shows the invalid-address dialog, and a missing service the generic error,
     * without a server call. Otherwise input is locked until the asynchronous edit reports back.
     */
    private void changeEmail() {
        String newEmail = email.getText().toString();
        // Set by every branch that fails before reaching the server, then shown by the single
        // error dialog at the end of the method.
        int errorTextId;

        if (newEmail.isEmpty()) {
            errorTextId = R.string.rentatix_InvalidEmailAddress;
        } else if (editService == null) {
            errorTextId = R.string.rentatix_error_dialog;
        } else {
            try {
                // Disables the field and shows the spinner before the call, so a second submit
                // cannot start while the first is pending.
                disableOrEnableInput(false);
                editService.editCurrentUser(newEmail, new ResultHandler<Void>() {
                    @Override
                    public void handleResult(Void result, Throwable error) {
                        // Re-enabling runs before the activity check. It is a no-op when the
                        // fragment has already detached, because disableOrEnableInput checks for
                        // an activity.
                        disableOrEnableInput(true);

                        if ( getActivity() == null ) {
                            // activity not visible anymore
                            return;
                        }

                        if (error != null) {
                            LOG.error("Change email failed: ", error);

                            // The server's PARAMETER_INVALID error is shown as the same
                            // invalid-address message as an empty field. Any other failure shows
                            // the generic change-failed message and passes the throwable along.
                            if ( error instanceof RentatixException &&
                                    ((RentatixException)error).getErrorType() == RentatixErrorType.PARAMETER_INVALID ) {
                                ErrorDialog.showErrorDialog(getActivity(),R.string.rentatix_InvalidEmailAddress, null);
                            }
                            else {
                                ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_failedToChangeEmail, error);
                            }
                            return;
                        }

                        // On success a short toast is shown and focus is cleared, which turns the
                        // text back to the theme color through the focus listener.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.rentatix_email_changed, Toast.LENGTH_SHORT).show();
                                if ( email != null ) {
                                    email.clearFocus();
                                }
                            }
                        });
                    }
                });
                // Returns so the trailing error dialog is skipped once the request has started.
                // That dialog is reached only if the address is empty, the service is missing, or
                // the call throws synchronously.
                return;
            } catch (RentatixException e) {
                // A synchronous throw means no callback will come, so input is re-enabled here
                // instead.
                errorTextId = R.string.rentatix_error_dialog;
                disableOrEnableInput(true);
            }
        }
        ErrorDialog.showErrorDialog(getActivity(), errorTextId, null);
    }

    /**
     * One switch for both states: true enables the field and hides the spinner, false disables it
     * and shows the spinner. It is posted to the UI thread because callers may run on a callback
     * thread.
     */
    private void disableOrEnableInput(final boolean enableInput) {
        if ( getActivity() != null ) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    email.setEnabled(enableInput);
                    progressView.setVisibility(enableInput?View.GONE:View.VISIBLE);
                }
            });
        }
    }

    /**
     * Static so the fragment manager can recreate it without an enclosing AccountMeTab instance.
     */
    public static class LogoutQuestionDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns no dialog if there is no activity to build it with.
            if ( getActivity() == null ) {
                // activity not visible anymore
                return null;
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.rentatix_logout_text)
                    .setMessage(R.string.rentatix_sure_logout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            logout();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    })
                    .create();
        }

        private void logout() {
            if ( getActivity() != null ) {
                try {
                    // The activity is kept in a local so the callbacks below can still use it
                    // after this dialog fragment has detached.
                    final Activity activity = getActivity();
                    // A fresh service lookup. If it throws, the catch shows the logout-failed
                    // dialog and no request is sent.
                    AuthService authService = AuthService.getService(RentatixContextHolder.getRentatixContext(activity));

                    final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.ThemeColorDialogAccent);
                    dialog.setIndeterminate(true);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });

                    // The handler ignores the result and the throwable. On either outcome it
                    // dismisses the spinner, clears the persisted user, opens the first-time guide
                    // and finishes the current activity.
                    authService.logout(new ResultHandler<Void>() {
                        @Override
                        public void handleResult(Void result, Throwable throwable) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    // The persisted user is cleared before the guide activity
                                    // starts.
                                    AuthHelper.unpersistUser(activity);
                                    Intent intent = new Intent(activity, FirstTimeGuideActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            });
                        }
                    });
                } catch (RentatixException e) {
                    ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_logout_failed, null);
                }
            }
        }
    }
}
