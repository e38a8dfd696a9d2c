/*
 * Base for requests whose response body is JSON, which Jackson reads into the JavaType given at
 * construction.
 */
package com.rentatix.aurasmasdk.http.request;

import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.fasterxml.jackson.databind.JavaType;

public abstract class JsonRequest<RESULTTYPE> extends Request<RESULTTYPE> {

    final JavaType jType;

    public JsonRequest(JavaType jType) {
        this.jType = jType;
    }

    @Override
    protected RESULTTYPE readResponse(HttpResponse httpResponse) throws Exception {
        // A 304 (not modified) status yields null without reading the body.
        return httpResponse.getStatusCode() == 304 ? null : JACKSON_MAPPER.<RESULTTYPE>readValue(httpResponse.getInputStream(), jType);
    }
}
