/*
 * Carries the outcome of resolving one Payload: the payload, optional content data, a result
 * string, an error code and the resolve time. isSuccessful depends only on the error being
 * ResolverError.None, which the first constructor always sets.
 */
package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.payload.Payload;

public class ResolvedContainer {

    private Payload mPayload;
    private String mResult;
    private PayloadResolver.ResolverError mError;
    private ApiResponse mData;
    private int mResolveTime;

    /**
     * Success case: the error is PayloadResolver.ResolverError.None, so isSuccessful returns true.
     */
    ResolvedContainer(Payload payload, ApiResponse contentData, String result, int resolveTime) {
        mPayload = payload;
        mData = contentData;
        mResult = result;
        mResolveTime = resolveTime;
        mError = PayloadResolver.ResolverError.None;
    }

    /**
     * Content data stays null here, and isSuccessful is true only if the caller passes
     * ResolverError.None as the error.
     */
    ResolvedContainer(Payload payload, String result, PayloadResolver.ResolverError error, int resolveTime) {
        mPayload = payload;
        mResult = result;
        mError = error;
        mResolveTime = resolveTime;
    }

    /**
     * Used when there is no usable response: result and content data stay null, and the error is
     * fixed to Error_Invalid_Response.
     */
    public ResolvedContainer(Payload payload, int resolveTime) {
        mPayload = payload;
        mResolveTime = resolveTime;
        mError = PayloadResolver.ResolverError.Error_Invalid_Response;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public ApiResponse getContentData() {
        return mData;
    }

    public int getTime() {
        return mResolveTime;
    }

    public PayloadResolver.ResolverError getError() {
        return mError;
    }

    public boolean isSuccessful() {
        return mError == PayloadResolver.ResolverError.None;
    }

    public String getResult() {
        return mResult;
    }

}
