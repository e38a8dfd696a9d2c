package com.rentatix.aurasmasdk.http.request;

import android.util.Pair;

import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.fasterxml.jackson.databind.JavaType;

import java.util.List;
import java.util.Map;

public class PostFormJsonWithHeadersRequest<RESULTTYPE> extends PostFormJsonRequest<Pair<RESULTTYPE, Map<String, List<String>>>> {

    public PostFormJsonWithHeadersRequest(JavaType jType) {
        super(jType);
    }

    /**
     * @param httpResponse
     * @return a pair that will hold the result and response headers of a network request. the result
     * will be null if the server answered HTTP 304 (not modified)
     * @throws Exception
     */
    @Override
    protected Pair<RESULTTYPE, Map<String, List<String>>> readResponse(HttpResponse httpResponse) throws Exception {
        // jType describes only RESULTTYPE, so the parsed value is wrapped in a Pair with the
        // response headers. On a 304 the body is not parsed and the result is null.
        return httpResponse.getStatusCode() == 304 ? new Pair<RESULTTYPE, Map<String, List<String>>>(null,
                httpResponse.getHeaderFields()) : new Pair<>(
                JACKSON_MAPPER.<RESULTTYPE>readValue(httpResponse.getInputStream(), jType), httpResponse.getHeaderFields());
    }
}
