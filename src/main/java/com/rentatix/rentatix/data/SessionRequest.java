package com.rentatix.rentatix.data;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.Client;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.Request;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * One request of the session's queue. execute sends it once, with the app's OAuth client credentials
 * (clientAuth) or else the user's access token, to its server's URL; run sends it as often as
 * SessionManager.shouldRetryAfterError allows and hands the answer, or the last error, to the request's
 * handler. The client credentials and the server URLs (the discovery answer, handed to setServerUrls) come
 * from the main SDK's licensed context: without one a request fails with InvalidParameterSpecException.
 */
class SessionRequest {

    final SessionManager manager;
    final Request<?> request;
    /** Whether the request needs no logged-in user: the login itself, a registration, a guest, the logout. */
    final boolean withoutLogin;
    /** Whether the request is signed with the app's OAuth client credentials instead of the user's token. */
    final boolean clientAuth;
    final int id;
    volatile boolean cancelled;

    /**
     * A request to the OAuth server goes with the client credentials and needs no login; any other with the
     * user's token.
     */
    SessionRequest(SessionManager manager, Request<?> request, int id) {
        this(manager, request, request.getServerType() == ServerType.OAUTH,
                request.getServerType() == ServerType.OAUTH, id);
    }

    SessionRequest(SessionManager manager, Request<?> request, boolean withoutLogin, boolean clientAuth, int id) {
        this.manager = manager;
        this.request = request;
        this.withoutLogin = withoutLogin;
        this.clientAuth = clientAuth;
        this.id = id;
    }

    void cancel() {
        cancelled = true;
    }

    /**
     * Called by the queue's worker thread.
     */
    void run() {
        try {
            for (int attempt = 1; !cancelled; attempt++) {
                try {
                    execute();
                    return;
                } catch (HttpResponseException e) {
                    if (cancelled || !manager.shouldRetryAfterError(e, attempt, request.getPath(), withoutLogin)) {
                        request.handleError(e);
                        return;
                    }
                } catch (Exception e) {
                    if (!cancelled) {
                        request.handleError(e);
                    }
                    return;
                }
            }
        } finally {
            manager.pendingRequests.remove(id);
        }
    }

    /**
     * Sends the request once and hands a successful answer to its handler.
     *
     * @throws HttpResponseException for an error status
     */
    final void execute() throws Exception {
        RentatixContext context;
        try {
            context = DataManager.getInstance().getRentatixContext();
        } catch (RentatixException e) {
            throw (InvalidParameterSpecException) new InvalidParameterSpecException(
                    "No licensed context holds the OAuth client").initCause(e);
        }
        ServerType type = request.getServerType();
        if (manager.serverUrlOf(type) == null) {
            manager.setServerUrls(discover(context));
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (clientAuth) {
            headers.put("Authorization", context.getClient().getTokenStore().getBasicAuth());
        } else if (manager.accessToken != null) {
            headers.put("Authorization", "Bearer " + manager.accessToken);
        }
        ServerResponse response = manager.requestQueue.getClient()
                .execute(new ServerRequest(request, manager.serverUrlOf(type), headers), request);
        if (response.getStatusCode() >= 400) {
            ServerError error = response.getError();
            throw new HttpResponseException(response.getStatusCode(),
                    error != null ? error.error : "HTTP " + response.getStatusCode());
        }
        if (!cancelled) {
            request.handleResponse(response);
        }
    }

    /**
     * The server URLs that the main SDK's client discovers, by server type name ("oauth", "phone", ...).
     */
    private static JSONObject discover(RentatixContext context) throws Exception {
        Map<ServerType, String> servers;
        try {
            servers = context.getClient().submit(new Client.DiscoveryRequest()).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
        JSONObject urls = new JSONObject();
        for (Map.Entry<ServerType, String> server : servers.entrySet()) {
            urls.put(server.getKey().toString(), server.getValue());
        }
        return urls;
    }
}
