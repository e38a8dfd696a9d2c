/*
 * Describes a GET request whose JSON response JsonRequest parses into TYPE. Any attempt to write a
 * request body throws RuntimeException.
 */
package com.rentatix.aurasmasdk.http.request;

import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;
import com.fasterxml.jackson.databind.JavaType;

public class GetJsonRequest<TYPE> extends JsonRequest<TYPE> {

    public GetJsonRequest(JavaType jType) {
        super(jType);
        setRequestMethod("GET");
    }

    public GetJsonRequest(Class<TYPE> resultTypeClass) {
        // A plain Class is converted to a JavaType through TYPE_FACTORY, and then the JavaType
        // constructor is called.
        this(TYPE_FACTORY.constructType(resultTypeClass));
    }

    @Override
    final protected void writeOutputStream(HttpURLConnectionWrapper httpURLConnectionWrapper) {
        throw new RuntimeException("Attempt to write to output stream body was made in Request extending GetJsonRequest");
    }
}
