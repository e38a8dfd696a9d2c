package com.rentatix.aurasmasdk.http.concurrency;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.http.request.Request;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * See ClientExecutor.
 */
public class ClientExecutorImpl extends ThreadPoolExecutor implements ClientExecutor {

    private ExecutionInterceptor executionInterceptor;

    private final RentatixContext rentatixCtx;

    /**
     * With core size 0 and a SynchronousQueue, no task ever waits in a queue. Each submission goes
     * to an idle thread or starts a new one. If the maximum pool size is lowered and every thread
     * is busy, submission fails with a RejectedExecutionException.
     */
    public ClientExecutorImpl(final RentatixContext rentatixCtx) {
        super(
                0, //create 0 threads to start...
                Integer.MAX_VALUE, //...and up to as many as we need...
                60, TimeUnit.SECONDS, //...and keep idle threads around for up to 60 seconds
                new SynchronousQueue<Runnable>() //hand each task straight to a thread
        );
        this.rentatixCtx = rentatixCtx;
    }

    @Override
    protected final <T> RunnableFuture<T> newTaskFor(final Callable<T> request) {
        // Every submit path builds its task here, so the casts in beforeExecute and afterExecute
        // hold. Runnables passed straight to execute() skip this step, so they must already be
        // RequestFutureTasks.
        return new RequestFutureTask<T>(rentatixCtx, request);
    }

    /**
     * Passes the Request to the ExecutionInterceptor, if any, before it runs.
     * @param t the thread that will be executing the Request
     * @param r the task that is about to be executed, which must be a RequestFutureTask
     */
    @Override
    protected final void beforeExecute(final Thread t, final Runnable r) {
        final RequestFutureTask<?> task = (RequestFutureTask<?>)r;
        final Request<?> request = task.getRequest();
        try {
            if (executionInterceptor != null) {
                executionInterceptor.beforeExecute(request);
            }
        } catch (final Throwable throwable) {
            // afterExecute still runs for this task, with a null Throwable, because the task's run
            // returns without throwing.
            task.setException(throwable); //completes the task, so its callable will not be run
        }
    }

    @Override
    protected final void afterExecute(final Runnable r, final Throwable t) {
        // For FutureTask-based tasks, t is normally null, because the task keeps its own
        // exception. Callers see a Request's failure through the future instead.
        final RequestFutureTask<?> task = (RequestFutureTask<?>)r;
        if (executionInterceptor != null) {
            executionInterceptor.afterExecute(task.getRequest(), t);
        }
    }

    @Override
    public final synchronized <T> RequestFutureTask<T> submitRequest(final Request<T> httpRequest) {
        // submit(Callable) is overridden to throw here, so super is called. It goes through
        // newTaskFor, which is why the result is always a RequestFutureTask.
        return (RequestFutureTask<T>)super.submit(httpRequest);
    }

    @Override
    public void setExecutionInterceptor(final ExecutionInterceptor executionInterceptor) {
        this.executionInterceptor = executionInterceptor;
    }

    @IncreasedVisibilityForTests
    protected synchronized void makeRoomForNextJob() {
        // Raises the cap by one only when every allowed thread already exists.
        if (getPoolSize() == getMaximumPoolSize()) {
            incrementMaximumThreadPoolSize();
        }
    }

    @IncreasedVisibilityForTests
    protected synchronized void incrementMaximumThreadPoolSize() {
        setMaximumPoolSize(getMaximumPoolSize() + 1);
    }

    @IncreasedVisibilityForTests
    protected synchronized void decrementMaximumThreadPoolSize() {
        setMaximumPoolSize(getMaximumPoolSize() - 1);
    }

    //should not be used
    @Override
    public <T> Future<T> submit(final Callable<T> task) {
        // All work goes through submitRequest, so every task carries a Request.
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<?> submit(final Runnable task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Future<T> submit(final Runnable task, final T result) {
        throw new UnsupportedOperationException();
    }
}
