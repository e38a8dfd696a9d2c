/*
 * Runs sign-in for the app in one screen, moving through register steps (email, username,
 * password) or login steps (username, password) and ending with RESULT_OK once a session is set
 * up. Each step is a LoginStage; gotToStage shows only that stage's views, and next and
 * onBackPressed move between stages. The register and login buttons call loginOrRegister, which
 * picks a flow from the current AuthState: log in, create and then log in, upgrade a guest, or log
 * out a guest, log in and import the guest's data. Every AuthService call reports back through a
 * ResultHandler, and all of them end in finishWithOK or an error dialog. The progress dialog and
 * the button states are handled through the UI thread.
 */
package com.rentatix.rentatix4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.AuthHelper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.util.ProgressDialogFragment;
import com.rentatix.aurasmaplugin.util.ShareUrlHelper;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.ValidateHelpers;

import java.sql.SQLException;

/**
 * Handles the login and registration screen, and also the JUST_SKIP mode, which shows no layout
 * and only creates a guest. It listens to ErrorDialog so that the screen can close when the user
 * dismisses an error.
 */
public class LoginActivity extends Activity implements ErrorDialog.ErrorDialogFragmentListener {

    /**
     * Intent extra that picks the first stage. When true or missing, the screen starts at
     * REGISTER_EMAIL; when false, it starts at LOGIN_USERNAME.
     */
    public static final String LOGIN_SHOW_NEW_USER = "LoginShowNewUser";
    /**
     * Intent extra that lets the skip (guest) button appear on the two first stages.
     */
    public static final String SHOW_GUEST_BUTTON = "showGuestButton";
    /**
     * Intent extra that skips the layout and goes straight to guest creation in onResume.
     */
    public static final String JUST_SKIP = "JustSkip";

    private static final ALog LOG = new ALog(LoginActivity.class.getSimpleName());

    /**
     * Steps of the form. NONE is the state before any stage is shown, and it stays NONE in
     * JUST_SKIP mode.
     */
    public enum LoginStage {
        NONE, REGISTER_EMAIL, REGISTER_USERNAME, REGISTER_PASSWORD, LOGIN_USERNAME, LOGIN_PASSWORD
    }

    /**
     * The stage now on screen. gotToStage sets it, and next and onBackPressed read it to decide
     * where to go.
     */
    private LoginStage loginStage;

    private EditText emailEditTextView;
    private EditText usernameRegisterEditTextView;
    private EditText passwordRegisterEditTextView;
    private EditText usernameLoginEditTextView;
    private EditText passwordLoginEditTextView;
    private TextView emailTitleTextView;
    private TextView usernameRegisterTitleTextView;
    private TextView passwordRegisterTitleTextView;
    private TextView usernameLoginTitleTextView;
    private TextView passwordLoginTitleTextView;
    private TextView emailTextView;
    private TextView usernameRegisterTextView;
    private TextView passwordRegisterTextView;
    private TextView usernameLoginTextView;
    private TextView passwordLoginTextView;
    private TextView forgotUsernameTextView;
    private TextView forgotPasswordTextView;
    private Button nextButton;
    private Button registerButton;
    private Button loginButton;
    private Button skipButton;
    /**
     * Copied from SHOW_GUEST_BUTTON in onCreate, and read on every gotToStage call.
     */
    private boolean showSkip;

    /**
     * Non-null while the progress dialog is up. It is set and cleared on the UI thread.
     */
    private ProgressDialogFragment progressDialogFragment;
    /**
     * Keeps a second resume of the same instance from starting another guest creation.
     */
    private boolean guestStarted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // NONE stays in place in JUST_SKIP mode. That makes onBackPressed fall through to the
        // default back handling, and it keeps gotToStage from being called while no views exist.
        loginStage = LoginStage.NONE;

