package com.rentatix.aurasmasdk.http.request;

import android.util.Pair;

import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.fasterxml.jackson.databind.JavaType;

import java.util.List;
import java.util.Map;

/**
 * Request that returns a json object accessed using a Http GET request along with the headers of the request
 *
 * @param <TYPE> result type of json object
 */
public class GetJsonWithHeadersRequest<TYPE> extends GetJsonRequest<Pair<TYPE, Map<String, List<String>>>> {

    public GetJsonWithHeadersRequest(JavaType jType) {
        super(jType);
        setRequestMethod("GET");
    }

    public GetJsonWithHeadersRequest(Class<TYPE> resultTypeClass) {
        this(TYPE_FACTORY.constructType(resultTypeClass));
    }

    /**
     * @param httpResponse
     * @return a pair that will hold the result and response headers of a network request. the result
     * will be null if the server answered HTTP 304 (not modified)
     * @throws Exception
     */
    @Override
    protected Pair<TYPE, Map<String, List<String>>> readResponse(HttpResponse httpResponse) throws Exception {
        // Overridden because jType describes only TYPE: the inherited readResponse would not
        // produce a Pair. On a 304 the body is not parsed, so callers get a null result but still
        // get the headers.
        return httpResponse.getStatusCode() == 304 ? new Pair<TYPE, Map<String, List<String>>>(null,
                httpResponse.getHeaderFields()) : new Pair<>(
                JACKSON_MAPPER.<TYPE>readValue(httpResponse.getInputStream(), jType), httpResponse.getHeaderFields());
    }
}
