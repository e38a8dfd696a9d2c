/*
 * Runs the SessionManager of a freshly initialised DataManager against the stub server, recording
 * each logon callback as a string in events and reading them one at a time with next. Each test
 * triggers an action, waits for its event, then compares the Rentatix shared preferences, the stub
 * server's users documents and the main SDK's AuthService and token store to see that both sides
 * hold the same user and token. tearDown turns redirect following back on for the process and
 * clears the licensed context.
 */
package com.rentatix.rentatix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ReplacementServer;

/**
 * The older version's session against the replacement server, behind the licence check: a guest, a
 * registration, logins and the retry rule, an upgrade, the password, who-am-I and the logout, with the state
 * its preferences keep and the one user it shares with the main SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private RentatixContext context;
    private SessionManager session;
    private SharedPreferences prefs;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        context = AppTestSupport.behindLicence(app);
        // DataManager keeps a static instance; clearing it gives each test a new session manager
        // instead of an earlier test's.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        session = DataManager.init(app).getSessionManager();
        prefs = app.getSharedPreferences("Rentatix", Context.MODE_PRIVATE);
        // Each callback becomes one string: "finished", "refused" plus the message id, or
        // "cleared" plus the success flag; the tests compare against these exact forms.
        session.addLogonListener(new SessionManagerLogonEvents() {
            @Override
            public void loginFinished(SessionManager sessionManager) {
                events.add("finished");
            }

            @Override
            public void tokenRefreshed(SessionManager sessionManager, int errorMessageId) {
                events.add("refused " + errorMessageId);
            }

            @Override
            public void sessionCleared(SessionManager sessionManager, boolean success, int messageId) {
                events.add("cleared " + success);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // the old client turns redirects off for the whole process
        HttpURLConnection.setFollowRedirects(true);
        // Passing null removes the licensed context, so the next test starts without one.
        AppTestSupport.behindLicence(null);
    }

    private String next() throws InterruptedException {
        // Waits for at least one event and removes the oldest, so events are read in arrival
        // order, one per assertion.
        AppTestSupport.await("a session event", () -> !events.isEmpty());
        return events.remove(0);
    }

    private static Map<String, Object> serverUser(String id) {
        return Sdk.serverDocs("users").get(id);
    }

    @Test
    public void aGuestIsUpgradedChangesItsPasswordAndLogsOutAsTheMainSdksUserToo() throws Exception {
        // signUp with all nulls makes a guest: preferences get a name, an id and the SuperGuest
        // flag, and the main SDK reports the same guest and access token.
        session.signUp(null, null, null);
        assertEquals("finished", next());
        String guest = prefs.getString("UserName", null);
        String id = prefs.getString("UserId", null);
        assertTrue(prefs.getBoolean("SuperGuest", false));
        assertEquals(guest, serverUser(id).get("username"));
        AuthService auth = AuthService.getService(context);
        assertEquals(AuthState.Guest, auth.getState());
        assertEquals(guest, auth.getUsername());
        assertEquals(prefs.getString("AccessToken", null), context.getClient().getTokenStore().getAccessToken());

        String name = Sdk.unique("old");
        // Signing up with a name while a guest upgrades the same server user, the same id,
        // clearing guest there and SuperGuest locally.
        session.signUp(name, "first", "old@mail.example");
        assertEquals("finished", next());
        assertFalse(prefs.getBoolean("SuperGuest", true));
        assertEquals(name, prefs.getString("UserName", null));
        assertEquals("old@mail.example", prefs.getString("Email", null));
        assertEquals(false, serverUser(id).get("guest"));
        assertEquals(AuthState.User, auth.getState());

        session.changePassword("second");
        assertEquals("finished", next());
        assertEquals("second", prefs.getString("Password", null));
        assertEquals("second", serverUser(id).get("password"));

        // Name and token are cleared by the time the event arrives, but the main SDK's logout is
        // polled because it reaches None later.
        session.logOut();
        assertEquals("cleared true", next());
        assertNull(prefs.getString("UserName", null));
        assertNull(prefs.getString("AccessToken", null));
        assertTrue(session.isNoUser());
        AppTestSupport.await("the main SDK's logout", () -> auth.getState() == AuthState.None);
    }

    @Test
    public void aWrongPasswordIsRefusedOnceAndAnExpiredTokenLogsInAgainAndResends() throws Exception {
        String name = Sdk.unique("reg");
        session.signUp(name, "secret", null);
        assertEquals("finished", next());
        assertTrue(session.isLoggedIn());
        String id = prefs.getString("UserId", null);
        assertEquals(name, serverUser(id).get("username"));

        // A wrong password during a live session is refused with the invalid-credentials message
        // and leaves the current login and stored password unchanged.
        session.logIn(name, "wrong");
        assertEquals("refused " + R.string.rentatix_InvalidUsernameOrPassword, next());
        assertTrue(session.isLoggedIn());
        assertTrue(session.isPassword("secret"));

        // Removing the current token from the stub tokens table makes the server reject it;
        // changePassword must then log in again, get a new token and resend, and the new token is
        // shared with the main SDK's token store.
        String expired = prefs.getString("AccessToken", null);
        Map<String, ?> tokens = ReplacementServer.table("content.tokens", () -> null);
        tokens.remove(expired);
        session.changePassword("renewed");
        assertEquals("finished", next());
        assertEquals("renewed", serverUser(id).get("password"));
        String renewed = prefs.getString("AccessToken", null);
        assertNotEquals(expired, renewed);
        assertEquals(renewed, context.getClient().getTokenStore().getAccessToken());
    }

    @Test
    public void withoutTheLicensedContextNoSessionIsMade() throws Exception {
        // Without a licensed context, a guest signUp is refused with the OAuth client error and no
        // user is stored.
        AppTestSupport.behindLicence(null);
        session.signUp(null, null, null);
        assertEquals("refused " + R.string.rentatix_oauthclientError, next());
        assertTrue(session.isNoUser());
    }
}
