package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.a.c;
import com.talbemex.dms.a.e;
import com.talbemex.dms.payload.Payload;

public class ResolvedContainer {

    private Payload mPayload;
    private String mResult;
    private e.a mError;
    private c mData;
    private int mResolveTime;

    /**
     * Success case: the error is e.a.None, so isSuccessful returns true.
     */
    ResolvedContainer(Payload payload, c contentData, String result, int resolveTime) {
        mPayload = payload;
        mData = contentData;
        mResult = result;
        mResolveTime = resolveTime;
        mError = e.a.None;
    }

    /**
     * Failure with result text. The content data stays null.
     */
    ResolvedContainer(Payload payload, String result, e.a error, int resolveTime) {
        mPayload = payload;
        mResult = result;
        mError = error;
        mResolveTime = resolveTime;
    }

    /**
     * No result text or content data. The error is always Error_Invalid_Response.
     */
    public ResolvedContainer(Payload payload, int resolveTime) {
        mPayload = payload;
        mResolveTime = resolveTime;
        mError = e.a.Error_Invalid_Response;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public c getContentData() {
        return mData;
    }

    public int getTime() {
        return mResolveTime;
    }

    public e.a getError() {
        return mError;
    }

    public boolean isSuccessful() {
        return mError == e.a.None;
    }

    public String getResult() {
        return mResult;
    }

}
