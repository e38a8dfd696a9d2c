package com.hp.linkreadersdk.api;

import java.util.List;
import java.util.Map;

/**
 * What a request brought back: the last URL tried, the headers, the status, the body (read on 200
 * only) and the exception of a failed attempt.
 */
public class LinkHttpResponse {
    private final String requestUrl;
    private final Map<String, List<String>> headers;
    private final int code;
    private final String body;
    private final Exception exception;

    public LinkHttpResponse(String requestUrl, Map<String, List<String>> headers, int code, String body, Exception exception) {
        this.requestUrl = requestUrl;
        this.headers = headers;
        this.code = code;
        this.body = body;
        this.exception = exception;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The first value of the header, its name matched ignoring case; null when absent.
     */
    public String getHeaderField(String name) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)
                        && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
        }
        return null;
    }
}
