/*
 * Keeps one device session (user name, password, e-mail, user id, OAuth access and refresh tokens,
 * and a NOUSER, GUEST or LOGGED_IN mode) in fields mirrored to SharedPreferences. Public calls
 * build an HTTP request, wrap it in a SessionRequest and add it to requestQueue. The request's
 * nested response handler then updates the fields and saves them, calls shareSession to hand
 * tokens and user to the SDK, and often queues the next step: a new guest logs in without a
 * password, and a password login asks /user/me. Results reach listeners as events through
 * logonEvents. shouldRetryAfterError re-logs in synchronously, with the queue paused, when a
 * request gets 401 or 403.
 */
package com.rentatix.rentatix.data;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.util.LatLong;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.SessionInfo;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.network.ApiRequest;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.Request;
import com.rentatix.rentatix.network.RequestCallback;
import com.rentatix.rentatix.util.EventDispatcher;

import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the login and signup of users.
 */
public final class SessionManager {
    /**
     * Class logger
     */
    static final Logger             LOG = new Logger("sess");

    /**
     * Types of user sessions the manager can handle
     */
    public static enum UserMode {
        /**
         * No user stored yet
         */
        NOUSER,
        /**
         * Guest account
         */
        GUEST,
        /**
         * Logged on the service
         */
        LOGGED_IN
    }

    /**
     * Built on the same handler as the queue; every TokenChangeEvent, LoginFinishedEvent and
     * SessionClearedEvent goes out through it.
     */
    final EventDispatcher<SessionManagerLogonEvents>        logonEvents;
    /**
     * Requests by id, read by cancelRequest; a concurrent map because lookups and removals can
     * come from other threads than the one filling it.
     */
    final Map<Integer, SessionRequest>                      pendingRequests =
                                                                new ConcurrentHashMap<Integer, SessionRequest>();
    /**
     * Its keys are fixed to the four types seeded in the constructor, because setServerUrls only
     * walks the existing keySet and never adds a type.
     */
    private final Map<ServerType, String>                   serverUrls;
    private final SharedPreferences                         preferences;
    private final Handler                                   handler;
    /**
     * This and the next five fields mirror the "UserName", "Password", "Email", "AccessToken",
     * "RefreshToken" and "UserId" preferences; saveUser, saveTokens and clearSession keep both
     * sides in step.
     */
    String                                                  userName;
    String                                                  password;
    String                                                  email;
    String                                                  accessToken;
    String                                                  refreshToken;
    String                                                  userId;
    /**
     * Always assigned by the constructor, so it is never null afterwards; handlers set it before
     * calling saveUser, which derives "SuperGuest" from it.
     */
    UserMode                                                userMode = null;
    /**
     * Raised when a non-refresh LoginResponseHandler is built and lowered by loginFinished or a
     * login error; reported through getSessionInfo.
     */
    boolean                                                 loginInProgress = false;
    /**
     * Id of the most recently built session request, overwritten by each builder; -1 until the
     * first one. logOut uses a local id and leaves it unchanged.
     */
    int                                                     requestId = -1;
    final RequestQueue                                      requestQueue;
    /**
     * Loaded from "ExternalToken"; shouldRetryAfterError uses it to refuse a relogin when there is
     * no refresh token to fall back on.
     */
    private boolean                                         externalToken;

    public SessionManager(SharedPreferences preferences, Handler handler) {
        this.preferences = preferences;
        this.handler = handler;
        userName = this.preferences.getString("UserName", null);
        password = this.preferences.getString("Password", null);
        email = this.preferences.getString("Email", null);
        // Same rule as userModeFrom: no stored name gives NOUSER whatever "SuperGuest" holds; a
        // name plus "SuperGuest" true gives GUEST; otherwise LOGGED_IN.
        if (userName == null) {
            userMode = UserMode.NOUSER;
        } else if(this.preferences.getBoolean("SuperGuest", false)) {
            userMode = UserMode.GUEST;
        } else {
            userMode = UserMode.LOGGED_IN;
        }
        refreshToken = this.preferences.getString("RefreshToken", null);
        accessToken = this.preferences.getString("AccessToken", null);
        userId = this.preferences.getString("UserId", null);
        externalToken = this.preferences.getBoolean("ExternalToken", false);
        logonEvents = new EventDispatcher<SessionManagerLogonEvents>(handler);
        requestQueue = new RequestQueue(preferences, handler);
        serverUrls = new HashMap<ServerType, String>();
        // Seeding these four keys with null is what lets setServerUrls fill them later; until then
        // getServerUrl and serverUrlOf return null.
        serverUrls.put(ServerType.OAUTH, null);
        serverUrls.put(ServerType.API, null);
        serverUrls.put(ServerType.PHONE, null);
        serverUrls.put(ServerType.MATCH, null);
    }

