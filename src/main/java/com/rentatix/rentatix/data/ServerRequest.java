package com.rentatix.rentatix.data;

import com.rentatix.rentatix.network.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A request of the session as RentatixHTTPClient sends it: its URL under the server's base URL, its method,
 * its headers and its body.
 */
final class ServerRequest {

    private final Request<?> request;
    private final String url;
    private final Map<String, String> headers;

    ServerRequest(Request<?> request, String baseUrl, Map<String, String> headers) {
        this.request = request;
        this.url = request.getUrl(baseUrl);
        this.headers = headers;
    }

    String getUrl() {
        return url;
    }

    String getMethod() {
        return request.getMethod();
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The session's requests follow no redirect: a redirect's answer is the request's.
     */
    boolean disablesRedirects() {
        return true;
    }

    boolean hasBody() {
        return request.hasBody();
    }

    /**
     * Bytes that go ahead of the request's own body: none.
     */
    int getBodyLength() {
        return 0;
    }

    void writeBody(OutputStream out) throws IOException {
        request.writeBody(out);
    }
}
