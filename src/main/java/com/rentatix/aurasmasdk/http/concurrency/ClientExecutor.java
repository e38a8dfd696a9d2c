package com.rentatix.aurasmasdk.http.concurrency;

import com.rentatix.aurasmasdk.http.request.Request;

import java.util.concurrent.ExecutorService;

/**
 * Executor for Requests. Submit work with
 * {@link com.rentatix.aurasmasdk.http.concurrency.ClientExecutor#submitRequest(com.rentatix.aurasmasdk.http.request.Request)};
 * the plain submit methods of the implementation throw an UnsupportedOperationException.
 */
public interface ClientExecutor extends ExecutorService {

    /**
     * Interceptor that is told when a thread begins executing a Request and when it finishes
     * executing it.
     */
    public static interface ExecutionInterceptor {

        /**
         * Called when a threaded Request is about to get executed. Runs on the same thread as the
         * executed Request.
         * @param request the Request being executed
         * @throws Throwable interceptor may throw a Throwable, which is set on the task with
         * {@link com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask#setException(Throwable)}.
         */
        public void beforeExecute(Request<?> request) throws Throwable;

        /**
         * Called when a threaded Request has finished running. Runs on the same thread as the
         * executed Request.
         * @param request the Request that ran
         * @param t the Throwable passed on by the executor after the task ran, if any
         */
        public void afterExecute(Request<?> request, Throwable t);
    }

    /**
     * Holds one interceptor at a time: a new call replaces the previous one, and passing null
     * turns interception off. A Throwable thrown from beforeExecute completes the task with that
     * Throwable, so the Request is not run. That Throwable reaches callers as the cause of an
     * ExecutionException.
     */
    public void setExecutionInterceptor(ExecutionInterceptor executionInterceptor);

    /**
     * Shortcut for creating a new RequestFutureTask for a Request and submitting the RequestFutureTask
     * to this threadpool executor.
     * @param request the Request that will be wrapped in the RequestFutureTask that will be submitted
     * for execution in this threadpool
     * @param <T> generic type of the Request, which is also the type of the RequestFutureTask
     * @return the submitted RequestFutureTask for the submitted request
     */
    public <T> RequestFutureTask<T> submitRequest(Request<T> request);
}