    /**
     * Static method that peeks into the preferences and computes the UserMode.
     */
    public static UserMode userModeFrom(SharedPreferences prefs) {
        UserMode userMode;
        // A stored "SuperGuest" flag is ignored when no name is stored, exactly as in the
        // constructor, so both always agree on the mode.
        if (prefs.getString("UserName", null) == null) {
            userMode = UserMode.NOUSER;
        } else {
            if (prefs.getBoolean("SuperGuest", false)) {
                userMode = UserMode.GUEST;
            } else {
                userMode = UserMode.LOGGED_IN;
            }
        }
        return userMode;
    }

    /**
     * Without a user this creates a new guest, because signUp with a null name and password takes
     * the guest path. Otherwise it repeats a password grant with the stored credentials; for a
     * guest the password is null, so the grant is password-less and the mode stays GUEST.
     */
    public final void relogin() {
        if (userMode == UserMode.NOUSER) {
            signUp(null, null, null);
        } else {
            loginWithCredentials(userName, password);
        }
    }

    /**
     * Logs in with the given user name and password. A guest first refreshes its token.
     */
    public final void logIn(String user, String pass) {
        if (userMode == UserMode.GUEST) {
            // The refresh grant's onSuccess is a RetryLoginTask, which logs in as user with the
            // just-refreshed guest access token as accToken, so the guest's data is imported into
            // the account.
            SessionRequest request = createLoginRequest(userName, password, null, true, new RetryLoginTask(this, user, pass));
            if (request != null) {
                requestQueue.add(request);
            } else {
                // Only reached when no guest name is stored; createLoginRequest has already
                // reported the failure, and external = true here also drops accessToken.
                notifyTokenRefreshed(R.string.rentatix_InvalidUsernameOrPassword, true);
            }
        } else {
            loginWithCredentials(user, pass);
        }
    }

    private void loginWithCredentials(String user, String pass) {
        // A logged-in user may only log in again as itself. For example, logged in as "ann",
        // logIn("bob", …) sends nothing and reports InvalidUsernameOrPassword.
        if (userMode == UserMode.LOGGED_IN && !userName.equals(user)) {
            notifyTokenRefreshed(R.string.rentatix_InvalidUsernameOrPassword, false);
        } else {
            SessionRequest request = createLoginRequest(user, pass, null, false, null);
            if (request != null) {
                requestQueue.add(request);
            } else {
                notifyTokenRefreshed(R.string.rentatix_InvalidUsernameOrPassword, false);
            }
        }
    }

    public final void loginWithToken(String user, String token) {
        // The token goes out as the password parameter, and the current accessToken becomes
        // accToken, so on success the data of the session being replaced is imported.
        SessionRequest request = createLoginRequest(user, token, accessToken, false, null);
        if (request != null) {
            requestQueue.add(request);
        } else {
            notifyTokenRefreshed(R.string.rentatix_InvalidUsernameOrPassword, false);
        }
    }

    private SessionRequest createPasswordLoginRequest(String user, String pass, Runnable onSuccess) {
        // Password grant with no data import; RegisterResponseHandler uses it to log in a freshly
        // registered user.
        return createLoginRequest(user, pass, null, false, onSuccess);
    }

    /**
     * Builds a /token request on the OAUTH server whose LoginResponseHandler applies the answer.
     * Building it already has effects: requestId is replaced and, for a non-refresh grant,
     * loginInProgress becomes true. A null or empty user reports a failure and returns null, so
     * every caller must check for null before queueing.
     */
    final SessionRequest createLoginRequest(final String user, final String pass, final String accToken,
                    final boolean byRefreshToken, final Runnable onSuccess) {
        final SessionRequest ret;
        if (user != null && user.length() != 0) {
            HttpRequest request;
            request = new HttpRequest(ServerType.OAUTH, "/token");
            if (byRefreshToken) {
                // A refresh grant sends the stored refreshToken field and never user or pass, but
                // the handler still keeps both.
                request.addParam("grant_type", "refresh_token");
                request.addParam("refresh_token", refreshToken);
            } else {
                request.addParam("grant_type", "password");
                request.addParam("username", user);
                // A null pass makes a password-less grant, as a guest logs in;
                // LoginResponseHandler then sets the mode to GUEST.
                if (pass != null) {
                    request.addParam("password", pass);
                }
            }
            request.setResponseHandler(new LoginResponseHandler(this, byRefreshToken, onSuccess, user, pass, accToken));

            request.setRequestType(1);
            requestId = DataManagerAction.nextRequestId();
            ret = new SessionRequest(SessionManager.this, request, requestId);
        } else {
            notifyTokenRefreshed(R.string.rentatix_InvalidUsernameOrPassword, false);
            ret = null;
        }
        return ret;
    }

    /**
     * Initializes the serverUrls array appropriately from the JSON object.
     */
    public final void setServerUrls(final JSONObject server) throws JSONException {
        // Each preset type is looked up under its toString() name; a key missing from the JSON
        // resets that URL to null rather than keeping the old one.
        for (ServerType type:serverUrls.keySet()) {
            serverUrls.put(type,
                           server.has(type.toString()) ? server.getString(type.toString()) : null);
        }
    }

