/*
 * Decides whether the stored session is a guest or a full user and confirms it with the server
 * before reporting back through a RentatixSetupCallback. checkLoginStatus branches on the
 * AuthService state. Guests go through whoamiGuest. Users first import any pending guest data
 * recorded by setUpgradeUsername, then go through whoamiUser. Both whoami paths end either in
 * fireOnLoadedAndStartSync, which starts a sync only when the last server call succeeded, or in
 * onLoadFail when the session cannot be recovered. The guest username and the pending upgrade
 * username live in the app's package-named SharedPreferences, read and written by the static
 * helpers at the bottom.
 */
package com.rentatix.rentatix4.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.RentatixSetupCallback;
import com.rentatix.aurasmaplugin.errors.RentatixPluginErrorType;
import com.rentatix.aurasmaplugin.errors.RentatixPluginException;
import com.rentatix.aurasmasdk.ActiveUser;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.errors.RentatixServerException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.ALog;

public class AuthHelper {
    // Keys
    private static final String UPGRADE_USERNAME_KEY = "upgradeUsernameKey";
    /**
     * Holds the username returned by loginGuest, which is passed back to loginGuest when a guest
     * token has expired.
     */
    private static final String USERNAME_KEY = "UserName";

    private static final ALog LOG = new ALog(AuthHelper.class.getSimpleName());

    /**
     * Check if the user is a regular user or a guest. Check that the credentials are still good.
     */
    public static void checkLoginStatus(final Context context, final RentatixSetupCallback rentatixSetupCallback) throws RentatixPluginException {
        try {
            final AuthService authService = AuthService.getService(RentatixContextHolder.getRentatixContext(context));
            // Any state other than Guest or User reports load failure 11 without a server call.
            switch (authService.getState()) {
                case Guest:
                    whoamiGuest(context, authService, rentatixSetupCallback);
                    break;
                case User:
                    // A stored upgrade username means a guest became a user and its data is not
                    // imported yet, so the import runs before whoamiUser.
                    if (getUpgradeUsername(context) != null) {
                        try {
                            authService.importGuestUserData(getUpgradeUsername(context), new ResultHandler<Void>() {
                                @Override
                                public void handleResult(Void result, Throwable throwable) {
                                    if (null == throwable) {
                                        // The key is cleared only on success, so a failed import
                                        // stays pending and is tried again on the next
                                        // checkLoginStatus.
                                        setUpgradeUsername(context, null);
                                    } else {
                                        LOG.error("importGuestUserData failed", throwable);
                                    }
                                    // whoamiUser runs whether or not the import worked, so a
                                    // failed import never blocks loading.
                                    whoamiUser(context, authService, rentatixSetupCallback );
                                }
                            });
                        } catch (RentatixException e) {
                            LOG.error("Could not import guest:", e);
                            throw new RentatixPluginException(context, e, RentatixPluginErrorType.RENTATIX_CANT_CREATE_AUTH);
                        }
                    } else {
                        whoamiUser(context, authService,rentatixSetupCallback);
                    }
                    break;
                default:
                    rentatixSetupCallback.onLoadFail(11);
            }
        } catch (RentatixException rentatixError) {
            LOG.error("Error getting Auth service, errorType: ", rentatixError);
            throw new RentatixPluginException(context, rentatixError, RentatixPluginErrorType.RENTATIX_CANT_CREATE_AUTH);
        }
    }

    /**
     * Validates the guest session. An expired token is recovered by logging the persisted guest
     * back in, while any other error only raises a warning before loading continues without a
     * sync.
     */
    private static void whoamiGuest(final Context context, final AuthService authService, final RentatixSetupCallback rentatixSetupCallback) {
        //Guest mode
        try {
            authService.whoAmI(new ResultHandler<ActiveUser>() {
                @Override
                public void handleResult(ActiveUser activeUser, Throwable throwable) {
                    if (throwable != null) {
                        // Only EXPIRED_TOKEN triggers a re-login; every other error falls through
                        // to fireWarning.
                        if ((throwable instanceof RentatixException) && (RentatixErrorType.EXPIRED_TOKEN.equals(((RentatixException) throwable).getErrorType()))) {
                            try {
                                // Logs in again with the username saved by persistUser and, on
                                // success, saves whatever username the server hands back in its
                                // place.
                                authService.loginGuest(getPersistedUser(context), new ResultHandler<String>() {
                                    @Override
                                    public void handleResult(String username, Throwable throwable) {
                                        if (throwable != null) {
                                            fireWarning("Error logging in guest", throwable, rentatixSetupCallback);
                                        } else {
                                            persistUser(context, username);
                                        }
                                        // onLoaded fires either way, but the sync starts only when
                                        // the re-login succeeded.
                                        fireOnLoadedAndStartSync(context, rentatixSetupCallback, (throwable == null));
                                    }
                                });
                            } catch (RentatixException e) {
                                LOG.error("error calling loginGuest: ", e);
                                rentatixSetupCallback.onLoadFail(10);
                            }
                            // Returning here skips the outer fireOnLoadedAndStartSync, so onLoaded
                            // fires once, from the loginGuest handler, or not at all when
                            // loginGuest throws.
                            return;
                        }

                        fireWarning("whoami guest failed", throwable, rentatixSetupCallback);
                    }
                    // Reached on success or on a non-expiry error; in the latter case the warning
                    // has already fired and shouldSync is false.
                    fireOnLoadedAndStartSync(context, rentatixSetupCallback, (throwable == null));
                }
            });
        } catch (RentatixException e) {
            LOG.error("error calling whoami user: ", e);
            rentatixSetupCallback.onLoadFail(10);
        }
    }

