package com.rentatix.aurasmasdk.http.concurrency;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.http.request.Request;
import com.rentatix.aurasmasdk.http.response.HttpHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * FutureTask that runs a Request, keeps the Request available and lets a callback receive the
 * result or exception.
 *
 * @param <TYPE>
 */
public class RequestFutureTask<TYPE> extends FutureTask<TYPE> {

    private final Request<TYPE> request;
    private final RentatixContext rentatixCtx;

    /**
     * Only meant to be created by {@link com.rentatix.aurasmasdk.http.concurrency.ClientExecutor}
     *
     * @param rentatixCtx RentatixContext from which this request was created
     * @param callable callable that must be a Request; it is what will be run, and the
     *          {@link com.rentatix.aurasmasdk.http.request.Request} object can be got back with
     *          {@link #getRequest()}
     */
    public RequestFutureTask(final RentatixContext rentatixCtx, final Callable<TYPE> callable) {
        super(callable);
        // A callable that is not a Request throws ClassCastException here, at construction.
        this.request = (Request<TYPE>)callable;
        this.rentatixCtx = rentatixCtx;
    }

    @Override
    protected void setException(final Throwable throwable) {
        // Overridden so that ClientExecutorImpl, in this package, can call it. FutureTask's
        // protected members are otherwise reachable only from subclasses.
        super.setException(throwable);
    }

    public Request<TYPE> getRequest() {
        return request;
    }

    /**
     * Same as {@link #withRentatixThreadCallbackForContext(RequestFutureTask, com.rentatix.aurasmasdk.RentatixContext,
     * HttpHandler)} but uses stored RentatixContext from construction
     */
    public RequestFutureTask<TYPE> withRentatixThreadCallback(final HttpHandler<TYPE> requestResult) {
        return withRentatixThreadCallbackForContext(this, rentatixCtx, requestResult);
    }

    /**
     * Posts a job on the RentatixContext's threading model that waits for the task's result and hands
     * it, or the exception, to requestResult.
     *
     * @param requestFutureTask the future task that holds result
     * @param rentatixContext the RentatixContext on whose threading model the callback is run
     * @param <TYPE> the type of requestFutureTask and requestResult
     * @return the given requestFutureTask
     */
    public static  <TYPE> RequestFutureTask<TYPE> withRentatixThreadCallbackForContext(
            final RequestFutureTask<TYPE> requestFutureTask,
            final RentatixContext rentatixContext, final HttpHandler<TYPE> requestResult) {
        // The posted job blocks on get() until the task finishes. It therefore holds a thread of
        // the threading model for as long as the Request runs.
        rentatixContext.postOnThreadingModel(new Runnable() {
            @Override
            public void run() {
                try {
                    TYPE result = requestFutureTask.get();
                    requestResult.onResult(result);
                } catch (InterruptedException | CancellationException e) {
                    requestResult.handleException(e);
                } catch (ExecutionException e) {
                    // Unwrapped so the handler receives the original Throwable, including one set
                    // by an ExecutionInterceptor.
                    requestResult.handleException(e.getCause());
                }
            }
        });
        // The same task is returned so calls can be chained after submitRequest.
        return requestFutureTask;
    }

}
