/*
 * Keeps one sign-in session for each RentatixContext. It logs registered users or guests in with
 * an OAuth password grant, creates accounts and guests, upgrades a guest, imports guest data,
 * changes passwords, asks the server for the current user and logs out. The username, user id and
 * AuthState are held here, written to the "RentatixSDK" shared preferences by saveToContext, and
 * read back by restore when getService first builds the service. Each network call goes through
 * the context's client; its handler updates state under the service lock and reports to the
 * caller's ResultHandler. State changes are posted to registered AuthStateNotifiers through a
 * Handler, and an invalid-grant signal from the client drops the state to None unless a logout is
 * under way.
 */
package com.rentatix.aurasmasdk.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;

import com.rentatix.aurasmasdk.ActiveUser;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.GetEmptyRequest;
import com.rentatix.aurasmasdk.http.request.PostFormJsonRequest;
import com.rentatix.aurasmasdk.http.request.PostFormRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.response.SimpleHttpHandler;
import com.rentatix.aurasmasdk.sensorsmeasurements.LocationMeasurement;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.rentatix.aurasmasdk.util.ValidateHelpers;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An AuthService class to perform authentication transactions.
 *
 */
@KeepBasicSDK
public final class AuthService {

    private static final ALog LOG = new ALog("AuthService");


    /**
     * Preference keys that saveToContext writes and restore reads. The logging-out flag lets
     * restore finish a logout that was interrupted before the state reached None.
     */
    static final String USERNAME_KEY = "RentatixUsername";
    static final String IS_GUEST_KEY = "RentatixIsGuest";
    static final String IS_LOGGING_OUT_KEY = "RentatixIsLoggingOut";

    /**
     * Also used as the map key under which LoginRequest.readResponse stores the user id taken from
     * the response header, so LoginHttpHandler reads the id from the same result map as the
     * tokens.
     */
    @IncreasedVisibilityForTests
    protected static final String USER_ID_KEY = "AuramsaUserId";

    /**
     * One service per context, filled on first use by getService. Access goes through that static
     * synchronized method. Lookup uses the context's equals and hashCode.
     */
    private static Map<RentatixContext, AuthService> contextToServiceMap = new HashMap<RentatixContext, AuthService>();

    private final RentatixContext rentatixCtx;
    private final LocationMeasurement locationMeasurement;
    /**
     * Created by the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the service and fails if that thread has none. Notifier callbacks are posted to
     * it.
     */
    private final Handler handler;

    /**
     * Username and user id are null when nobody is signed in. They are restored from preferences,
     * set on login or upgrade, and cleared on logout.
     */
    private String username;
    private String userId;

    /**
     * Starts as None and is replaced by restore straight after construction in getService.
     */
    private AuthState authState = AuthState.None;

    /**
     * A HashSet, so a notifier added twice is held once and is removed by a single call.
     */
    private final Set<AuthStateNotifier> authStateNotifiers;

    @IncreasedVisibilityForTests
    protected AuthService(final RentatixContext rentatixCtx, final LocationMeasurement locationMeasurement) {
        this.rentatixCtx = rentatixCtx;
        this.locationMeasurement = locationMeasurement;
        this.handler = new Handler();
        this.authStateNotifiers = new HashSet<AuthStateNotifier>();

        // The client calls this when it finds a rejected grant. Only authState changes here, to
        // None, and listeners are told. During LoggingOut the change is skipped, because the
        // logout path moves to None itself once cleanup finishes.
        this.rentatixCtx.getClient().setInvalidGrantNotifier(new InvalidGrantNotifier() {
            @Override
            public void invalidGrantFound() {
                // Takes the service lock so the state check and the change form one step against
                // the other synchronized methods.
                synchronized (AuthService.this) {
                    if (authState != AuthState.LoggingOut) {
                        setAuthStateAndNotify(AuthState.None);
                    }
                }
            }
        });
    }

