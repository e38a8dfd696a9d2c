package com.rentatix.rentatix.data;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * A server's answer, read whole when it arrives: its status, headers and body (the body only of a
 * successful answer; an error's body is the ServerError that RentatixHTTPClient reads).
 */
public final class ServerResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private ServerError error;
    private int contentLength;

    ServerResponse(HttpURLConnection connection) throws IOException {
        statusCode = connection.getResponseCode();
        headers = connection.getHeaderFields();
        body = statusCode < 400 && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED
                ? IOUtils.toByteArray(connection.getInputStream()) : new byte[0];
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getHeader(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The error the server described, or null.
     */
    public ServerError getError() {
        return error;
    }

    void setError(ServerError error) {
        this.error = error;
    }

    /**
     * The number of bytes the request sent.
     */
    void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }
}
