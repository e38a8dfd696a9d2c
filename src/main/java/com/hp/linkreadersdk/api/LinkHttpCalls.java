/*
 * Builds the SDK's requests and hands them to LinkHttpClient, which runs each one in a background
 * AsyncTask. The callback-style methods return at once and report through an HttpResponseHandler.
 * get, getWithLppHeader and head instead start a task and block the calling thread for up to 30
 * seconds waiting for its result. Resolver calls take their base URL from the environment saved in
 * preferences, while the authorization, icon and domain calls use fixed URLs.
 */
package com.hp.linkreadersdk.api;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;

import com.hp.linkreadersdk.AppUtils;
import com.hp.linkreadersdk.Header;
import com.hp.linkreadersdk.core.RequestHeaders;
import com.hp.linkreadersdk.api.linkApiCalls.handlers.HttpResponseHandler;
import com.hp.linkreadersdk.holders.ExecutorHolder;
import com.hp.linkreadersdk.utils.LinkReaderPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LinkHttpCalls {

    /**
     * Calls the resolver endpoint to get link data from the server
     */
    public static void resolveTriggerId(Context context,
                                        String clientId,
                                        Location currentLocation,
                                        String triggerId,
                                        final HttpResponseHandler responseHandler) {
        // Preferences supply the login state and the token; buildHeaders sends the token only when
        // the user is logged in.
        boolean isGhostShopperLoggedin = LinkReaderPreferences.isGhostShopperLoggedIn(context);
        String accessToken = LinkReaderPreferences.getAccessToken(context);
        // ANDROID_ID identifies the device inside the X-user-info header.
        String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String appId = AppUtils.getAppId(context);

        String urlEndpoint = new StringBuilder(LPPType.fromPreferences(context)
                .getResolverUrl())
                .append("/resolver/resolve")
                .append("?triggerid=")
                .append(triggerId).toString();

        // execute runs on AsyncTask's default executor, not an ExecutorHolder, and the result
        // reaches only responseHandler.
        LinkHttpClient.execute(urlEndpoint, LinkAPIConstants.Calls.GET,
                buildHeaders(clientId, appId, currentLocation, deviceId, isGhostShopperLoggedin, accessToken), responseHandler);
    }

    /**
     * Requests an access token from the authorization endpoint
     */
    public static void authorize(Context context,
                                 String clientId,
                                 String clientSecret,
                                 final HttpResponseHandler authHandler) {
        // The URL is fixed and not chosen through LPPType, so every environment authorizes against
        // this one server.
        String urlEndpoint = "https://www.portal-host.example/auth/v1/token";

        // LinkHttpClient writes no request body, so clientId and clientSecret reach the server
        // only through the headers that RequestHeaders builds.
        LinkHttpClient.execute(urlEndpoint, LinkAPIConstants.Calls.POST,
                RequestHeaders.buildHeaders(context, clientId, clientSecret, AppUtils.getAppId(context)), authHandler);
    }

    /**
     * Returns the started task so the caller can cancel it or wait on it. No headers are sent, and
     * a null executorHolder runs the task on AsyncTask.THREAD_POOL_EXECUTOR.
     */
    public static AsyncTask<Void, Void, LinkHttpResponse> getIcons(final HttpResponseHandler iconHandler,
                                                                   ExecutorHolder executorHolder) {
        String urlEndpoint = "https://www.portal-host.example/icons";

        return LinkHttpClient.executeOnExecutor(urlEndpoint, LinkAPIConstants.Calls.GET,
                null, iconHandler, executorHolder);

    }

    /**
     * Sends HEAD to the same URL as getIcons, so the handler gets the status and response headers
     * but no body content.
     */
    public static AsyncTask<Void, Void, LinkHttpResponse> headIcons(final HttpResponseHandler iconHandler,
                                                                    ExecutorHolder executorHolder) {
        String urlEndpoint = "https://www.portal-host.example/icons";

        return LinkHttpClient.executeOnExecutor(urlEndpoint, LinkAPIConstants.Calls.HEAD,
                null, iconHandler, executorHolder);
    }

    /**
     * Gets the list of QR resolver domains.
     */
    public static void getPortalDomains(final HttpResponseHandler iconHandler,
                                        ExecutorHolder executorHolder) {
        String urlEndpoint = "https://www.portal-host.example/qr_resolver_domains";

        // Unlike the icon calls, this one does not return the task, so the handler is the only way
        // to see the result.
        LinkHttpClient.executeOnExecutor(urlEndpoint, LinkAPIConstants.Calls.GET,
                null, iconHandler, executorHolder);
    }

    /**
     * Builds the resolver headers: three fixed encoding and JSON headers, one X-user-info header,
     * and a Bearer Authorization header only for a logged-in user.
     */
    private static List<Header> buildHeaders(String clientId,
                                             String appId,
                                             Location currentLocation,
                                             String deviceId,
                                             boolean isGhostShopperLoggedin,
                                             String accessToken) {
        List<com.hp.linkreadersdk.Header> headers = new ArrayList<Header>();

        headers.add(new Header(LinkAPIConstants.Headers.ACCEPT_ENCODING_HEADER,
                LinkAPIConstants.Headers.Values.IDENTITY));
        headers.add(new Header(LinkAPIConstants.Headers.ACCEPT_HEADER,
                LinkAPIConstants.Headers.Values.APPLICATION_JSON));
        headers.add(new Header(LinkAPIConstants.Headers.CONTENT_TYPE_HEADER,
                LinkAPIConstants.Headers.Values.APPLICATION_JSON));

        // With clientId c, appId a, deviceId d and a location of 1.5, 2.0, X-user-info becomes
        // app=c,appID=a,device_id=d,location=1.5:2.0,version=3.4.0. Without a location the
        // location part is left out.
        if (currentLocation != null) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            headers.add(new Header(LinkAPIConstants.Headers.X_USER_INFO_HEADER,
                    String.format("app=%s,appID=%s,device_id=%s,location=%s:%s,version=%s", clientId, appId,
                            deviceId, latitude, longitude, "3.4.0")));
        } else {
            headers.add(new Header(LinkAPIConstants.Headers.X_USER_INFO_HEADER,
                    String.format("app=%s,appID=%s,device_id=%s,version=%s", clientId, appId,
                            deviceId, "3.4.0")));
        }

        if (isGhostShopperLoggedin) {
            headers.add(new Header(LinkAPIConstants.Headers.AUTHORIZATION_HEADER,
                    LinkAPIConstants.Headers.AuthorizationTypes.AUTHORIZATION_TYPE_BEARER + accessToken));
        }
        return headers;
    }

    private static LinkHttpResponse doHttpRequest(String urlEndpoint,
                                                  String type,
                                                  List<Header> headers,
                                                  HttpResponseHandler responseHandler,
                                                  ExecutorHolder executorHolder) throws IOException {
        // This is the blocking form with a fixed timeout of 30000 ms, which is 30 s.
        return doHttpRequestWithTimeout(urlEndpoint, type, 30000,
                headers, responseHandler, executorHolder);
    }

    private static LinkHttpResponse doHttpRequestWithTimeout(String urlEndpoint,
                                                             String type,
                                                             int timeout,
                                                             List<Header> headers,
                                                             HttpResponseHandler responseHandler,
                                                             ExecutorHolder executorHolder) throws IOException {
        // The task is started and then awaited on the calling thread. A status other than 200, or
        // an exception raised inside the task, still comes back as a LinkHttpResponse because
        // HttpClientTask catches its own errors.
        AsyncTask<Void, Void, LinkHttpResponse> task = LinkHttpClient.executeOnExecutor(urlEndpoint,
                type, headers, responseHandler, executorHolder);
        try {
            return task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Throwable throwable) {
            // Timeout, interruption, cancellation and execution failures all become the same
            // IOException; the original is only printed to the stack trace output.
            throwable.printStackTrace();
            throw new IOException("Unable to complete request.");
        }
    }

    public static LinkHttpResponse get(String urlEndpoint, ExecutorHolder executorHolder) throws IOException {
        // There are no headers and no handler, so only the returned response reports the outcome.
        return doHttpRequest(urlEndpoint, LinkAPIConstants.Calls.GET, null, null, executorHolder);
    }

    public static LinkHttpResponse getWithLppHeader(Context context, String urlEndpoint,
                                                    ExecutorHolder executorHolder) throws IOException {
        List<Header> headers = new ArrayList<Header>();

        headers.add(new Header(LinkAPIConstants.Headers.ACCEPT_ENCODING_HEADER,
                LinkAPIConstants.Headers.Values.IDENTITY));
        headers.add(new Header(LinkAPIConstants.Headers.ACCEPT_HEADER,
                LinkAPIConstants.Headers.Values.APPLICATION_JSON));
        // setRequestProperty replaces an earlier value with the same name, so this text/html
        // Accept value is the one sent, not application/json.
        headers.add(new Header(LinkAPIConstants.Headers.ACCEPT_HEADER,
                LinkAPIConstants.Headers.Values.TEXT_HTML));
        String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Uses a fixed app=UR with only the device id and version; there is no appID or location,
        // unlike the resolver header.
        headers.add(new Header(LinkAPIConstants.Headers.X_USER_INFO_HEADER,
                String.format("app=UR,device_id=%s,version=%s", deviceId, "3.4.0")));
        return doHttpRequest(urlEndpoint, LinkAPIConstants.Calls.GET, headers, null, executorHolder);
    }

    public static LinkHttpResponse head(String urlEndpoint, ExecutorHolder executorHolder) throws IOException {
        // A 200 reply to HEAD still goes through the client's body read, which finds an empty
        // body.
        return doHttpRequest(urlEndpoint, LinkAPIConstants.Calls.HEAD, null, null, executorHolder);
    }
}