    public final String getServerUrl(ServerType serverType) {
        String ret;
        // Without an access token every URL is withheld, even a known one; serverUrlOf gives the
        // raw value.
        if (accessToken == null) {
            ret = null;
        } else {
            ret = serverUrls.get(serverType);
        }
        return ret;
    }

    public final void signUp(final String user, final String pass, final String mail) {
        // upgrade guest
        if (userMode == UserMode.GUEST) {
            // Only the password is checked for an upgrade; the name is sent as given.
            if (pass == null || pass.length() == 0) {
                notifyTokenRefreshed(R.string.rentatix_LoginFailure, false);
                return;
            }
            final HttpRequest request = new HttpRequest(ServerType.PHONE, "/user/upgrade");
            request.addParam("username", user);
            request.addParam("password", pass);
            if (mail != null) {
                request.addParam("email", mail);
            }
            request.setResponseHandler(new UpgradeResponseHandler(this, user, pass, mail));

            request.setRequestType(1);
            requestId = DataManagerAction.nextRequestId();
            SessionRequest sessionRequest = new SessionRequest(this, request, false, false, requestId);
            requestQueue.add(sessionRequest);
        } else if (userMode == UserMode.NOUSER) {
            // Both name and password are needed for a registration. signUp("ann", null, null)
            // without a user creates a guest and ignores "ann".
            if (user != null && pass != null) { // full registration
                if (user.length() == 0 || pass.length() == 0) {
                    notifyTokenRefreshed(R.string.rentatix_LoginFailure, false);
                    return;
                }
                final HttpRequest request;
                request = new HttpRequest(ServerType.PHONE, "/user/register");
                request.addParam("username", user);
                request.addParam("password", pass);
                if (mail != null) {
                    request.addParam("email", mail);
                }
                // The last known location is optional; without one the registration is sent
                // without latitude and longitude.
                LatLong latLong = DataManager.getInstance().getLocationProvider().getLastLocation();
                if (latLong != null) {
                    request.addParam("latitude", latLong.getLatitude());
                    request.addParam("longitude", latLong.getLongitude());
                }

                request.setResponseHandler(new RegisterResponseHandler(this, user, pass, mail));

                request.setRequestType(1);
                requestId = DataManagerAction.nextRequestId();
                SessionRequest sessionRequest = new SessionRequest(this, request, true, true, requestId);
                requestQueue.add(sessionRequest);
            } else { // only creating a guest account
                // The answer's name is used by GuestResponseHandler for a password-less login.
                final HttpRequest request;
                request = new HttpRequest(ServerType.OAUTH, "/guests");

                request.setResponseHandler(new GuestResponseHandler(this));

                request.setRequestType(1);
                requestId = DataManagerAction.nextRequestId();
                SessionRequest sessionRequest = new SessionRequest(this, request, true, true, requestId);
                requestQueue.add(sessionRequest);
            }
        } else {
            notifyTokenRefreshed(R.string.rentatix_LoginFailure, false);
        }
    }

    /**
     * The old password comes from the stored field; the field itself only changes when
     * ChangePasswordHandler gets a success.
     */
    public final void changePassword(String newPass) {
        ApiRequest request = new ApiRequest(ServerType.PHONE, "/user/changePassword");
        request.addParam("oldPassword", password);
        request.addParam("newPassword", newPass);
        request.setResponseHandler(new ChangePasswordHandler(this, newPass));

        request.setRequestType(1);
        requestId = DataManagerAction.nextRequestId();

        SessionRequest sessionRequest = new SessionRequest(this, request, false, false, requestId);
        requestQueue.add(sessionRequest);
    }

    public final void setEmail(String newEmail) {
        // The old key is removed before the new value is written, so a null e-mail leaves no
        // "Email" key at all.
        email = newEmail;
        removePreferences(Arrays.asList("Email"));
        ArrayList<Pair<String, Object>> prefs = new ArrayList<Pair<String, Object>>();
        if (email != null) {
            prefs.add(new Pair<String, Object>("Email", email));
        }
        saveToPreferences(prefs);
    }

    public final void setPassword(String newPass) {
        // newPass must not be null: a null value matches no type in saveToPreferences, which then
        // throws UnsupportedOperationException.
        password = newPass;
        removePreferences(Arrays.asList("Password"));
        ArrayList<Pair<String, Object>> prefs = new ArrayList<Pair<String, Object>>();
        prefs.add(new Pair<String, Object>("Password", password));
        saveToPreferences(prefs);
    }

    public final SessionInfo getSessionInfo() {
        // A new snapshot per call, so later session changes don't alter one already handed out.
        return new SessionInfo(userName, email, loginInProgress);
    }

    public final boolean isPassword(String pass) {
        // With no stored password nothing matches, a null argument included.
        return password != null && password.equals(pass);
    }

    public final boolean checkPassword(String pass) {
        // Same result as isPassword.
        return isPassword(pass);
    }

    public final String getUserName() {
        // Empty string instead of null when no user is stored.
        return (userName == null) ? "" : userName;
    }

    public final String getUsername() {
        // Same as getUserName.
        return getUserName();
    }