    /**
     * Validates a full user's session. Credential errors log the user out and report failure 12,
     * while other errors report warning 105 and still let loading continue without a sync.
     */
    private static void whoamiUser(final Context context, final AuthService authService, final RentatixSetupCallback rentatixSetupCallback ) {
        //User mode
        try {
            authService.whoAmI(new ResultHandler<ActiveUser>() {
                @Override
                public void handleResult(ActiveUser activeUser, Throwable throwable) {
                    if (throwable != null) {
                        // re-login is not attempted in user mode; on credential errors we log out instead
                        LOG.error("whoami user failed", throwable);
                        // EXPIRED_TOKEN, INVALID_GRANT and ACCESS_TOKEN_IS_NULL count as
                        // credential errors; anything else, including throwables that are not
                        // RentatixException, takes the warning branch.
                        if ((throwable instanceof RentatixException) && ((RentatixErrorType.EXPIRED_TOKEN.equals(((RentatixException) throwable).getErrorType())) || (RentatixErrorType.INVALID_GRANT.equals(((RentatixException) throwable).getErrorType())) || (RentatixErrorType.ACCESS_TOKEN_IS_NULL.equals(((RentatixException) throwable).getErrorType())))) {
                            try {
                                authService.logout(new ResultHandler<Void>() {
                                    @Override
                                    public void handleResult(Void aVoid, Throwable throwable) {
                                        // Failure 12 is reported whether or not the logout itself
                                        // succeeded.
                                        rentatixSetupCallback.onLoadFail(12);
                                    }
                                });
                            } catch (RentatixException e) {
                                LOG.error("whoami logout failed", e);
                                rentatixSetupCallback.onLoadFail(12);
                            }
                            // Skips onLoaded, so after a credential error the callback sees only
                            // onLoadFail.
                            return;
                        } else {
                            rentatixSetupCallback.onLoadWarning(105);
                        }
                    }
                    fireOnLoadedAndStartSync(context, rentatixSetupCallback, (throwable == null));
                }
            });
        } catch (RentatixException e) {
            LOG.error("error calling whoami user: ", e);
            rentatixSetupCallback.onLoadFail(10);
        }
    }

    /**
     * onLoaded is called last even when getting the SyncService fails, so a sync problem is only
     * logged and never blocks loading.
     */
    private static void fireOnLoadedAndStartSync(Context context, RentatixSetupCallback rentatixSetupCallback, boolean shouldSync) {
        if (shouldSync) {
            try {
                SyncService syncService = SyncService.getService(RentatixContextHolder.getRentatixContext(context));
                syncService.syncNow();
            } catch (RentatixException e) {
                LOG.error("error calling SyncService.getService user: ", e);
            }
        }

        rentatixSetupCallback.onLoaded();
    }

    /**
     * Server errors report their own status code. Other RentatixExceptions report 104 for
     * CANNOT_CONNECT and 106 otherwise, and any other throwable reports 106.
     */
    private static void fireWarning(String logMessage, Throwable error, RentatixSetupCallback rentatixSetupCallback) {
        if (error instanceof RentatixServerException) {
            LOG.error(logMessage, error);
            rentatixSetupCallback.onLoadWarning(((RentatixServerException) error).getStatusCode());
        } else if (error instanceof RentatixException) {
            LOG.error(logMessage, error);
            rentatixSetupCallback.onLoadWarning(((RentatixException) error).getErrorType() == RentatixErrorType.CANNOT_CONNECT ? 104 : 106);
        } else {
            LOG.error(logMessage, error);
            rentatixSetupCallback.onLoadWarning(106);
        }
    }

    /**
     * apply makes the value visible to later reads in this process at once, while the disk write
     * finishes in the background.
     */
    public static void persistUser(final Context context, final String username) {
        SharedPreferences.Editor sharedPrefsEditor = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        sharedPrefsEditor.putString(USERNAME_KEY, username);
        sharedPrefsEditor.apply();
    }

    /**
     * After this, getPersistedUser returns null until persistUser is called again.
     */
    public static void unpersistUser(final Context context) {
        SharedPreferences.Editor sharedPrefsEditor = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        sharedPrefsEditor.remove(USERNAME_KEY);
        sharedPrefsEditor.apply();
    }

    public static String getPersistedUser(final Context context) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        return sharedPrefs.getString(USERNAME_KEY, null);
    }

    /**
     * Uses the given context rather than the application context, but the same package-named file,
     * so it shares storage with persistUser. A null argument removes the key, which is how
     * checkLoginStatus learns that no import is pending.
     */
    public static void setUpgradeUsername(Context context, String guestUsername) {
        SharedPreferences.Editor sharedPrefsEdit = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        if (null == guestUsername) {
            sharedPrefsEdit.remove(UPGRADE_USERNAME_KEY);
        } else {
            sharedPrefsEdit.putString(UPGRADE_USERNAME_KEY, guestUsername);
        }
        sharedPrefsEdit.apply();
    }

    /**
     * Returns null when no guest-to-user import is pending.
     */
    public static String getUpgradeUsername(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        return sharedPrefs.getString(UPGRADE_USERNAME_KEY, null);
    }
}
