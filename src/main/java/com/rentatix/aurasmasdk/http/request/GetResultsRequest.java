package com.rentatix.aurasmasdk.http.request;

import android.util.Pair;

import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;
import java.util.Map;

//The JavaType is built with TypeFactory.constructParametricType so that Jackson reads
//Results of the given result type
public class GetResultsRequest<TYPE> extends GetJsonRequest<Pair<TYPE, Map<String, List<String>>>> {

    public GetResultsRequest(ListOptions listOptions, Class resultType) {
        // jType becomes Results<resultType>, so TYPE has to be that Results type for the parsed
        // value to fit.
        super(TypeFactory.defaultInstance().constructParametricType(Results.class, resultType));
        // Values are sent as their string forms. For example, limit 20 and skip 40 give "limit=20"
        // and "skip=40", and the prefetch flags give "true" or "false".
        addRequestQueryParam("limit", String.valueOf(listOptions.getLimit()));
        addRequestQueryParam("skip", String.valueOf(listOptions.getSkip()));
        addRequestQueryParam("includeDocs", String.valueOf(listOptions.prefetchObjects()));
        addRequestQueryParam("includeImages", String.valueOf(listOptions.prefetchThumbnails()));
    }

    /**
     * @param httpResponse
     * @return a pair that will hold the result and response headers of a network request. the result
     * will be null if the server answered HTTP 304 (not modified)
     * @throws Exception
     */
    @Override
    protected Pair<TYPE, Map<String, List<String>>> readResponse(HttpResponse httpResponse) throws Exception {
        // jType describes only the Results type, so the value is wrapped in a Pair with the
        // headers. On a 304 nothing is parsed.
        return httpResponse.getStatusCode() == 304 ? new Pair<TYPE, Map<String, List<String>>>(null,
                httpResponse.getHeaderFields()) : new Pair<>(
                JACKSON_MAPPER.<TYPE>readValue(httpResponse.getInputStream(), jType), httpResponse.getHeaderFields());
    }
}