    /**
     * Get a {@link AuthService}.
     *
     * Repeated calls to this method with the same context will return the same {@link AuthService}
     * object.
     *
     * @param rentatixContext The rentatixContext for this service.
     */
    @KeepBasicSDK
    public static synchronized AuthService getService(RentatixContext rentatixContext) throws RentatixException {
        // A null context is thrown as an exception. Most other methods instead report bad
        // arguments to their callback.
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        AuthService service = contextToServiceMap.get(rentatixContext);

        if (service != null) {
            return service;
        } else {
            // On the first call for a context, this builds the service with the shared location
            // measurement, caches it and loads the saved session. Because the whole method holds
            // the class lock, no other getService call can return this instance before restore has
            // run.
            service = new AuthService(rentatixContext, LocationMeasurement.getLocationMeasurementSharedInstance(
                    rentatixContext.getAndroidContext(), rentatixContext.getGlobalOptions()));
            contextToServiceMap.put(rentatixContext, service);
            service.restore();
            return service;
        }
    };

    /**
     * Get the current username.
     *
     * @return The username, or null if not logged in.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Taken from the X-Rentatix-User header at login or from the id in the upgrade reply. It is
     * null when that header was absent.
     */
    public String getUserId() {
        return userId;
    }

    @IncreasedVisibilityForTests
    protected void setUserId(String userId) {
        this.userId = userId;
    }

    @IncreasedVisibilityForTests
    protected void setUsername(String username) {
        this.username = username;
    }

    @IncreasedVisibilityForTests
    protected Boolean setAuthState(AuthState state) {
        // Sets the state without notifying listeners or saving it. The return value is false
        // whatever the state.
        this.authState = state;
        return false;
    }

    /**
     * Add a auth state notifier.
     */
    @KeepBasicSDK
    public void addAuthStateNotifier(AuthStateNotifier authStateNotifier) {
        // Not synchronized, unlike getState. Changes made after a notification is posted are still
        // seen, because delivery copies the set only when it runs.
        authStateNotifiers.add(authStateNotifier);
    }

    /**
     * Remove a auth state notifier.
     */
    @KeepBasicSDK
    public void removeAuthStateNotifier(AuthStateNotifier authStateNotifier) {
        authStateNotifiers.remove(authStateNotifier);
    }

    /**
     * Check the current auth state of the service.
     *
     * @return The {@link AuthState} to get the status of a user's authentication
     */
    @KeepBasicSDK
    public synchronized AuthState getState() {
        return authState;
    }

