/*
 * Runs one HTTP request per AsyncTask through HttpURLConnection. doInBackground sends the request,
 * follows 301 redirects itself and retries once after an exception; onPostExecute then reports to
 * the handler on the main thread. The task's fields carry the last status, headers, body and
 * exception from one phase to the other, along with wasSuccessful, which decides which callback
 * runs. execute and executeOnExecutor differ only in which executor runs the task.
 */
package com.hp.linkreadersdk.api;

import android.os.AsyncTask;

import com.hp.linkreadersdk.Header;
import com.hp.linkreadersdk.api.linkApiCalls.handlers.HttpResponseHandler;
import com.hp.linkreadersdk.holders.ExecutorHolder;
import com.hp.linkreadersdk.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class LinkHttpClient {

    private static class HttpClientTask extends AsyncTask<Void, Void, LinkHttpResponse> {

        private List<Header> headers;
        private HttpResponseHandler handler;
        private String endpointUrl;
        private String methodType;
        private String jsonString;
        private Map<String, List<String>> responseHeaders;
        private int responseCode;
        private Exception exceptionError = null;
        /**
         * This counts total attempts, not extra retries, and redirects within MAX_FREE_REDIRECTS
         * are not charged against it.
         */
        private static int NUMBER_OF_RETRIES = 2; //1 plus one retry
        /**
         * Redirects followed without using up an attempt; later ones use attempts, so a loop ends.
         */
        private static final int MAX_FREE_REDIRECTS = 20;
        /**
         * Only a 200 sets this true; any other status or an exception sets it false, and
         * onPostExecute acts on the value left by the last attempt.
         */
        private boolean wasSuccessful = true;

        @Override
        protected LinkHttpResponse doInBackground(Void... values) {

            // Only an exception, or a 301 past MAX_FREE_REDIRECTS, leads to another attempt. Any
            // status other than 301 ends the loop through the break.
            int redirects = 0;
            // Worked trace: an exception with i at 0 moves the loop to i = 1 for one more try, and
            // a second exception ends the loop with that error recorded.
            for (int i = 0; i < NUMBER_OF_RETRIES; i++) {
                boolean redirect = false;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(endpointUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Headers must be applied before getResponseCode, because that call is what
                    // sends the request.
                    conn.setRequestMethod(methodType);
                    if (headers != null) {
                        for (Header header : headers) {
                            conn.setRequestProperty(header.getName(), header.getValue());
                        }
                    }

                    responseCode = conn.getResponseCode();
                    responseHeaders = conn.getHeaderFields();

                    if (responseCode == HttpURLConnection.HTTP_OK) { //success
                        wasSuccessful = true;
                        InputStream in = conn.getInputStream();
                        // The body is read only for a 200 reply, decoded with the charset found in
                        // the response headers.
                        jsonString = Utils.inputStreamToString(in, getCharsetFromHeaders(responseHeaders));
                        in.close();
                    } else {
                        wasSuccessful = false;
                    }

                    //redirect
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                        String location = conn.getHeaderField("Location");
                        URL nextUrl = location != null ? new URL(url, location) : null;
                        // Authorization is dropped when the redirect leaves the origin or has no
                        // Location. The stripped list replaces headers for all later attempts, so
                        // it is not restored even if a later redirect returns to the origin.
                        if (nextUrl == null || !isSameOrigin(url, nextUrl)) {
                            headers = withoutAuthorization(headers);
                        }
                        redirect = true;
                        // a redirect does not use up an attempt, up to MAX_FREE_REDIRECTS of them
                        if (++redirects <= MAX_FREE_REDIRECTS)
                            i--;
                        // A missing Location sets endpointUrl to null, so the next attempt throws
                        // in new URL and that exception is recorded.
                        endpointUrl = nextUrl != null ? nextUrl.toString() : null;
                    }

                    if (!redirect)
                        break;
                } catch (Exception error) {
                    wasSuccessful = false;
                    exceptionError = error;
                    error.printStackTrace();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }

            // endpointUrl holds the last URL requested after any redirects, so the response shows
            // where the content came from.
            return new LinkHttpResponse(endpointUrl, responseHeaders, responseCode, jsonString, exceptionError);
        }

        @Override
        protected void onPostExecute(LinkHttpResponse response) {
            // This runs on the main thread. A recorded exception outranks the status, and a 301
            // still pending when attempts run out goes to onResponseCode.
            if (handler != null) {
                if (!wasSuccessful) {
                    if (exceptionError != null) {
                        handler.onException(exceptionError);
                    } else {
                        handler.onResponseCode(responseCode);
                    }
                } else {
                    handler.onSuccess(response);
                }
            }

        }

        private HttpClientTask(String endpointUrl, String methodType, List<Header> headers,
                               HttpResponseHandler handler) {
            this.methodType = methodType;
            this.headers = headers;
            this.handler = handler;
            this.endpointUrl = endpointUrl;
        }

        private static boolean isSameOrigin(URL from, URL to) {
            int fromPort = from.getPort() != -1 ? from.getPort() : from.getDefaultPort();
            int toPort = to.getPort() != -1 ? to.getPort() : to.getDefaultPort();
            return from.getProtocol().equalsIgnoreCase(to.getProtocol())
                    && from.getHost().equalsIgnoreCase(to.getHost())
                    && fromPort == toPort;
        }

        /**
         * Returns a new list with every Authorization header removed, matched ignoring case, and
         * leaves the caller's list unchanged.
         */
        private static List<Header> withoutAuthorization(List<Header> headers) {
            if (headers == null) {
                return null;
            }
            List<Header> result = new ArrayList<Header>();
            for (Header header : headers) {
                if (!LinkAPIConstants.Headers.AUTHORIZATION_HEADER.equalsIgnoreCase(header.getName())) {
                    result.add(header);
                }
            }
            return result;
        }

        /**
         * Scans every value of every response header for "charset" and returns the text after it
         * minus one separator character, so text/html; charset=UTF-8 gives UTF-8. The match
         * ignores case but the result keeps the original case, and the method returns null when no
         * value contains charset.
         */
        private String getCharsetFromHeaders(Map<String, List<String>> headers) {
            final String charsetKey = "charset";
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    for (String s : entry.getValue()) {
                        int index = s.toLowerCase().indexOf(charsetKey);
                        if (index > -1) {
                            return s.substring(index + charsetKey.length() + 1);
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * @param methodType  one of LinkAPIConstants.Calls
     */
    public static AsyncTask<Void, Void, LinkHttpResponse> execute(String urlEndpoint, String methodType, List<Header> headers,
                                                                  HttpResponseHandler handler) {
        HttpClientTask task = new HttpClientTask(urlEndpoint, methodType, headers, handler);
        task.execute();
        return task;
    }

    public static AsyncTask<Void, Void, LinkHttpResponse> executeOnExecutor(String urlEndpoint, String methodType, List<Header> headers,
                                                                  HttpResponseHandler handler, ExecutorHolder executorHolder) {
        HttpClientTask task = new HttpClientTask(urlEndpoint, methodType, headers, handler);
        // A null holder falls back to the shared thread pool, where tasks can run in parallel.
        Executor executor = executorHolder != null ? executorHolder.getExecutor() : AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor);
        return task;
    }
}
