/*
 * Read-only view of an HTTP reply: its status, message, body stream and headers; the methods that
 * may reach the network throw IOException.
 */
package com.rentatix.aurasmasdk.http.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface HttpResponse {
    InputStream getInputStream() throws IOException;

    int getStatusCode() throws IOException;

    String getResponseHeader(final String name);

    String getMessage() throws IOException;

    Map<String, List<String>> getHeaderFields();
}