    /**
     * Log in Registered User.
     */
    public void loginRegisteredUser(String username, String password, final ResultHandler<String> callback) throws RentatixException {
        // Only a null callback is thrown. The licence check comes before the password check, and a
        // null username is reported later by internalLogin.
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (! rentatixCtx.doesAllowRegister()) {
            callback.handleResult(null, new RentatixException("Invalid credentials: Licence key does not allow registered users", null, RentatixErrorType.INVALID_KEY_CREDENTIALS));
        }
        else if (password == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("password is null"), RentatixErrorType.PARAMETER_IS_NULL));
        }
        else {
            internalLogin(username, password, callback);
        }
    }

    @IncreasedVisibilityForTests
    protected synchronized void restore() {
        // Reads the same private preferences file that saveToContext writes, so both must keep the
        // name "RentatixSDK".
        SharedPreferences sharedPrefs = rentatixCtx.getAndroidContext().getSharedPreferences("RentatixSDK", Context.MODE_PRIVATE);

        userId = sharedPrefs.getString(USER_ID_KEY, null);
        username = sharedPrefs.getString(USERNAME_KEY, null);

        // A saved logging-out flag means an earlier logout never finished. The state is set back
        // to LoggingOut and token clearing and data deletion run again, with no caller to report
        // to.
        if (sharedPrefs.getBoolean(IS_LOGGING_OUT_KEY, false)) {
            authState = AuthState.LoggingOut;
            logoutUserWithCallback(null);
        }
        else {
            // Guest or User is only chosen when a username was saved. For example, username "bob"
            // with the guest flag true restores as Guest, and a missing username gives None
            // whatever the flags say.
            if (username == null) {
                authState = AuthState.None;
            }
            else {
                if (sharedPrefs.getBoolean(IS_GUEST_KEY, false)) {
                    authState = AuthState.Guest;
                }
                else {
                    authState = AuthState.User;
                }
            }
        }
    }

    @IncreasedVisibilityForTests
    protected synchronized void saveToContext() {
        SharedPreferences sharedPrefs = rentatixCtx.getAndroidContext().getSharedPreferences("RentatixSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        // State is stored as two booleans beside the username; restore rebuilds it from them. A
        // User is saved as guest false and logging-out false with a non-null username, and None is
        // saved as a null username.
        sharedPrefsEditor.putBoolean(IS_GUEST_KEY, authState == AuthState.Guest);
        sharedPrefsEditor.putBoolean(IS_LOGGING_OUT_KEY, authState == AuthState.LoggingOut);
        sharedPrefsEditor.putString(USER_ID_KEY, userId);
        sharedPrefsEditor.putString(USERNAME_KEY, username);

        // commit writes synchronously, so the preferences are on disk before the synchronized
        // caller releases the lock.
        sharedPrefsEditor.commit();
    }

    /**
     * Log in Guest.
     */
    @KeepBasicSDK
    public void loginGuest(String username, final ResultHandler<String> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // A null password is how internalLogin recognises a guest login: no password field is
        // sent, and the state on success becomes Guest.
        internalLogin(username, null, callback);
    }

    private synchronized void internalLogin(String username, String password, final ResultHandler<String> callback) {
        // Any state other than None rejects the login, including a session already open for the
        // same user. The message tells a finished session apart from a logout still in progress.
        if (authState != AuthState.None) {
            // TODO: What if we're already logged in as this user?
            String message = null;

            if (authState != AuthState.LoggingOut) {
                message = "A user is already logged in";
            }
            else {
                message = "Unable to log in until we have finished logging out";
            }

            callback.handleResult(null, new RentatixException(null, new IllegalStateException(message), RentatixErrorType.INVALID_AUTH_STATE));
            return;
        }

        if (username == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("username is null"), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // Builds a password-grant form POST to /token on the OAuth server. A guest sends only
        // grant_type and username.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setRentatixServerType(ServerType.OAUTH);
        loginRequest.setEndpoint("/token");

        loginRequest.addParam("grant_type", "password");
        loginRequest.addParam("username", username);
        if (password != null) {
            loginRequest.addParam("password", password);
        }

        RequestFutureTask<HashMap<String, String>> clientFuture = rentatixCtx.getClient().submit(loginRequest);
        // The state to enter on success is fixed here: a null password gives Guest, anything else
        // gives User. Nothing in the service changes until the reply reaches LoginHttpHandler.
        clientFuture.withRentatixThreadCallback(new LoginHttpHandler(callback, username, password == null ? AuthState.Guest : AuthState.User));
    }

    /**
     * Reads the token reply as a string-to-string map and adds the user id from the
     * X-Rentatix-User response header under USER_ID_KEY, so one map carries tokens and id.
     */
    private static class LoginRequest extends PostFormJsonRequest<HashMap<String, String>> {

        LoginRequest() {
            super(TypeFactory.defaultInstance().constructMapType(HashMap.class, String.class, String.class));
        }

        @Override
        protected HashMap<String, String> readResponse(HttpResponse response) throws Exception {
            HashMap<String, String> result = JACKSON_MAPPER.readValue(response.getInputStream(),
                    TypeFactory.defaultInstance().constructMapType(HashMap.class, String.class, String.class));

            // Retrieve user id out of http header if it exists
            if (response.getResponseHeader("X-Rentatix-User") != null) {
                // When the header is missing, no id entry is added and the user id becomes null
                // after login; whoAmI then refuses to run.
                result.put(AuthService.USER_ID_KEY, response.getResponseHeader("X-Rentatix-User"));
            }

            return result;
        }
    }

    private synchronized void setAuthStateAndNotify(final AuthState newState) {
        // Listeners are notified only when at least one is registered and the state actually
        // changes. authState is updated at once, but delivery is posted. The runnable copies the
        // live set when it runs, so it sees listeners added or removed since the post.
        if (!authStateNotifiers.isEmpty() && (authState == null || !authState.equals(newState))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AuthStateNotifier authStateNotifier : new HashSet<AuthStateNotifier>(authStateNotifiers)) {
                        authStateNotifier.authStateChanged(newState);
                    }
                }
            });
        }

        // Assigned only after the comparison above, which needs the previous value. It is assigned
        // even when no listener is registered.
        authState = newState;
    }

    /**
     * Takes over the user of a session that the older version's SessionManager signed in or out, whose tokens
     * it put in the client's TokenStore: both versions then act as that one user.
     */
    public synchronized void adoptSession(String username, String userId, AuthState state) {
        this.username = username;
        this.userId = userId;
        // Listeners hear of the change only if the state really differs. Saving afterwards makes
        // restore return the adopted user and state on the next start.
        setAuthStateAndNotify(state);
        saveToContext();
    }

    /**
     * Create guest.
     */
    @KeepBasicSDK
    public void createGuest(String username, final ResultHandler<String> callback) throws RentatixException  {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Posts to /guests on the OAuth server. The username is optional, and the name the server
        // returns is passed back. No tokens or auth state change here.
        PostFormJsonRequest<HashMap<String, String>> guestRequest = new PostFormJsonRequest<HashMap<String, String>>(TypeFactory.defaultInstance().constructMapType(HashMap.class, String.class, String.class));
        guestRequest.setRentatixServerType(ServerType.OAUTH);
        guestRequest.setEndpoint("/guests");

        if (username != null) {
            guestRequest.addParam("username", username);
        }

        RequestFutureTask<HashMap<String, String>> clientFuture = rentatixCtx.getClient().submit(guestRequest);
        clientFuture.withRentatixThreadCallback(new GuestHttpHandler(callback));
    }

    /**
     * Hands the "username" field of the /guests reply to the callback, or a RESULT_IS_NULL error
     * when the reply lacks it.
     */
    @IncreasedVisibilityForTests
    protected static class GuestHttpHandler implements HttpHandler<HashMap<String, String>> {

        protected final ResultHandler<String> callback;

        protected GuestHttpHandler(ResultHandler<String> callback) {
            this.callback = callback;
        }

        @Override
        public void handleException(Throwable throwable) {
            callback.handleResult(null, throwable);
        }

        @Override
        public void onResult(HashMap<String, String> result) {
            String username = result.get("username");

            if (username != null) {
                callback.handleResult(username, null);
            } else {
                handleException(new RentatixException("Username result is null", new NullPointerException("Username result is null"), RentatixErrorType.RESULT_IS_NULL));
            }
        }
    }

    /**
     * Create user.
     */
    public void createUser(String username, String password, String email, final ResultHandler<String> callback) throws RentatixException {
        // Validation comes first; it throws only for a null callback. The licence check follows,
        // so an invalid input is reported even when registration is not allowed.
        if (!isValidInput(username, password, email, callback)) {
            return;
        }

        if (! rentatixCtx.doesAllowRegister()) {
            callback.handleResult(null, new RentatixException("Invalid credentials: Licence key does not allow registered users", null, RentatixErrorType.INVALID_KEY_CREDENTIALS));
            return;
        }

        // Registers through /user/register on the phone server, using basic auth in place of the
        // user's token. Email and location are sent only when present.
        PostFormJsonRequest<CreateUserResponse> createUserRequest = new PostFormJsonRequest<CreateUserResponse>(TypeFactory.defaultInstance().uncheckedSimpleType(CreateUserResponse.class));
        createUserRequest.setRentatixServerType(ServerType.PHONE);
        createUserRequest.shouldOverrideToUseBasicAuth();
        createUserRequest.setEndpoint("/user/register");

        createUserRequest.addParam("username", username);
        createUserRequest.addParam("password", password);
        if (email != null && email.length() > 0) {
            createUserRequest.addParam("email", email);
        }
        // Location comes from the shared measurement and may be null when no fix is known. A
        // latitude of 51.5 is sent as the string "51.5".
        if (locationMeasurement != null) {
            Location location = locationMeasurement.getPosition();
            if (location != null) {
                createUserRequest.addParam("latitude", Double.toString(location.getLatitude()));
                createUserRequest.addParam("longitude", Double.toString(location.getLongitude()));
            }
        }

        RequestFutureTask<CreateUserResponse> clientFuture = rentatixCtx.getClient().submit(createUserRequest);
        clientFuture.withRentatixThreadCallback(new HttpHandler<CreateUserResponse>() {
            @Override
            public void handleException(Throwable throwable) {
                callback.handleResult(null, throwable);
            }

            @Override
            public void onResult(CreateUserResponse result) {
                // A reply without a user or without a username is a failure. Creating a user does
                // not sign in: tokens, username and state stay as they were.
                if (result.user != null && result.user.username != null) {
                    callback.handleResult(result.user.username, null);
                }
                else {
                    callback.handleResult(null, new RentatixException("Failed to create user", null, RentatixErrorType.RESULT_IS_NULL));
                }
            }
        });
    }

    /**
     * Validates the registration input and reports any problem to the callback.
     *
     * @param callback must not be null, otherwise an {@link RentatixException} is thrown
     */
    private boolean isValidInput(final String username, final String password, final String email, final ResultHandler<String> callback) throws RentatixException {

        // Checks run in a fixed order and only the first failure is reported. The method returns
        // true only when every check passes, and false after a failure has been sent to the
        // callback.
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (username == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The username parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
        }
        else if (ValidateHelpers.isValidUsername(username) == false) {
            callback.handleResult(null, new RentatixException(null, new InvalidParameterException("The username is invalid. The username needs to be between 3 and 32 characters long, allowed characters are [A-Za-z0-9._-]."), RentatixErrorType.PARAMETER_INVALID));
        }
        else if (password == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The password parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
        }
        else if (password.length() == 0) {
            callback.handleResult(null, new RentatixException(null, new InvalidParameterException("The password needs to be at least 1 character long."), RentatixErrorType.PARAMETER_INVALID));
        }
        else if (email != null && email.length() > 0 && ValidateHelpers.isValidEmail(email) == false) {
            callback.handleResult(null, new RentatixException(null, new InvalidParameterException("The email is invalid."), RentatixErrorType.PARAMETER_INVALID));
        }
        else {
            return true;
        }

        return false;
    }

    /**
     * Update guest to user.
     */
    public synchronized void upgradeGuestToUser(String username, String password, String email, final ResultHandler<String> callback) throws RentatixException {
        if (! isValidInput(username, password, email, callback)) {
            return;
        }
        
        if (! rentatixCtx.doesAllowRegister()) {
            callback.handleResult(null, new RentatixException("Invalid credentials: Licence key does not allow registered users", null, RentatixErrorType.INVALID_KEY_CREDENTIALS));
            return;
        }

        // Order of checks: input, then licence, then state. A registered user or a signed-out
        // caller gets INVALID_AUTH_STATE without any request being sent.
        if (AuthState.Guest.equals(authState) == false) {
            callback.handleResult(null, new RentatixException(null, new IllegalStateException("You need to be a guest to call upgradeUser"), RentatixErrorType.INVALID_AUTH_STATE));
            return;
        }

        // Posts the new credentials to /user/upgrade on the phone server. The reply's id and
        // username become the session's new identity.
        PostFormJsonRequest<UserObject> upgradeRequest = new PostFormJsonRequest<UserObject>(TypeFactory.defaultInstance().uncheckedSimpleType(UserObject.class));
        upgradeRequest.setRentatixServerType(ServerType.PHONE);
        upgradeRequest.setEndpoint("/user/upgrade");

        upgradeRequest.addParam("username", username);
        upgradeRequest.addParam("password", password);
        if (email != null && email.length() > 0) {
            upgradeRequest.addParam("email", email);
        }

        RequestFutureTask<UserObject> clientFuture = rentatixCtx.getClient().submit(upgradeRequest);
        clientFuture.withRentatixThreadCallback(new HttpHandler<UserObject>() {
            @Override
            public void handleException(Throwable throwable) {
                callback.handleResult(null, throwable);
            }

            @Override
            public void onResult(UserObject result) {
                if (result.username != null) {
                    // The new identity is stored and persisted under the service lock, and
                    // notifiers are told about the Guest to User change.
                    synchronized (AuthService.this) {
                        AuthService.this.username = result.username;
                        userId = result.id;
                        setAuthStateAndNotify(AuthState.User);

                        saveToContext();
                    }

                    // The caller is told after the lock is released, once the new identity and
                    // state are saved.
                    callback.handleResult(result.username, null);
                }
                else {
                    callback.handleResult(null, new RentatixException("Failed to change username", null, RentatixErrorType.RESULT_IS_NULL));
                }
            }
        });
    }

    /**
     * Import Guest User Data into User.
     */
    public synchronized void importGuestUserData(String guestUsername, final ResultHandler<Void> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (! rentatixCtx.doesAllowRegister()) {
            callback.handleResult(null, new RentatixException("Invalid credentials: Licence key does not allow registered users", null, RentatixErrorType.INVALID_KEY_CREDENTIALS));
            return;
        }

        // Only a registered user may import. The guest's username names the account whose data is
        // moved into the current one.
        if (authState != AuthState.User) {
            callback.handleResult(null, new RentatixException(null, new IllegalStateException("Not logged in as a registered user."), RentatixErrorType.INVALID_AUTH_STATE));
            return;
        }
        else if(guestUsername == null) {
            callback.handleResult(null, new RentatixException("guestUsername is null", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        PostFormJsonRequest<ImportGuestUserObject> request = new PostFormJsonRequest<ImportGuestUserObject>(TypeFactory.defaultInstance().uncheckedSimpleType(ImportGuestUserObject.class));
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/user/importData");

        request.addParam("username", guestUsername);

        RequestFutureTask<ImportGuestUserObject> clientFuture = rentatixCtx.getClient().submit(request);
        clientFuture.withRentatixThreadCallback(new HttpHandler<ImportGuestUserObject>() {
            @Override
            public void handleException(Throwable throwable) {
                callback.handleResult(null, throwable);
            }

            @Override
            public void onResult(ImportGuestUserObject result) {
                // Any entry in failed counts as failure of the whole import, so failed = ["a"]
                // gives SERVER_ERROR. A null or empty list means success and the callback gets
                // null, null.
                if (result == null || (result.failed != null && result.failed.length > 0)) {
                    callback.handleResult(null, new RentatixException("Import of data failed", null, RentatixErrorType.SERVER_ERROR));
                } else {
                    callback.handleResult(null, null);
                }
            }
        });
    }

    /**
     * Reply of /user/importData. The failed array is non-empty when parts of the import did not
     * succeed.
     */
    static class ImportGuestUserObject extends JacksonConstructable {
        public String[] failed;
    }

    /**
     * Change Password.
     */
    public synchronized void changePassword(String oldPassword, String newPassword, final ResultHandler<Void> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (!rentatixCtx.doesAllowRegister()) {
            callback.handleResult(null, new RentatixException("Invalid credentials: Licence key does not allow registered users", null, RentatixErrorType.INVALID_KEY_CREDENTIALS));
            return;
        }

        if (authState != AuthState.User) {
            callback.handleResult(null, new RentatixException(null, new IllegalStateException("Only a registered user can change their password."), RentatixErrorType.INVALID_AUTH_STATE));
            return;
        } else if(oldPassword == null || newPassword == null) {
            callback.handleResult(null, new RentatixException(null, new NullPointerException("The password parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }
        else if(oldPassword.isEmpty() || newPassword.isEmpty()) {
            callback.handleResult(null, new RentatixException(null, new InvalidParameterException("Each password needs to be at least 1 character long."), RentatixErrorType.PARAMETER_INVALID));
        }
        else {
            // Sends both passwords to /user/changePassword. SimpleHttpHandler passes success or
            // the error to the callback, and no local state changes.
            PostFormRequest<Void> request = new PostFormRequest<Void>();
            request.setRentatixServerType(ServerType.PHONE);
            request.setEndpoint("/user/changePassword");

            request.addParam("oldPassword", oldPassword);
            request.addParam("newPassword", newPassword);

            RequestFutureTask<Void> clientFuture = rentatixCtx.getClient().submit(request);
            clientFuture.withRentatixThreadCallback(new SimpleHttpHandler<Void>(callback));
        }
    }

    /**
    * Who am I.
    */
    @KeepFullSDK
    public synchronized void whoAmI(final ResultHandler<ActiveUser> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Guest and User sessions are both allowed; only None and LoggingOut are refused.
        if (authState == AuthState.LoggingOut || authState == AuthState.None) {
            callback.handleResult(null, new RentatixException(null, new IllegalStateException("No user is logged in."), RentatixErrorType.INVALID_AUTH_STATE));
            return;
        }

        // The id can be missing when the login reply had no user header. An empty string is
        // treated like null, and no request is sent.
        if (userId == null || "".equals(userId)) {
            callback.handleResult(null, new RentatixException("userId is null or blank", null, RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        PostFormJsonRequest<ActiveUser>request = new PostFormJsonRequest<ActiveUser>(TypeFactory.defaultInstance().uncheckedSimpleType(ActiveUser.class));
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("user/me");
        // The server is asked for the user by the stored id. The reply is parsed straight into an
        // ActiveUser and passed on.
        request.addParam("id", userId);

        RequestFutureTask<ActiveUser> clientFuture = rentatixCtx.getClient().submit(request);
        clientFuture.withRentatixThreadCallback(new SimpleHttpHandler<ActiveUser>(callback));
    }

    /**
     * Log Out.
     */
    @KeepFullSDK
    public synchronized void logout(final ResultHandler<Void> callback) throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        boolean shouldNotifyServer = false;

        // None still runs local cleanup, only without a server call. A second logout while one is
        // running is refused and does not touch state.
        switch(authState) {
            case None:
                LOG.info("Trying to logout whilst not logged in.");
                break;

            case Guest:
            case User:
                shouldNotifyServer = true;
                break;

            case LoggingOut:
                callback.handleResult(null, new RentatixException("already logging out", null, RentatixErrorType.INVALID_AUTH_STATE));
                return;
        }

        // LoggingOut is saved before any other step, so if the process stops midway, restore sees
        // the flag and repeats the cleanup.
        setAuthStateAndNotify(AuthState.LoggingOut);
        saveToContext();

        if (shouldNotifyServer) {
            GetEmptyRequest request = new GetEmptyRequest();
            request.setRentatixServerType(ServerType.PHONE);
            request.setEndpoint("/user/logout");

            RequestFutureTask<Void> requestFutureTask = rentatixCtx.getClient().submit(request);
            // A failed server call is only logged; local cleanup runs in both cases, so the caller
            // never gets the network error.
            requestFutureTask.withRentatixThreadCallback(new HttpHandler<Void>() {
                @Override
                public void handleException(Throwable throwable) {
                    LOG.info("Failed to notify server of logout");
                    logoutUserWithCallback(callback);
                }

                @Override
                public void onResult(Void result) {
                    logoutUserWithCallback(callback);
                }
            });
        } else {
            logoutUserWithCallback(callback);
        }
    }

    private synchronized void logoutUserWithCallback(final ResultHandler<Void> callback) {
        // Tokens, id and name are cleared and saved first while the state stays LoggingOut. Queued
        // client actions are cancelled, then the context deletes user data.
        rentatixCtx.getClient().setAccessTokens(null, null);
        userId = null;
        username = null;
        saveToContext();

        rentatixCtx.getClient().cancelAllActions();
        // The state reaches None only when deletion reports back, whether it succeeded or not, and
        // any deletion error goes to the caller. restore passes a null callback, hence the null
        // check.
        rentatixCtx.deleteUserData(new ResultHandler<Void>() {
            @Override
            public void handleResult(Void result, Throwable error) {
                synchronized (AuthService.this) {
                    setAuthStateAndNotify(AuthState.None);
                    saveToContext();
                }
                if (callback != null) {
                    callback.handleResult(result, error);
                }
            }
        });
    }

    /**
     * Completes a login: it stores the tokens on the client, sets username and id, moves to the
     * Guest or User state chosen by internalLogin, saves, and then tells the caller.
     */
    @IncreasedVisibilityForTests
    protected class LoginHttpHandler implements HttpHandler<HashMap<String, String>> {

        protected final ResultHandler<String> callback;
        private final String username;
        private final AuthState authStateOnSuccess;

        protected LoginHttpHandler(ResultHandler<String> callback, String username, AuthState authStateOnSuccess) {
            this.callback = callback;
            this.username = username;
            this.authStateOnSuccess = authStateOnSuccess;
        }

        @Override
        public void handleException(Throwable throwable) {
            callback.handleResult(null, throwable);
        }

        @Override
        public void onResult(HashMap<String, String> result) {
            synchronized (AuthService.this) {
                // Missing token entries come out as null and are passed to the client as they are.
                String accessToken = result.get("access_token");
                String refreshToken = result.get("refresh_token");

                rentatixCtx.getClient().setAccessTokens(accessToken, refreshToken);

                AuthService.this.username = username;
                // Reads the id that LoginRequest.readResponse copied from the response header; it
                // is null when the header was absent.
                userId = result.get(AuthService.USER_ID_KEY);
                setAuthStateAndNotify(authStateOnSuccess);
                saveToContext();

                // The caller is told while the service lock is still held, after the state and
                // preferences are updated.
                if (callback != null) {
                    callback.handleResult(username, null);
                }
            }
        }
    }

    /**
     * Reply of /user/upgrade, also nested as the user in the /user/register reply. Both fields may
     * be null when the server leaves them out.
     */
    static class UserObject extends JacksonConstructable {
        public String id;
        public String username;
    }

    /**
     * Wraps the registered user. A null user is treated by createUser as a failed registration.
     */
    static class CreateUserResponse extends JacksonConstructable {
        public UserObject user;
    }
}
