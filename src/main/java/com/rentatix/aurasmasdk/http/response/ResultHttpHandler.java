/*
 * Turns a paged Results reply and its response headers into a pair of the bare result list and
 * those same headers for a ResultHandler, and passes failures on with a null result.
 */
package com.rentatix.aurasmasdk.http.response;

import android.util.Pair;

import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.http.request.Results;
import com.rentatix.aurasmasdk.util.JacksonConstructable;

import java.util.List;
import java.util.Map;

public class ResultHttpHandler<TYPE extends JacksonConstructable> implements HttpHandler<Pair<Results<TYPE>, Map<String, List<String>>>>{
    protected final ResultHandler<Pair<List<TYPE>, Map<String, List<String>>>> callback;

    public ResultHttpHandler(final ResultHandler<Pair<List<TYPE>, Map<String, List<String>>>> callback){
        this.callback = callback;
    }

    @Override
    public void handleException(Throwable throwable){
        // A null callback means the caller ignores the outcome, so both paths then do nothing.
        if(callback != null)
            callback.handleResult(null, throwable);
    }

    @Override
    public void onResult(Pair<Results<TYPE>, Map<String, List<String>>> object){
        if(callback != null)
            callback.handleResult(new Pair<List<TYPE>, Map<String, List<String>>>(object.first.getResults(), object.second), null);
    }

}
