/*
 * Runs AuthService's guest and registered-user flows against the content server and checks the
 * AuthState after each step. Each call is wrapped by Sdk.result or Sdk.error, which give the
 * lambda a handler and return what it delivers or the failure. The first test walks a guest
 * through an upgrade, a password change, a logout and logins with the old and then the new
 * password. The second moves a guest's channel to a signed-in user. setUp makes a fresh context
 * and service before each test.
 */
package com.rentatix.aurasmasdk;

import static com.rentatix.aurasmasdk.Sdk.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Guests and users sign in, change and leave through AuthService against the content server. */
@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    private RentatixContext context;
    private AuthService auth;

    @Before
    public void setUp() throws Exception {
        // The context comes from BehindLicenceCheck, and the same service instance is queried for
        // its state throughout each test.
        context = BehindLicenceCheck.createContext(RuntimeEnvironment.getApplication());
        auth = AuthService.getService(context);
    }

    @Test
    public void guestUpgradesChangesPasswordAndLogsOut() throws Exception {
        // createGuest returns the guest's identifier, which loginGuest then takes.
        String guest = Sdk.<String>result(handler -> auth.createGuest(null, handler));
        Sdk.<String>result(handler -> auth.loginGuest(guest, handler));
        assertEquals(AuthState.Guest, auth.getState());
        assertTrue(Sdk.result(auth::whoAmI).isGuest());

        String name = unique("ann");
        // The upgrade moves the state from Guest to User, and the password "first" is the one
        // changed below.
        Sdk.<String>result(handler -> auth.upgradeGuestToUser(name, "first", "ann@example.com", handler));
        assertEquals(AuthState.User, auth.getState());
        ActiveUser me = Sdk.result(auth::whoAmI);
        assertEquals(name, me.getName());
        assertEquals("ann@example.com", me.getEmail());

        Sdk.<Void>result(handler -> auth.changePassword("first", "second", handler));
        Sdk.result(auth::logout);
        assertEquals(AuthState.None, auth.getState());

        // After the change, the old password is refused with INVALID_GRANT and the state stays
        // None.
        RentatixException wrong = (RentatixException) Sdk.<String>error(handler -> auth.loginRegisteredUser(name, "first", handler));
        assertEquals(RentatixErrorType.INVALID_GRANT, wrong.getErrorType());
        assertEquals(AuthState.None, auth.getState());
        Sdk.<String>result(handler -> auth.loginRegisteredUser(name, "second", handler));
        assertEquals(AuthState.User, auth.getState());
    }

    @Test
    public void userImportsTheChannelsOfAGuest() throws Exception {
        String guest = Sdk.<String>result(handler -> auth.createGuest(null, handler));
        Sdk.<String>result(handler -> auth.loginGuest(guest, handler));
        // The channel is created while the guest is signed in, so it belongs to the guest.
        String channel = Sdk.<String>result(handler -> CreateService.getService(context).addChannel("Guest's", null, null,
                ChannelPrivacy.Private, handler));
        Sdk.result(auth::logout);

        // A user signs in through Sdk, and importing by the guest's identifier puts the guest's
        // channel into that user's own list.
        Sdk.signIn(context);
        Sdk.<Void>result(handler -> auth.importGuestUserData(guest, handler));
        assertTrue(Sdk.<List<String>>result(handler -> OwnedService.getService(context).listChannels(null, handler)).contains(channel));
        // An identifier that belongs to no guest fails with SERVER_ERROR.
        RentatixException failed = (RentatixException) Sdk.<Void>error(handler -> auth.importGuestUserData(unique("nobody"), handler));
        assertEquals(RentatixErrorType.SERVER_ERROR, failed.getErrorType());
    }
}