    public final boolean hasUser() {
        // True for both GUEST and LOGGED_IN.
        return userMode != UserMode.NOUSER;
    }

    public final boolean isLoggedIn() {
        return userMode == UserMode.LOGGED_IN;
    }

    public final boolean isNoUser() {
        return userMode == UserMode.NOUSER;
    }

    public final boolean isGuest() {
        return userMode == UserMode.GUEST;
    }

    /**
     * Leaves the guest's session on this device (the guest stays on the server): no one is signed in until
     * the next login or guest.
     */
    public final void setGuestMode() {
        // clearSession dispatches SessionClearedEvent with success = true; shareSession then hands
        // the SDK null tokens and AuthState.None.
        clearSession(true, 0);
        shareSession();
    }

    public final boolean isExternalToken() {
        return externalToken;
    }

    /**
     * Clears the queue first, so requests still waiting are dropped, then queues the logout; its
     * handler clears the session whether the server answers or fails.
     */
    public final void logOut() {
        ApiRequest request = new ApiRequest(ServerType.PHONE, "/user/logout");
        request.setResponseHandler(new LogoutResponseHandler(this));

        request.setRequestType(1);
        int id = DataManagerAction.nextRequestId();

        requestQueue.clear();
        SessionRequest sessionRequest = new SessionRequest(this, request, true, false, id);
        requestQueue.add(sessionRequest);
    }

    /**
     * Stores the new tokens and marks them as not external.
     */
    private void saveTokens(String newAccessToken, String newRefreshToken) {
        // Both token keys are removed first, so a null token leaves its key absent rather than
        // stale.
        removePreferences(Arrays.asList("AccessToken", "RefreshToken"));
        ArrayList<Pair<String, Object>> prefs = new ArrayList<Pair<String, Object>>();
        if (newRefreshToken != null) {
            prefs.add(new Pair<String, Object>("RefreshToken", newRefreshToken));
        }
        if (newAccessToken != null) {
            prefs.add(new Pair<String, Object>("AccessToken", newAccessToken));
        }
        prefs.add(new Pair<String, Object>("ExternalToken", Boolean.valueOf(false)));
        saveToPreferences(prefs);
    }

    /**
     * Stores the user credentials together with the current tokens.
     */
    private void saveUser(String user, String pass, String mail, String id) {
        // Removing these keys first means a null password or token leaves no old value behind.
        // "Email" and "UserId" are only replaced when a new value is given, so a null mail keeps
        // the stored e-mail. Tokens come from the fields, not the arguments.
        removePreferences(Arrays.asList("UserName", "Password", "SuperGuest", "AccessToken", "RefreshToken"));
        ArrayList<Pair<String, Object>> prefs = new ArrayList<Pair<String, Object>>();
        prefs.add(new Pair<String, Object>("UserName", user));
        if (pass != null) {
            prefs.add(new Pair<String, Object>("Password", pass));
        }
        if (mail != null) {
            prefs.add(new Pair<String, Object>("Email", mail));
        }
        if (id != null) {
            removePreferences(Arrays.asList("UserId"));
            prefs.add(new Pair<String, Object>("UserId", id));
        }
        if (refreshToken != null) {
            prefs.add(new Pair<String, Object>("RefreshToken", refreshToken));
        }
        if (accessToken != null) {
            prefs.add(new Pair<String, Object>("AccessToken", accessToken));
        }
        // Derived from the current mode, so callers set userMode before calling.
        prefs.add(new Pair<String, Object>("SuperGuest", Boolean.valueOf(userMode == UserMode.GUEST)));
        saveToPreferences(prefs);
    }

    /**
     * Forgets the current user and notifies the listeners.
     */
    private void clearSession(boolean success, int messageId) {
        // The queue is emptied before the fields, so no queued request runs with the old
        // credentials.
        requestQueue.clear();
        userName = null;
        userId = null;
        email = null;
        password = null;
        accessToken = null;
        refreshToken = null;
        userMode = UserMode.NOUSER;
        removePreferences(Arrays.asList("UserName", "Password", "UserId", "SuperGuest", "Email", "AccessToken",
                "RefreshToken"));
        // Logout passes success = false and the errorMessage of its failure; setGuestMode and a
        // successful logout pass true and 0.
        logonEvents.dispatch(new SessionClearedEvent(this, success, messageId));
    }

    private void loginFinished() {
        // Cleared before dispatching, so listeners reading getSessionInfo see no login in
        // progress.
        loginInProgress = false;
        logonEvents.dispatch(new LoginFinishedEvent(this));
    }

    private void requestUserInfo() {
        // The UserInfoResponseHandler ends the login whether this succeeds or fails.
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/user/me");
        request.setResponseHandler(new UserInfoResponseHandler(this));
        request.setRequestType(1);
        requestId = DataManagerAction.nextRequestId();
        requestQueue.add(new SessionRequest(this, request, false, false, requestId));
    }

