/*
 * Drives LoginActivity under Robolectric through registering, logging in, going on as a guest and
 * upgrading that guest, and checks the dialog shown for each kind of bad input and the AuthState
 * that results. setUp takes its context from Screens.behindLicence, and tearDown clears that
 * context again. The open helper builds the activity with extras that choose the new-user or
 * existing-user form and whether a guest button is offered. next and finishes wrap the two ways a
 * step can end: a message dialog, or the activity finishing with RESULT_OK.
 */
package com.rentatix.rentatix4;

import static com.rentatix.rentatix4.Screens.click;
import static com.rentatix.rentatix4.Screens.dialogMessage;
import static com.rentatix.rentatix4.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in: creating an account, logging in, a guest and its upgrade, and the messages for wrong input. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application app;
    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        context = Screens.behindLicence();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void anAccountIsCreatedThenLoggedInAndWrongInputGetsItsMessage() throws Exception {
        String name = Sdk.unique("ann");
        LoginActivity login = open(true, false);
        // An address with no @ sign is refused with the invalid e-mail message when next is
        // pressed.
        type(login, R.id.rentatix_txt_email_register, "ann.example");
        assertEquals(app.getString(R.string.rentatix_InvalidEmailAddress), next(login));
        type(login, R.id.rentatix_txt_email_register, "ann@mail.example");
        click(login, R.id.rentatix_btn_login_next);
        // A username containing a space is refused before the password step is reached.
        type(login, R.id.rentatix_txt_username_register, "a b");
        assertEquals(app.getString(R.string.rentatix_InvalidUsername), next(login));
        type(login, R.id.rentatix_txt_username_register, name);
        click(login, R.id.rentatix_btn_login_next);
        // Pressing create account with the password field untouched gives the invalid password
        // message.
        click(login, R.id.rentatix_btn_login_create_account);
        assertEquals(app.getString(R.string.rentatix_InvalidPassword), dialogMessage());
        finishes(login, R.id.rentatix_txt_password_register, "secret", R.id.rentatix_btn_login_create_account);
        assertEquals(AuthState.User, AuthService.getService(context).getState());
        // Logging out returns the session to a signed-out state, so the second registration below
        // starts fresh.
        Sdk.<Void>result(handler -> AuthService.getService(context).logout(handler));

        login = open(true, false);
        // An empty e-mail address is let through to the username step, unlike the malformed one
        // above.
        type(login, R.id.rentatix_txt_email_register, "");
        click(login, R.id.rentatix_btn_login_next);
        type(login, R.id.rentatix_txt_username_register, name);
        click(login, R.id.rentatix_btn_login_next);
        type(login, R.id.rentatix_txt_password_register, "other");
        click(login, R.id.rentatix_btn_login_create_account);
        // Reusing the name registered above is refused with the username-taken message.
        assertEquals(app.getString(R.string.rentatix_usernameTakenError), dialogMessage());

        login = open(false, false);
        click(login, R.id.rentatix_forgot_username);
        // Forgot username starts RentatixWebActivity, which is built from that intent to check
        // that it loads the recovery page.
        Intent recovery = shadowOf(login).getNextStartedActivity();
        RentatixWebActivity web = Robolectric.buildActivity(RentatixWebActivity.class, recovery).setup().get();
        assertEquals("https://accounts.example/recovery", shadowOf((WebView) web.findViewById(R.id.rentatix_web_view)).getLastLoadedUrl());
        type(login, R.id.rentatix_txt_username_exist, name);
        click(login, R.id.rentatix_btn_login_next);
        type(login, R.id.rentatix_txt_password_exist, "wrong");
        click(login, R.id.rentatix_btn_log_in);
        // A wrong password for an existing name gives one combined message that does not say which
        // of the two was wrong.
        assertEquals(app.getString(R.string.rentatix_InvalidUsernameOrPassword), dialogMessage());
        finishes(login, R.id.rentatix_txt_password_exist, "secret", R.id.rentatix_btn_log_in);
        assertEquals(AuthState.User, AuthService.getService(context).getState());
    }

    @Test
    public void aGuestGoesOnThenUpgradesToAUser() throws Exception {
        // Only here is the guest button shown, by passing true for guestButton.
        LoginActivity login = open(true, true);
        click(login, R.id.rentatix_btn_skip);
        AppTestSupport.await("the guest", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Skipping finishes the activity with RESULT_OK and leaves the session as a guest.
        assertEquals(AuthState.Guest, AuthService.getService(context).getState());

        login = open(true, false);
        type(login, R.id.rentatix_txt_email_register, "bea@mail.example");
        click(login, R.id.rentatix_btn_login_next);
        type(login, R.id.rentatix_txt_username_register, Sdk.unique("bea"));
        click(login, R.id.rentatix_btn_login_next);
        // Registering while a guest ends with AuthState.User, which is the upgrade path.
        finishes(login, R.id.rentatix_txt_password_register, "secret", R.id.rentatix_btn_login_create_account);
        assertEquals(AuthState.User, AuthService.getService(context).getState());
    }

    /**
     * newUser chooses the register form over the existing-user form, and guestButton controls
     * whether the skip button is offered.
     */
    private LoginActivity open(boolean newUser, boolean guestButton) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.LOGIN_SHOW_NEW_USER, newUser)
                .putExtra(LoginActivity.SHOW_GUEST_BUTTON, guestButton);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Presses next and returns the text of the dialog that appears.
     */
    private String next(LoginActivity login) throws InterruptedException {
        click(login, R.id.rentatix_btn_login_next);
        return dialogMessage();
    }

    /**
     * The sign-in is asynchronous, so the helper waits for the activity to start finishing before
     * checking its result code.
     */
    private void finishes(LoginActivity login, int password, String text, int button) throws InterruptedException {
        type(login, password, text);
        click(login, button);
        AppTestSupport.await("the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }
}
