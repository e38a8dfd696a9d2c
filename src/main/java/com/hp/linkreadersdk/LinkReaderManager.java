/*
 * Keeps the client id and asks AuthControl for a token. Whether the host is authorised is read
 * from AuthControl on each call rather than stored here, and the token outcome is passed on to the
 * host's callback.
 */
package com.hp.linkreadersdk;

import android.content.Context;

import com.hp.linkreadersdk.internal.auth.AuthControl;
import com.squareup.otto.Bus;

/**
 * The client's authorisation: the library presents and reads for the host only while the portal's
 * token for its client id is valid.
 */
public class LinkReaderManager {
    private final Context context;
    private final Bus bus;
    private final AuthControl authControl;
    /**
     * Null until authorizeWithClientID is first called.
     */
    private String clientID;

    public LinkReaderManager(Context context, Bus bus, AuthControl authControl) {
        this.context = context;
        this.bus = bus;
        this.authControl = authControl;
    }

    public boolean isAuthorized() {
        return authControl.hasValidToken();
    }

    public String getClientID() {
        return clientID;
    }

    public void authorizeWithClientID(String clientID, String clientSecret, final AuthenticationCallback callback, Context context) {
        // Stored before the request, so getClientID returns the new id even when the token is
        // refused.
        this.clientID = clientID;
        // The request uses the context argument, not the context field set in the constructor.
        authControl.requestToken(context, clientID, clientSecret, new AuthControl.TokenCallback() {
            @Override
            public void onTokenGranted() {
                callback.onAuthenticationSuccess();
            }

            @Override
            public void onTokenRefused(ErrorCode errorCode) {
                callback.onAuthenticationFailed(errorCode);
            }
        });
    }
}