        // In JUST_SKIP mode no layout is set and every view field stays null, so only onResume
        // does any work.
        if (!getIntent().getBooleanExtra(JUST_SKIP, false)) {

            setContentView(R.layout.rentatix_login_activity);

            emailEditTextView = (EditText)findViewById(R.id.rentatix_txt_email_register);
            usernameRegisterEditTextView = (EditText) findViewById(R.id.rentatix_txt_username_register);
            passwordRegisterEditTextView = (EditText) findViewById(R.id.rentatix_txt_password_register);
            usernameLoginEditTextView = (EditText) findViewById(R.id.rentatix_txt_username_exist);
            passwordLoginEditTextView = (EditText) findViewById(R.id.rentatix_txt_password_exist);
            emailTitleTextView = (TextView)findViewById(R.id.rentatix_title_email_register);
            usernameRegisterTitleTextView = (TextView) findViewById(R.id.rentatix_title_username_register);
            passwordRegisterTitleTextView = (TextView) findViewById(R.id.rentatix_title_password_register);
            usernameLoginTitleTextView = (TextView) findViewById(R.id.rentatix_title_username_existing);
            passwordLoginTitleTextView = (TextView) findViewById(R.id.rentatix_title_password_existing);
            emailTextView = (TextView)findViewById(R.id.rentatix_text_email_register);
            usernameRegisterTextView = (TextView) findViewById(R.id.rentatix_text_username_register);
            passwordRegisterTextView = (TextView) findViewById(R.id.rentatix_text_password_register);
            usernameLoginTextView = (TextView) findViewById(R.id.rentatix_text_username_existing);
            passwordLoginTextView = (TextView) findViewById(R.id.rentatix_text_password_existing);
            forgotUsernameTextView = (TextView) findViewById(R.id.rentatix_forgot_username);
            forgotPasswordTextView = (TextView) findViewById(R.id.rentatix_forgot_password);
            nextButton = (Button) findViewById(R.id.rentatix_btn_login_next);
            registerButton = (Button) findViewById(R.id.rentatix_btn_login_create_account);
            loginButton = (Button) findViewById(R.id.rentatix_btn_log_in);
            skipButton = (Button) findViewById(R.id.rentatix_btn_skip);

            // The IME "next" key on the email and username fields acts like a tap on the Next
            // button. Returning false lets the keyboard's own handling go on as well.
            OnEditorActionListener nextEditorActionListener = new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        nextButton.performClick();
                    }
                    return false;
                }
            };

            emailEditTextView.setOnEditorActionListener(nextEditorActionListener);
            usernameRegisterEditTextView.setOnEditorActionListener(nextEditorActionListener);
            usernameLoginEditTextView.setOnEditorActionListener(nextEditorActionListener);

            // The "done" key on the register password field submits the registration through
            // registerButton.
            OnEditorActionListener registerEditorActionListener = new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        registerButton.performClick();
                    }
                    return false;
                }
            };

            passwordRegisterEditTextView.setOnEditorActionListener(registerEditorActionListener);

            // The "done" key on the login password field submits the login through loginButton.
            OnEditorActionListener loginEditorActionListener = new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        loginButton.performClick();
                    }
                    return false;
                }
            };

            passwordLoginEditTextView.setOnEditorActionListener(loginEditorActionListener);

            String username = AuthHelper.getPersistedUser(this);
            // prefill the persisted user unless it contains ':'
            if (username != null && !username.contains(":")) {
                usernameLoginEditTextView.setText(username);
            }

            // This is read before gotToStage, because gotToStage uses it to set the skip button's
            // visibility.
            showSkip = getIntent().getBooleanExtra(SHOW_GUEST_BUTTON, false);
            gotToStage(getIntent().getBooleanExtra(LOGIN_SHOW_NEW_USER, true) ?
                    LoginStage.REGISTER_EMAIL : LoginStage.LOGIN_USERNAME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs only on the first resume of this instance while the extra is set.
        if (!guestStarted && getIntent().getBooleanExtra(JUST_SKIP, false)) {
            guestStarted = true;
            createGuest();
        }
    }

    /**
     * Shows only the views that belong to newLoginStage and hides the rest. For example,
     * LOGIN_USERNAME shows the login username field, its text and title, the forgot-username link,
     * Next, and skip when showSkip is true. Every other field group is GONE.
     */
    private void gotToStage(LoginStage newLoginStage) {

        emailEditTextView
                .setVisibility(LoginStage.REGISTER_EMAIL.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        usernameRegisterEditTextView
                .setVisibility(LoginStage.REGISTER_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        passwordRegisterEditTextView
                .setVisibility(LoginStage.REGISTER_PASSWORD.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        usernameLoginEditTextView
                .setVisibility(LoginStage.LOGIN_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        passwordLoginEditTextView
                .setVisibility(LoginStage.LOGIN_PASSWORD.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        emailTextView
                .setVisibility(LoginStage.REGISTER_EMAIL.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        usernameRegisterTextView
                .setVisibility(LoginStage.REGISTER_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        passwordRegisterTextView
                .setVisibility(LoginStage.REGISTER_PASSWORD.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        usernameLoginTextView
                .setVisibility(LoginStage.LOGIN_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        passwordLoginTextView
                .setVisibility(LoginStage.LOGIN_PASSWORD.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        emailTitleTextView
                .setVisibility(LoginStage.REGISTER_EMAIL.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        usernameRegisterTitleTextView
                .setVisibility(LoginStage.REGISTER_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        passwordRegisterTitleTextView
                .setVisibility(LoginStage.REGISTER_PASSWORD.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        usernameLoginTitleTextView
                .setVisibility(LoginStage.LOGIN_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        passwordLoginTitleTextView
                .setVisibility(LoginStage.LOGIN_PASSWORD.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        forgotUsernameTextView
                .setVisibility(LoginStage.LOGIN_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        forgotPasswordTextView
                .setVisibility(LoginStage.LOGIN_PASSWORD.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        // Next appears on the three stages that lead to a further stage. The two password stages
        // end in Register or Log in instead.
        nextButton
                .setVisibility(LoginStage.REGISTER_EMAIL.equals(newLoginStage)
                        || LoginStage.REGISTER_USERNAME.equals(newLoginStage)
                        || LoginStage.LOGIN_USERNAME.equals(newLoginStage) ? View.VISIBLE : View.GONE);
        registerButton
                .setVisibility(LoginStage.REGISTER_PASSWORD.equals(newLoginStage)
                        ? View.VISIBLE : View.GONE);
        loginButton
                .setVisibility(LoginStage.LOGIN_PASSWORD.equals(newLoginStage)
                        ? View.VISIBLE : View.GONE);
        // Skip becomes INVISIBLE, not GONE, so it keeps its space in the layout. It appears only
        // on the two entry stages, and only when showSkip is true.
        skipButton
                .setVisibility(showSkip && (LoginStage.REGISTER_EMAIL.equals(newLoginStage)
                        || LoginStage.LOGIN_USERNAME.equals(newLoginStage))
                        ? View.VISIBLE : View.INVISIBLE);

        switch (newLoginStage) {
            case REGISTER_EMAIL:
                emailEditTextView.requestFocus();
                break;
            case REGISTER_USERNAME:
                usernameRegisterEditTextView.requestFocus();
                break;
            case REGISTER_PASSWORD:
                passwordRegisterEditTextView.requestFocus();
                break;
            case LOGIN_USERNAME:
                usernameLoginEditTextView.requestFocus();
                break;
            case LOGIN_PASSWORD:
                passwordLoginEditTextView.requestFocus();
                break;
        }

        // Asks for the soft keyboard, so the field that just got focus can be typed into at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The stage is recorded last, after the views match it.
        loginStage = newLoginStage;
    }

    /**
     * Moves forward one stage when the entered value passes validation. Otherwise it shows a
     * dialog that does not end the activity. For example, a valid username on REGISTER_USERNAME
     * leads to REGISTER_PASSWORD. The editor listeners reach this through nextButton.performClick.
     */
    public void next(View view) {
        switch (loginStage) {
            case REGISTER_EMAIL:
                String email = emailEditTextView.getText().toString();
                if (email.length() <= 1 || ValidateHelpers.isValidEmail(email)) {
                    gotToStage(LoginStage.REGISTER_USERNAME);
                } else {
                    showErrorDialogAndHideSpinner(R.string.rentatix_InvalidEmailAddress, false);
                }
                break;
            case REGISTER_USERNAME:
                String usernameRegister = usernameRegisterEditTextView.getText().toString();
                if (ValidateHelpers.isValidUsername(usernameRegister)) {
                    gotToStage(LoginStage.REGISTER_PASSWORD);
                } else {
                    showErrorDialogAndHideSpinner(R.string.rentatix_InvalidUsername, false);
                }
                break;
            case LOGIN_USERNAME:
                String usernameLogin = usernameLoginEditTextView.getText().toString();
                if (ValidateHelpers.isValidUsername(usernameLogin)) {
                    gotToStage(LoginStage.LOGIN_PASSWORD);
                } else {
                    showErrorDialogAndHideSpinner(R.string.rentatix_InvalidUsername, false);
                }
                break;
            // Stages that have no Next button (the password stages and NONE) only log this.
            default:
                LOG.error("Calling Next when we should not, current status: " + loginStage.name());
        }
    }

    @Override
    public void onBackPressed() {
        switch (loginStage) {
            case REGISTER_USERNAME:
                gotToStage(LoginStage.REGISTER_EMAIL);
                break;
            case REGISTER_PASSWORD:
                // The password typed so far is cleared when leaving a password stage, so it is not
                // shown again when the user comes back.
                passwordRegisterEditTextView.setText(null);
                gotToStage(LoginStage.REGISTER_USERNAME);
                break;
            case LOGIN_PASSWORD:
                passwordLoginEditTextView.setText(null);
                gotToStage(LoginStage.LOGIN_USERNAME);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Click handler for the skip button. It runs the same guest flow that JUST_SKIP starts from
     * onResume.
     */
    public void createGuest(View button) {
        createGuest();
    }

    /**
     * Creates a guest account, saves its id, logs in as that guest, asks for a sync, and then
     * finishes with OK. Each step runs in the callback of the step before it. Server errors show a
     * dialog that does not close the screen. Exceptions thrown by the calls themselves show a
     * dialog that is told to end the activity.
     */
    private void createGuest() {
        showProgressDialogOnUIThread();

        try {
            final AuthService authService = AuthService.getService(RentatixContextHolder.getRentatixContext(this));
            authService.createGuest(null,
                    new ResultHandler<String>() {

                        @Override
                        public void handleResult(String result, Throwable throwable) {
                            if (throwable != null) {
                                LOG.error("Create Guest failed: ", throwable);
                                showServerErrorMessage(throwable);
                            } else {
                                // The guest id is saved before the guest login, so it stays stored
                                // even if the login then fails.
                                AuthHelper.persistUser(LoginActivity.this, result);
                                try {
                                    authService.loginGuest(result,
                                            new ResultHandler<String>() {

                                                @Override
                                                public void handleResult(String deviceId, Throwable throwable) {
                                                    if (throwable != null) {
                                                        LOG.error("Login Guest failed: ", throwable);
                                                        showServerErrorMessage(throwable);
                                                    } else {
                                                        try {
                                                            // A sync failure is only logged and does not stop
                                                            // the flow. The activity still finishes with OK.
                                                            SyncService.getService(RentatixContextHolder.
                                                                    getRentatixContext(LoginActivity.this)).syncNow();
                                                        } catch (RentatixException e) {
                                                            LOG.error("Create Guest failed: ", e);
                                                        }
                                                        finishWithOK();
                                                    }
                                                }
                                            });
                                } catch (RentatixException e) {
                                    LOG.error("Create Guest failed: ", e);
                                    showErrorDialogAndHideSpinner(R.string.rentatix_startup_failed, true);
                                }
                            }
                        }
                    });
            } catch (RentatixException e) {
                LOG.error("Login Guest failed: ", e);
                showErrorDialogAndHideSpinner(R.string.rentatix_error_dialog, true);
            }
    }

    /**
     * Opens the account recovery page in the in-app web activity. The page address is passed
     * through the "webUrl" extra.
     */
    public void recovery(View view) {
        final Intent recoverPasswordIntent =
                new Intent(this, RentatixWebActivity.class);
        recoverPasswordIntent.putExtra("webUrl",
                "https://accounts.example/recovery");
        startActivity(recoverPasswordIntent);
    }

    /**
     * Login button handler. It reads the login username and password fields and passes null for
     * the email.
     */
    public void loginRegisteredUser(View button) {
        final String username = usernameLoginEditTextView.getText().toString();
        final String password = passwordLoginEditTextView.getText().toString();

        loginOrRegister(button, true, username, password, null);
    }

    /**
     * Register button handler. The email and username values are still in their fields, because
     * earlier stages are only hidden and not cleared.
     */
    public void createRegisteredUser(View button) {
        final String username = usernameRegisterEditTextView.getText().toString();
        final String password = passwordRegisterEditTextView.getText().toString();
        final String email = emailEditTextView.getText().toString();

        loginOrRegister(button, false, username, password, email);
    }

    /**
     * Disables the button that was pressed, then decides the flow on a new thread so that getState
     * and the service calls stay off the UI thread. None: log in, or create and then log in.
     * Guest: log out and merge the guest, or upgrade the guest. Any other state: go on with a
     * pending merge if an upgrade username is stored, and otherwise report a login failure.
     * dismissProgressDialog enables the button again.
     */
    private void loginOrRegister(final View button, final boolean existingUser, final String username,
            final String password, final String email) {

        button.setEnabled(false);
        showProgressDialogOnUIThread();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty password is refused here, before any service call is made. The username
                // and email were already checked in next.
                if (password.length() < 1) {
                    showErrorDialogAndHideSpinner(R.string.rentatix_InvalidPassword, false);
                } else {
                    try {
                        final AuthService authService =
                                AuthService.getService(RentatixContextHolder.getRentatixContext(LoginActivity.this));
                        AuthState authState = authService.getState();
                        switch (authState) {
                            case None:
                                if (existingUser) {
                                    loginRegisteredUser(username, password);
                                } else {
                                    createRegisteredUserAndLogin(username, password, email);
                                }
                                break;
                            case Guest:
                                if (existingUser) {
                                    logoutLoginAndMergeGuest(username, password);
                                } else {
                                    upgradeToRegistered(username, password, email);
                                }
                                break;
                            default:
                                // An upgrade username stays stored after a failed import, because
                                // mergeGuest clears it only on success. So a later attempt comes
                                // here, logs in again and retries the import.
                                if (AuthHelper.getUpgradeUsername(LoginActivity.this) != null) {
                                    loginAndMergeGuest(username, password);
                                } else {
                                    showErrorDialogAndHideSpinner(R.string.rentatix_LoginFailure, false);
                                }
                                break;
                        }
                    } catch (RentatixException e) {
                        LOG.error("Join failed: ", e);
                        showErrorDialogAndHideSpinner(R.string.rentatix_error_dialog, true);
                    }
                }
            }
        }).start();
    }

    /**
     * Empties the Channel, Aura and Owner tables after the account changes. Errors are only
     * logged, so the caller goes on to finish whether or not the tables were cleared.
     */
    private void clearDatabases() {
        try {
            RentatixContextHolder.getRentatixContext(this).getDatabase().clearTable(Channel.class);
            RentatixContextHolder.getRentatixContext(this).getDatabase().clearTable(Aura.class);
            RentatixContextHolder.getRentatixContext(this).getDatabase().clearTable(Owner.class);
        } catch (SQLException e) {
            LOG.error("Clear Databases SQL error.", e);
        } catch (RentatixException e) {
            LOG.error("Clear Databases error.", e);
        }
    }

    /**
     * Shared completion for a plain login and for a guest upgrade. On success it stores the
     * returned id as the persisted user, clears the local tables, and finishes with OK.
     */
    final ResultHandler<String> loginUserCallback = new ResultHandler<String>() {

        @Override
        public void handleResult(String result, Throwable throwable) {
            if (throwable != null) {
                LOG.error("Failed while logging in a user.", throwable);
                showServerErrorMessage(throwable);
            } else {
                AuthHelper.persistUser(LoginActivity.this, result);
                clearDatabases();
                finishWithOK();
            }
        }
    };

    /**
     * Turns the current guest into a registered account with the given details. It finishes
     * through loginUserCallback.
     */
    private void upgradeToRegistered(final String username, final String password, final String email)
            throws RentatixException {

        showProgressDialogOnUIThread();

        final AuthService authService =
                AuthService.getService(RentatixContextHolder.getRentatixContext(this));
        authService.upgradeGuestToUser(username, password, email, loginUserCallback);
    }

    /**
     * Creates the account, stores the id it returns, and then logs in with the same credentials.
     * loginUserCallback then replaces the stored id with the id from the login.
     */
    private void createRegisteredUserAndLogin(final String username, final String password, final String email)
            throws RentatixException {

        showProgressDialogOnUIThread();

        final ResultHandler<String> createUserCallback = new ResultHandler<String>() {

            @Override
            public void handleResult(String deviceId, Throwable throwable) {
                if (throwable != null) {
                    LOG.error("Failed while creating a user.", throwable);
                    showServerErrorMessage(throwable);
                } else {
                    AuthHelper.persistUser(LoginActivity.this, deviceId);
                    try {
                        loginRegisteredUser(username, password);
                    } catch (RentatixException e) {
                        LOG.error("Could not login.", e);
                        showErrorDialogAndHideSpinner(R.string.rentatix_error_dialog, true);
                    }
                }
            }
        };
        final AuthService authService =
                AuthService.getService(RentatixContextHolder.getRentatixContext(this));
        authService.createUser(username, password, email, createUserCallback);
    }

    /**
     * Starts a registered login. The result reaches loginUserCallback, which stores the user,
     * clears the tables and finishes.
     */
    private void loginRegisteredUser(String username, String password) throws RentatixException {

        showProgressDialogOnUIThread();

        final AuthService authService =
                AuthService.getService(RentatixContextHolder.getRentatixContext(this));

        authService.loginRegisteredUser(username, password, loginUserCallback);
    }

    private void logoutLoginAndMergeGuest(final String username, final String password) throws RentatixException {

        showProgressDialogOnUIThread();

        // log out the guest, then log in the registered user and merge the guest's data
        try {
            // A failure to get the service is caught here, so the throws clause is never used for
            // it.
            final AuthService authService =
                    AuthService.getService(RentatixContextHolder.getRentatixContext(this));

            authService.logout(new ResultHandler<Void>() {

                @Override
                public void handleResult(Void result, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("Failed to logout:", throwable);
                        showServerErrorMessage(throwable);
                    } else {
                        loginAndMergeGuest(username, password);
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Failed to logout:", e);
            showErrorDialogAndHideSpinner(R.string.rentatix_error_dialog, true);
        }
    }

    /**
     * Logs in the registered user, notes which guest to merge from, and then starts mergeGuest. It
     * is also the way back into a merge that stopped partway, from the default branch of
     * loginOrRegister.
     */
    private void loginAndMergeGuest(final String username, final String password) {

        showProgressDialogOnUIThread();

        try {
            final AuthService authService =
                    AuthService.getService(RentatixContextHolder.getRentatixContext(this));
            authService.loginRegisteredUser(username, password, new ResultHandler<String>() {

                @Override
                public void handleResult(String deviceId, Throwable throwable) {
                    if (throwable != null) {
                        LOG.error("Failed to login registered user:", throwable);
                        showServerErrorMessage(throwable);
                    } else {
                        // Order matters. The old persisted id (the guest) is saved as the upgrade
                        // username before persistUser overwrites it with the new one, unless one
                        // is already stored from an earlier attempt. Reversing these lines would
                        // store the new account as the merge source.
                        if (AuthHelper.getUpgradeUsername(LoginActivity.this) == null) {
                            AuthHelper.setUpgradeUsername(LoginActivity.this,
                                    AuthHelper.getPersistedUser(LoginActivity.this));
                        }
                        AuthHelper.persistUser(LoginActivity.this, deviceId);
                        mergeGuest();
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Failed to login:", e);
            showErrorDialogAndHideSpinner(R.string.rentatix_error_dialog, true);
        }
    }

    /**
     * Imports the data of the account stored as the upgrade username into the user now logged in.
     * Only after the import succeeds does it clear that marker and the local tables and finish.
     */
    private void mergeGuest() {

        showProgressDialogOnUIThread();

        // import the previous guest's data into the logged-in user
        try {
            final AuthService authService =
                    AuthService.getService(RentatixContextHolder.getRentatixContext(this));
            authService.importGuestUserData(AuthHelper.getUpgradeUsername(this),
                    new ResultHandler<Void>() {

                        @Override
                        public void handleResult(Void result, Throwable throwable) {
                            if (throwable != null) {
                                LOG.error("Failed to login registered user:", throwable);
                                showServerErrorMessage(throwable);
                            } else {
                                // The marker is cleared only here. Any failed step before this
                                // leaves it stored, so the merge can be retried.
                                AuthHelper.setUpgradeUsername(LoginActivity.this, null);
                                clearDatabases();
                                finishWithOK();
                            }
                        }
                    });
        } catch (RentatixException e) {
            LOG.error("Failed to merge guest:", e);
            showErrorDialogAndHideSpinner(R.string.rentatix_error_dialog, true);
        }
    }

    /**
     * Calls made while the dialog exists do nothing, so the chained flows can call this at every
     * step. The dialog itself is built on the UI thread, because callers may run on worker or
     * callback threads.
     */
    private void showProgressDialogOnUIThread() {
        if (progressDialogFragment == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialogFragment = ProgressDialogFragment.newInstance(R.string.rentatix_one_moment, R.string.rentatix_pleasewait);
                    progressDialogFragment.show(getFragmentManager(), "tag");
                }
            });
        }
    }

    /**
     * Besides closing the dialog, this enables the register and login buttons again, undoing the
     * setEnabled(false) in loginOrRegister. The null checks cover JUST_SKIP mode, where no buttons
     * exist.
     */
    private void dismissProgressDialog() {
        if (progressDialogFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialogFragment.dismissLoadingDialog();
                    progressDialogFragment = null;

                    if (registerButton != null) {
                        registerButton.setEnabled(true);
                    }
                    if (loginButton != null) {
                        loginButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Non-RentatixException errors get the generic message. Error types not listed below keep the
     * LoginFailure message. None of these ask the dialog to end the activity.
     */
    private void showServerErrorMessage(Throwable throwable) {
        // Stays as the message unless one of the mapped error types below replaces it. For
        // example, INVALID_GRANT becomes the invalid username-or-password message.
        int errorMessage = R.string.rentatix_LoginFailure;

        if (!(throwable instanceof RentatixException)) {
            showErrorDialogAndHideSpinner(R.string.rentatix_error_dialog, false);
        } else {
            RentatixException rentatixException = (RentatixException)throwable;
            switch (rentatixException.getErrorType()) {
                case CANNOT_CONNECT:
                case RETRY_AFTER:
                    errorMessage = R.string.rentatix_serverError;
                    break;
                case CONFLICT:
                    errorMessage = R.string.rentatix_usernameTakenError;
                    break;
                case INVALID_GRANT:
                    errorMessage = R.string.rentatix_InvalidUsernameOrPassword;
                    break;
            }
            showErrorDialogAndHideSpinner(errorMessage, false);
        }
    }

    /**
     * Always closes the progress dialog first, so the spinner never stays on top of the error.
     * dieOnExit is passed to ErrorDialog, which decides from it whether the activity should end.
     */
    private void showErrorDialogAndHideSpinner(int message, boolean dieOnExit) {
        dismissProgressDialog();
        ErrorDialog.showErrorDialog(this, R.string.rentatix_error, message, dieOnExit, null);
    }

    /**
     * Each success path ends here, and it often runs from a service callback, so the result is set
     * and finish is called on the UI thread.
     */
    private void finishWithOK() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // should only get here on success; a channel to subscribe to goes back to the caller
                Intent result = new Intent();
                // Carries the subscription data from the intent that started this screen over to
                // the result intent, so the caller still gets it after login.
                ShareUrlHelper.copySubscriptions(getIntent(), result);
                LoginActivity.this.setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public void onErrorClick() {
        finish();
    }
}
