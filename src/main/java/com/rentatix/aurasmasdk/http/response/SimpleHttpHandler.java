/*
 * Forwards an HTTP result or failure unchanged to a ResultHandler, as (value, null) or (null,
 * error), and does nothing when no callback was given.
 */
package com.rentatix.aurasmasdk.http.response;

import com.rentatix.aurasmasdk.ResultHandler;

public class SimpleHttpHandler<RESULTTYPE> implements HttpHandler<RESULTTYPE> {
    protected final ResultHandler<RESULTTYPE> callback;

    public SimpleHttpHandler(final ResultHandler<RESULTTYPE> callback){
        this.callback = callback;
    }

    @Override
    public void handleException(final Throwable throwable){
        if(callback != null)
            callback.handleResult(null, throwable);
    }

    @Override
    public void onResult(final RESULTTYPE object){
        if(callback != null)
            callback.handleResult(object, null);
    }
}