    private void importData(String sourceToken) {
        // sourceToken is the access token of the session being replaced; ImportDataResponseHandler
        // only logs the outcome.
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/user/importData");
        request.addParam("sourceToken", sourceToken);
        request.setResponseHandler(new ImportDataResponseHandler(this));
        request.setRequestType(1);
        requestId = DataManagerAction.nextRequestId();
        requestQueue.add(new SessionRequest(this, request, false, false, requestId));
    }

    private void reloginWithoutPassword() {
        // A password-less grant with the stored name; on success LoginResponseHandler sets GUEST
        // because pass is null.
        SessionRequest request = createLoginRequest(userName, null, null, false, null);
        if (request != null) {
            requestQueue.add(request);
        } else {
            notifyTokenRefreshed(R.string.rentatix_LoginFailure, true);
        }
    }

    /**
     * Helper method to update the shared preferences with the supplied map.
     */
    private void saveToPreferences(Collection<Pair<String, Object>> map) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Iterator<Pair<String, Object>> it = map.iterator(); it.hasNext();) {
            Pair<String, Object> pair = it.next();
            // Only String, Boolean and Integer values are accepted; any other value, null
            // included, throws before apply, so nothing of that batch is written.
            if (pair.second instanceof String) {
                editor.putString(pair.first, (String) pair.second);
            } else if (pair.second instanceof Boolean) {
                editor.putBoolean(pair.first, (Boolean) pair.second);
            } else if (pair.second instanceof Integer) {
                editor.putInt(pair.first, (Integer) pair.second);
            } else {
                throw new UnsupportedOperationException();
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private void removePreferences(Collection<String> forRemove) {
        // All removals go into one editor and one apply.
        SharedPreferences.Editor editor = preferences.edit();
        for (Iterator<String> it = forRemove.iterator(); it.hasNext();) {
            String key = it.next();
            editor.remove(key);
        }
        editor.apply();
    }

    public final void addLogonListener(SessionManagerLogonEvents listener) {
        logonEvents.addListener(listener);
    }

    public final void removeLogonListener(SessionManagerLogonEvents listener) {
        logonEvents.removeListener(listener);
    }

    public final void addRequest(final int id, final Request<?> request) {
        // Wraps an outside request with the caller's id so it goes through the session's queue.
        final SessionRequest sessionRequest = new SessionRequest(this, request, id);
        requestQueue.add(sessionRequest);
    }

    public final void addSessionCallback(int callerId, RequestCallback callerCallback) {
        // Wraps the caller's callback with its id and queues it like a request.
        final SessionCallback sessionCallback = new SessionCallback(this, callerCallback, callerId);
        requestQueue.add(sessionCallback);
    }

    public final void cancelPending() {
        requestQueue.cancelAll();
    }

    public final void cancelRequest(Integer requestId) {
        // Unknown ids do nothing. A request still in the queue is removed together with its
        // pendingRequests entry; otherwise it is asked to cancel and its entry stays.
        SessionRequest request = pendingRequests.get(requestId);
        if (request != null) {
            if (requestQueue.remove(request)) {
                pendingRequests.remove(requestId);
                return;
            }
            request.cancel();
        }
    }

    public final String getUserId() {
        return userId;
    }


    /**
     * external = true also drops accessToken, after which getServerUrl returns null for every type
     * until a new token arrives.
     */
    private void notifyTokenRefreshed(int errorMsgId, boolean external) {
        if (external) {
            accessToken = null;
        }
        logonEvents.dispatch(new TokenChangeEvent(this, errorMsgId));
    }

    /**
     * Decides on the execution of a request after an error. Handles re-logon in case of
     * code 401 Unauthorized or 403 Forbidden.
     *
     * @param       ex              The Http error received with the last execution.
     * @param       attempt         The number of times this request has been attempted, must be
     *                              less than 3.
     * @param       apiPath         The API path for the original request.
     * @param       withoutLogin    Whether the original request does not require the user to be logged in.
     * @return      True if the request needs to be re-executed.
     */
    final boolean shouldRetryAfterError(HttpResponseException ex, int attempt, String apiPath, boolean withoutLogin) {
        boolean wasTokenRefreshed = false;

        // From attempt 3 on nothing is retried, whatever the code.
        if(attempt < 3) {
            int code = ex.getStatusCode();
            if (code == 401 || code == 403) { // unauthorized
                // A request that needs a login and uses an absolute URL only gets a relogin
                // when the URL matches one of the preset URLs of the services.
                if (!withoutLogin && !apiPath.startsWith("/")) {
                    boolean knownServer = false;
                    if (serverUrls != null) {
                        for (String url:serverUrls.values()) {
                            if (url != null && apiPath.startsWith(url)) {
                                knownServer = true;
                                break;
                            }
                        }
                    }
                    if (!knownServer) {
                        return false;
                    }
                }
                // Without a user, or with an external token and no refresh token, there is nothing
                // to relogin with, so the request is not retried.
                if (userMode == UserMode.NOUSER) {
                    wasTokenRefreshed = false;
                } else if (externalToken && refreshToken == null) {
                    // an external user cannot relogin
                    wasTokenRefreshed = false;
                } else {
                    // The relogin runs synchronously on this thread, with the queue paused,
                    // starting with a refresh-token grant.
                    try {
                        SessionRequest request = createLoginRequest(userName, password, null, true, null);
                        requestQueue.pause();
                        requestQueue.setLoginRequest(request);
                        request.execute();
                    } catch (InvalidParameterSpecException spec) {
                        // No OAuth client is reported the same way errorMessage does, and
                        // accessToken is dropped.
                        notifyTokenRefreshed(R.string.rentatix_oauthclientError, true);
                        return false;
                    } catch (HttpResponseException ex2) {
                        // refreshing the token failed; retry with the credentials
                        try {
                            // Fallback to a credential grant; for a guest the stored password is
                            // null, so the grant is password-less.
                            SessionRequest request2 = createLoginRequest(userName, password, null, false, null);
                            requestQueue.setLoginRequest(request2);
                            request2.execute();
                        } catch (Exception ex3) {
                            notifyTokenRefreshed(R.string.rentatix_loginCookieError, true);
                            return false;
                        }
                    } catch (Exception ex2) {
                        notifyTokenRefreshed(R.string.rentatix_loginCookieError, true);
                        return false;
                    } finally {
                        // Runs on every path, the early returns included, so the queue never stays
                        // paused.
                        requestQueue.resume();
                    }
                    // The request is redone once the relogon has been executed
                    wasTokenRefreshed = true;
                }
            } else if (code != 500 && code != 501 && code != 502 && code != 503 &&
                       code != 504 && code != 505) {
                // server errors, conflicts and bad requests are not retried
                wasTokenRefreshed = code != 409 && code != 400;
            }
        }
        // Examples: attempt 1 with 404 gives true; 409, 400 or 502 give false; 401 with a refresh
        // that succeeds gives true.
        return wasTokenRefreshed;
    }

    /**
     * The server's base URL as setServerUrls gave it, whether or not the session holds a token.
     */
    final String serverUrlOf(ServerType serverType) {
        // Null for any type that setServerUrls did not find.
        return serverUrls.get(serverType);
    }

    /**
     * Gives the main SDK the session's tokens (the TokenStore of its licensed context) and its user (its
     * AuthService, on the handler's thread ahead of the events that follow), so that the old screens and the
     * main services act as one user.
     */
    private void shareSession() {
        final RentatixContext context;
        try {
            // Without a licensed context nothing is shared, neither the tokens nor the user.
            context = DataManager.getInstance().getRentatixContext();
        } catch (RentatixException e) {
            LOG.error("No licensed context to share the session with", e);
            return;
        }
        // Set on the calling thread, possibly to nulls after clearSession.
        context.getClient().getTokenStore().setAccessTokens(accessToken, refreshToken);
        // Values are captured now, so the posted runnable adopts the state as of this call even if
        // the fields change before it runs.
        final String user = userMode == UserMode.NOUSER ? null : userName;
        final String id = userId;
        // GUEST maps to Guest, LOGGED_IN to User, NOUSER to None.
        final AuthState state = userMode == UserMode.GUEST ? AuthState.Guest
                : userMode == UserMode.LOGGED_IN ? AuthState.User : AuthState.None;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthService.getService(context).adoptSession(user, id, state);
                } catch (RentatixException e) {
                    LOG.error("Sharing the session failed", e);
                }
            }
        });
    }

    /**
     * The message for a failed request of the session: no OAuth client (no licensed context), credentials
     * that the server refused, or any other failure.
     */
    static int errorMessage(Exception error) {
        // Examples: a 401 or 400 gives InvalidUsernameOrPassword; a 500 or an IOException gives
        // LoginFailure.
        if (error instanceof InvalidParameterSpecException) {
            return R.string.rentatix_oauthclientError;
        }
        if (error instanceof HttpResponseException) {
            int code = ((HttpResponseException) error).getStatusCode();
            if (code == 400 || code == 401 || code == 403) {
                return R.string.rentatix_InvalidUsernameOrPassword;
            }
        }
        return R.string.rentatix_LoginFailure;
    }

    /**
     * A handler of the session's answers: a failure is told to the logon listeners.
     */
    abstract static class SessionResponseHandler<T> implements RequestCallback<T> {
        final SessionManager manager;

        SessionResponseHandler(SessionManager manager) {
            this.manager = manager;
        }

        @Override
        public void onError(Exception error) {
            // external = false, so a failure of these requests keeps the access token.
            manager.notifyTokenRefreshed(errorMessage(error), false);
        }
    }

    /**
     * A handler of an answer about the account with this name, password and e-mail.
     */
    abstract static class AccountResponseHandler extends SessionResponseHandler<JSONObject> {
        /**
         * Kept for subclasses that apply the account to the manager once the server accepts it.
         */
        final String user;
        final String pass;
        final String mail;

        AccountResponseHandler(SessionManager manager, String user, String pass, String mail) {
            super(manager);
            this.user = user;
            this.pass = pass;
            this.mail = mail;
        }
    }

    /**
     * The answer of /token: the session's new tokens. A login by password, or a guest's without one, makes
     * its user the session's, brings along the data of the session it replaces (accToken) and asks who the
     * user is; a refresh only renews the tokens. onSuccess runs after either.
     */
    static final class LoginResponseHandler extends SessionResponseHandler<JSONObject> {
        private final boolean byRefreshToken;
        private final Runnable onSuccess;
        private final String user;
        private final String pass;
        private final String accToken;

        LoginResponseHandler(SessionManager manager, boolean byRefreshToken, Runnable onSuccess, String user,
                String pass, String accToken) {
            super(manager);
            this.byRefreshToken = byRefreshToken;
            this.onSuccess = onSuccess;
            this.user = user;
            this.pass = pass;
            this.accToken = accToken;
            // The flag is raised when the request is built, before it runs, and is lowered by
            // loginFinished or onError.
            if (!byRefreshToken) {
                manager.loginInProgress = true;
            }
        }

        @Override
        public void onResult(JSONObject result) {
            // Keys missing from the answer become null and replace the held tokens.
            manager.accessToken = result.optString("access_token", null);
            manager.refreshToken = result.optString("refresh_token", null);
            if (byRefreshToken) {
                manager.saveTokens(manager.accessToken, manager.refreshToken);
                manager.shareSession();
            } else {
                manager.userName = user;
                manager.password = pass;
                // For example, guest "g1" with a null pass becomes GUEST; any pass gives
                // LOGGED_IN.
                manager.userMode = pass == null ? UserMode.GUEST : UserMode.LOGGED_IN;
                // Keeps the held e-mail and id; the /user/me answer updates them later.
                manager.saveUser(user, pass, manager.email, manager.userId);
                manager.shareSession();
                // Set for loginWithToken and RetryLoginTask; the source session's data is
                // imported.
                if (accToken != null) {
                    manager.importData(accToken);
                }
                manager.requestUserInfo();
            }
            // Runs after either branch, for example the RetryLoginTask of a guest's login.
            if (onSuccess != null) {
                onSuccess.run();
            }
        }

        @Override
        public void onError(Exception error) {
            manager.loginInProgress = false;
            // For a failed refresh, external = byRefreshToken = true also drops accessToken.
            manager.notifyTokenRefreshed(errorMessage(error), byRefreshToken);
        }
    }

    /**
     * Runs once a guest's token was refreshed: logs the user in, bringing the guest's data along.
     */
    static final class RetryLoginTask implements Runnable {
        private final SessionManager manager;
        private final String user;
        private final String pass;

        RetryLoginTask(SessionManager manager, String user, String pass) {
            this.manager = manager;
            this.user = user;
            this.pass = pass;
        }

        @Override
        public void run() {
            // manager.accessToken is read at run time, after the refresh stored the guest's new
            // token, so that token is the import source; a null request means the failure is
            // already reported.
            SessionRequest request = manager.createLoginRequest(user, pass, manager.accessToken, false, null);
            if (request != null) {
                manager.requestQueue.add(request);
            }
        }
    }

    /**
     * The answer of /guests: the new guest's name, which then logs in without a password.
     */
    static final class GuestResponseHandler extends SessionResponseHandler<JSONObject> {

        GuestResponseHandler(SessionManager manager) {
            super(manager);
        }

        @Override
        public void onResult(JSONObject result) {
            String name = result.optString("username", null);
            if (name == null) {
                manager.notifyTokenRefreshed(R.string.rentatix_LoginFailure, false);
                return;
            }
            // The mode is set before saveUser so that "SuperGuest" is saved as true.
            manager.userName = name;
            manager.userMode = UserMode.GUEST;
            manager.saveUser(name, null, null, null);
            // Its LoginResponseHandler keeps GUEST, since pass is null, and then asks /user/me.
            manager.requestQueue.add(manager.createLoginRequest(name, null, null, false, null));
        }
    }

    /**
     * The answer of /user/register: the new user, which then logs in with its password.
     */
    static final class RegisterResponseHandler extends AccountResponseHandler {

        RegisterResponseHandler(SessionManager manager, String user, String pass, String mail) {
            super(manager, user, pass, mail);
        }

        @Override
        public void onResult(JSONObject result) {
            // The id is read from the nested "user" object. The e-mail is set before the login so
            // that LoginResponseHandler saves both. The mode stays NOUSER until the login answer
            // arrives.
            JSONObject registered = result.optJSONObject("user");
            manager.userId = registered == null ? null : registered.optString("id", null);
            manager.email = mail;
            SessionRequest request = manager.createPasswordLoginRequest(user, pass, null);
            if (request != null) {
                manager.requestQueue.add(request);
            }
        }
    }

    /**
     * The answer of /user/upgrade: the guest is now the user with this name and password.
     */
    static final class UpgradeResponseHandler extends AccountResponseHandler {

        UpgradeResponseHandler(SessionManager manager, String user, String pass, String mail) {
            super(manager, user, pass, mail);
        }

        @Override
        public void onResult(JSONObject result) {
            manager.userName = user;
            manager.password = pass;
            manager.email = mail;
            manager.userMode = UserMode.LOGGED_IN;
            // The id comes from the top level of the answer; the held id stays when it is absent.
            manager.userId = result.optString("id", manager.userId);
            // No new token is requested; saveUser persists the guest's tokens under the new name.
            manager.saveUser(user, pass, mail, manager.userId);
            manager.shareSession();
            manager.loginFinished();
        }
    }

    /**
     * The answer of /user/changePassword: the new password is kept.
     */
    static final class ChangePasswordHandler extends SessionResponseHandler<byte[]> {
        private final String newPass;

        ChangePasswordHandler(SessionManager manager, String newPass) {
            super(manager);
            this.newPass = newPass;
        }

        @Override
        public void onResult(byte[] result) {
            // The body is ignored; a success alone means the server took the new password.
            manager.setPassword(newPass);
            // Used here only to clear loginInProgress and send LoginFinishedEvent.
            manager.loginFinished();
        }
    }

    /**
     * The answer of /user/logout; the session is cleared whether the server answered or not.
     */
    static final class LogoutResponseHandler extends SessionResponseHandler<byte[]> {

        LogoutResponseHandler(SessionManager manager) {
            super(manager);
        }

        @Override
        public void onResult(byte[] result) {
            // Nothing is read from the body.
            manager.clearSession(true, 0);
            manager.shareSession();
        }

        @Override
        public void onError(Exception error) {
            // The failure's message goes with success = false, but the local session is gone all
            // the same.
            manager.clearSession(false, errorMessage(error));
            manager.shareSession();
        }
    }

    /**
     * The answer of /user/me: the user's id and e-mail. The login is finished either way.
     */
    static final class UserInfoResponseHandler extends SessionResponseHandler<JSONObject> {

        UserInfoResponseHandler(SessionManager manager) {
            super(manager);
        }

        @Override
        public void onResult(JSONObject result) {
            // Keeps the held id when the answer has none.
            manager.userId = result.optString("id", manager.userId);
            // isNull is true both for a missing key and for JSON null, so the held e-mail survives
            // either.
            if (!result.isNull("email")) {
                manager.email = result.optString("email");
            }
            manager.saveUser(manager.userName, manager.password, manager.email, manager.userId);
            manager.shareSession();
            manager.loginFinished();
        }

        @Override
        public void onError(Exception error) {
            // Unlike the base handler this sends no TokenChangeEvent; the login ends with the data
            // it already has.
            manager.loginFinished();
        }
    }

    /**
     * The answer of /user/importData: the guest's content that could not be moved to the user is only logged.
     */
    static final class ImportDataResponseHandler extends SessionResponseHandler<JSONObject> {

        ImportDataResponseHandler(SessionManager manager) {
            super(manager);
        }

        @Override
        public void onResult(JSONObject result) {
            // Only a non-empty "failed" array is logged; a success is silent.
            if (result.optJSONArray("failed") != null && result.optJSONArray("failed").length() > 0) {
                LOG.warn("Not imported into %s: %s", manager.getUserName(), result.optJSONArray("failed"));
            }
        }

        @Override
        public void onError(Exception error) {
            // Failure is only logged; listeners are not told.
            LOG.warn("Importing into %s failed", error, manager.getUserName());
        }
    }

    /**
     * A request of the session failed.
     */
    static final class TokenChangeEvent implements EventDispatcher.Event<SessionManagerLogonEvents> {
        /**
         * Carries the string resource id chosen by notifyTokenRefreshed to tokenRefreshed.
         */
        private final SessionManager manager;
        private final int errorMessageId;

        TokenChangeEvent(SessionManager manager, int errorMessageId) {
            this.manager = manager;
            this.errorMessageId = errorMessageId;
        }

        @Override
        public void dispatchTo(SessionManagerLogonEvents listener) {
            listener.tokenRefreshed(manager, errorMessageId);
        }
    }

    /**
     * Sent by loginFinished after loginInProgress is cleared.
     */
    static final class LoginFinishedEvent implements EventDispatcher.Event<SessionManagerLogonEvents> {
        private final SessionManager manager;

        LoginFinishedEvent(SessionManager manager) {
            this.manager = manager;
        }

        @Override
        public void dispatchTo(SessionManagerLogonEvents listener) {
            listener.loginFinished(manager);
        }
    }

    /**
     * Sent by clearSession with its success flag and message id.
     */
    static final class SessionClearedEvent implements EventDispatcher.Event<SessionManagerLogonEvents> {
        private final SessionManager manager;
        private final boolean success;
        private final int messageId;

        SessionClearedEvent(SessionManager manager, boolean success, int messageId) {
            this.manager = manager;
            this.success = success;
            this.messageId = messageId;
        }

        @Override
        public void dispatchTo(SessionManagerLogonEvents listener) {
            listener.sessionCleared(manager, success, messageId);
        }
    }
}
