/*
 * Keeps the OAuth client credentials and the user's access and refresh tokens. It mirrors the
 * tokens into the SDK's shared preferences and builds the Basic and Bearer authorization header
 * values. Tokens are loaded by getTokensFromSharedPrefs and written back on every setAccessTokens
 * call, so memory and prefs change together. When a token is rejected, the caller passes in the
 * refresh future it saw earlier. notifyTokenRefreshNeeded then runs at most one refresh for that
 * future: it submits a RefreshTokenRequest through the context's Client and blocks until the new
 * tokens are stored.
 */
package com.rentatix.aurasmasdk.http;

import android.content.SharedPreferences;
import android.util.Base64;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.errors.RentatixErrorCategory;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.PostFormJsonRequest;
import com.rentatix.aurasmasdk.util.ALog;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class TokenStore {

    // ====================================================================================
    // == CONSTANTS
    // ====================================================================================
    
    protected static final ALog LOG = new ALog( "TokenStore" );
    /**
     * Both keys live in the same preferences file, named Client.SDK_TAG, that Client uses for the
     * install ID.
     */
    private static final String REFRESH_TOKEN_KEY = "RentatixRefreshToken";
    private static final String ACCESS_TOKEN_KEY = "RentatixAccessToken";

    // ====================================================================================
    // == PUBLIC FUNCTIONS
    // ====================================================================================

    TokenStore( final RentatixContext rentatixContext, final String clientId,
            final String clientSecret ) {
        // Tokens start as null here. Client calls getTokensFromSharedPrefs right after building
        // this store.
        rentatixCtx = rentatixContext;
        this.clientID = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Both values are replaced and persisted together. A null argument removes that key from prefs
     * instead of storing it.
     */
    public void setAccessTokens( final String accessToken,
              final String refreshToken ) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        saveAccessTokensToContext();
    }

    /**
     * Overwrites both in-memory tokens. A key missing from prefs yields null, so a fresh install
     * starts with no tokens.
     */
    public void getTokensFromSharedPrefs() {
        final SharedPreferences sharedPrefs =
                rentatixCtx.getAndroidContext().getSharedPreferences(Client.SDK_TAG, 0);
        accessToken = sharedPrefs.getString(ACCESS_TOKEN_KEY, null);
        refreshToken = sharedPrefs.getString(REFRESH_TOKEN_KEY, null);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Callers should capture this before sending a request, and pass it back to
     * notifyTokenRefreshNeeded if that request fails authentication.
     */
    public RequestFutureTask getCurrentTokenRequest() {
        return lastRefreshRequest;
    }

    /**
     * Synchronized, so concurrent callers queue here, and each waits while the refresh below
     * blocks on its result.
     */
    public synchronized void notifyTokenRefreshNeeded( final RequestFutureTask invalidFuture )
            throws RentatixException {
        LOG.info("notifyTokenRefreshNeeded, refresh token present: "+(this.refreshToken != null));
        // Identity check. Suppose two requests both captured null and then failed. The first
        // refreshes and replaces lastRefreshRequest. The second then finds a different future and
        // returns, reusing the tokens the first one stored.
        if( lastRefreshRequest != invalidFuture ) {
            // The current refresh token is not what you expected it to be.

            // This means that another request has refreshed our token in the mean time.
            // In which case, just do nothing.
            return;
        }

        // Otherwise, they match, so we can refresh our auth token.
        if( refreshToken == null ) {
            // Client's afterExecute treats REFRESH_TOKEN_IS_NULL as an invalid grant and notifies
            // its InvalidGrantNotifier.
            throw new RentatixException(  null,
                    new NullPointerException(
                            "Unable to attempt a refresh token request without a request token." ),
                    RentatixErrorType.REFRESH_TOKEN_IS_NULL );
        }
        final RefreshTokenRequest refreshTokenRequest =
                new RefreshTokenRequest( refreshToken );
        // Replaced before waiting, so callers queued behind this one see a new future and skip
        // their own refresh.
        lastRefreshRequest = rentatixCtx.getClient().submit( refreshTokenRequest );
        try {

            // Blocks this thread, still holding the lock, until the token request completes or
            // fails.
            final HashMap<String, String> serverDataToken =
                    lastRefreshRequest.get();
            final String accessToken = serverDataToken.get( "access_token" );
            final String refreshToken = serverDataToken.get( "refresh_token" );
            // A key missing from the response stores null for that token.
            setAccessTokens(accessToken, refreshToken);
            LOG.info("notifyTokenRefreshNeeded got new tokens");

        } catch( final InterruptedException ex ) {
            LOG.error("InterruptedException when refreshing token", ex);
            final RentatixException rentatixException = new RentatixException( "Error refreshing token", ex,
                    RentatixErrorType.INTERRUPTED_ERROR );

            throw rentatixException;

        } catch( final ExecutionException ex ) {
            // The request had some error...Let's see what we have.
            final Throwable cause = ex.getCause();
            LOG.error("Exception when refreshing token", cause);

            if( cause instanceof RentatixException ) {
                final RentatixException innerRentatixException = (RentatixException) cause;
                final RentatixErrorType innerRentatixErrorType = innerRentatixException.getErrorType();
                // For OAuth errors and server errors that will not recover, the future is reset to
                // null and tokens are cleared. A later caller holding null passes the identity
                // check, but then fails at the null refresh token check. Other error types leave
                // the failed future in place, so a caller holding it can retry.
                if( RentatixErrorCategory.OAuthError
                        .equals( innerRentatixErrorType.getRentatixErrorCategory() ) ||
                        RentatixErrorCategory.ServerErrorWillNotRecover
                                .equals( innerRentatixErrorType.getRentatixErrorCategory() ) ) {
                    // Unrecoverable error: drop the pending refresh request and the stored tokens.
                    this.lastRefreshRequest = null;
                    setAccessTokens( null, null );
                }

                // The server's own error is rethrown unchanged so its type reaches the caller.
                throw innerRentatixException;
            }
            else {
                final RentatixException rentatixException =
                        new RentatixException( "Error refreshing token", cause, RentatixErrorType.SERVER_ERROR );
                throw rentatixException;
            }
        }
    }

    /**
     * Reads the volatile field once for the check and once for formatting. A token "abc" yields
     * "Bearer abc".
     */
    public String getBearerAuth() throws RentatixException {
        if (accessToken != null) {
            return String.format("Bearer %1$s", accessToken);
        } else {
            throw new RentatixException( null,
                    new NullPointerException(
                            "Unable to attempt a refresh token request without a request token." ),
                    RentatixErrorType.ACCESS_TOKEN_IS_NULL );
        }
    }

    /**
     * Joins the id and secret with a colon and encodes the UTF-8 bytes as Base64. NO_WRAP keeps
     * line breaks out of the header. For example, id "a" and secret "b" give "a:b", then "YTpi". A
     * null field formats as the text "null".
     */
    public String getBasicAuth() throws UnsupportedEncodingException {
        final String clientIDAndSecretCombined = String.format( "%1$s:%2$s", clientID,
                clientSecret );

        final String base64String = Base64.encodeToString( clientIDAndSecretCombined.getBytes( "UTF-8" ),
                Base64.NO_WRAP );
        // %1s sets a minimum width of one, which leaves any non-empty Base64 string as it is.
        return String.format( "Basic %1s", base64String );
    }

    // ====================================================================================
    // == PRIVATE MEMBERS
    // ====================================================================================

    private final RentatixContext rentatixCtx;
    private final String clientID;
    private final String clientSecret;
    /**
     * Volatile so that header building on other threads sees tokens written by a refresh.
     */
    private volatile String accessToken;
    private volatile String refreshToken;
    /**
     * Read and written under the instance lock in notifyTokenRefreshNeeded. getCurrentTokenRequest
     * reads it without the lock.
     */
    private RequestFutureTask<HashMap<String, String>> lastRefreshRequest;

    // ====================================================================================
    // == PRIVATE FUNCTIONS
    // ====================================================================================

    private void saveAccessTokensToContext() {
        final SharedPreferences sharedPrefs =
                rentatixCtx.getAndroidContext().getSharedPreferences( Client.SDK_TAG, 0 );
        final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        // Each key is written or removed on its own, so one null token does not affect the other.
        if( refreshToken != null ) {
            sharedPrefsEditor.putString( REFRESH_TOKEN_KEY, refreshToken );
        } else {
            sharedPrefsEditor.remove( REFRESH_TOKEN_KEY );
        }
        if( accessToken != null ) {
            sharedPrefsEditor.putString( ACCESS_TOKEN_KEY, accessToken );
        } else {
            sharedPrefsEditor.remove( ACCESS_TOKEN_KEY );
        }
        // commit writes synchronously, so the tokens are on disk before setAccessTokens returns.
        sharedPrefsEditor.commit();
    }

    // ====================================================================================
    // == STAIC CLASS
    // ====================================================================================

    static class RefreshTokenRequest
            extends PostFormJsonRequest<HashMap<String, String>> {

        /**
         * Posts a refresh_token grant form to the TOKEN path on the OAuth server. The reply is
         * parsed as a String-to-String map.
         */
        RefreshTokenRequest( final String refreshToken ) {
            super( TypeFactory.defaultInstance()
                    .constructMapType( HashMap.class, String.class, String.class ));
            setRentatixServerType( ServerType.OAUTH );
            setEndpoint( EndPoints.TOKEN );

            addParam( "grant_type", "refresh_token" );
            addParam( "refresh_token", refreshToken );
        }
    }
}
