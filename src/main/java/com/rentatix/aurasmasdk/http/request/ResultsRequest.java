/*
 * Builds a paged list request: the superclass gets the Jackson type Results of the given element
 * class, built as a parametric type because a Class alone can't carry a type argument, and limit,
 * skip and the two prefetch choices from ListOptions are added as string parameters.
 */
package com.rentatix.aurasmasdk.http.request;

import com.rentatix.aurasmasdk.ListOptions;
import com.fasterxml.jackson.databind.type.TypeFactory;

public class ResultsRequest<TYPE> extends PostFormJsonWithHeadersRequest<TYPE> {
    public ResultsRequest(ListOptions listOptions, Class<?> objectClass) {
        super(TypeFactory.defaultInstance().constructParametricType(Results.class, objectClass));

        addParam("limit", String.valueOf(listOptions.getLimit()));
        addParam("skip", String.valueOf(listOptions.getSkip()));
        addParam("includeDocs", String.valueOf(listOptions.prefetchObjects()));
        addParam("includeImages", String.valueOf(listOptions.prefetchThumbnails()));
    }
}
