/*
 * Requests an access token through LinkHttpCalls.authorize and keeps the token and its absolute
 * expiry time in memory for each instance. The response handler reads access_token and expires_in
 * from the JSON body and reports the outcome to the caller's TokenCallback. hasValidToken then
 * checks the stored token against the clock. A network exception is reported as NETWORK_ERROR, a
 * body that can't be parsed as SERVER_ERROR, and status 400, 401 or 403 as INVALID_CREDENTIALS.
 */
package com.hp.linkreadersdk.internal.auth;

import android.content.Context;

import com.hp.linkreadersdk.ErrorCode;
import com.hp.linkreadersdk.api.LinkHttpCalls;
import com.hp.linkreadersdk.api.LinkHttpResponse;
import com.hp.linkreadersdk.api.linkApiCalls.handlers.HttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the portal for a client's access token and keeps it until it expires. Only a token the
 * portal granted makes the client authorised.
 */
public class AuthControl {

    /**
     * Told how a token request ended.
     */
    public interface TokenCallback {
        void onTokenGranted();

        void onTokenRefused(ErrorCode errorCode);
    }

    private String accessToken;
    /**
     * This is an absolute wall-clock time in milliseconds. It starts at 0, so no expiry holds
     * before the first grant.
     */
    private long expiresAtMillis;

    /**
     * This returns true only while a token is stored and the current time is strictly before
     * expiry.
     */
    public boolean hasValidToken() {
        return accessToken != null && System.currentTimeMillis() < expiresAtMillis;
    }

    public void requestToken(Context context, String clientId, String clientSecret, final TokenCallback callback) {
        LinkHttpCalls.authorize(context, clientId, clientSecret, new HttpResponseHandler() {
            @Override
            public void onSuccess(LinkHttpResponse response) {
                try {
                    JSONObject token = new JSONObject(response.getBody());
                    accessToken = token.getString("access_token");
                    // expires_in is read as seconds, so 3600 sets the expiry one hour ahead, at
                    // now + 3,600,000 ms.
                    expiresAtMillis = System.currentTimeMillis() + token.getLong("expires_in") * 1000;
                    callback.onTokenGranted();
                } catch (JSONException | NullPointerException e) {
                    // If access_token parsed but expires_in did not, the token was already set, so
                    // it is cleared here to keep hasValidToken false.
                    accessToken = null;
                    callback.onTokenRefused(ErrorCode.SERVER_ERROR);
                }
            }

            @Override
            public void onException(Exception exception) {
                // This failure path and the status-code path leave any earlier token and its
                // expiry untouched.
                callback.onTokenRefused(ErrorCode.NETWORK_ERROR);
            }

            @Override
            public void onResponseCode(int responseCode) {
                // 400 is OAuth's answer to an unknown client or a wrong secret.
                boolean refused = responseCode == 400 || responseCode == 401 || responseCode == 403;
                callback.onTokenRefused(refused ? ErrorCode.INVALID_CREDENTIALS : ErrorCode.SERVER_ERROR);
            }
        });
    }
}
