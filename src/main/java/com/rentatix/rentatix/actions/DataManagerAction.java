package com.rentatix.rentatix.actions;

import android.os.Handler;
import android.os.Looper;

import com.rentatix.rentatix.application.DataManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One job of the older version, run by DataManager.execute: run makes its one server call, through the old
 * SessionManager's requests (SessionManager.addRequest) or through a main SDK service of
 * DataManager.getRentatixContext(), and the answer comes back through finish, which hands it to the listener
 * on the main thread unless the action was cancelled.
 */
public abstract class DataManagerAction<T> {

    private static final AtomicInteger lastRequestId = new AtomicInteger();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ResultListener<T> listener;
    private volatile boolean cancelled;
    private Object userData;

    protected DataManagerAction(ResultListener<T> listener) {
        this.listener = listener;
    }

    /**
     * For an action that is its own listener: a subclass that implements ResultListener.
     */
    @SuppressWarnings("unchecked")
    protected DataManagerAction() {
        listener = (ResultListener<T>) this;
    }

    /**
     * A new id for a request to the server, unique in the process.
     */
    public static int nextRequestId() {
        return lastRequestId.incrementAndGet();
    }

    /**
     * Starts the server call, on DataManager's worker thread; an exception thrown here is the action's error.
     */
    protected abstract void run(DataManager dataManager) throws Exception;

    /**
     * Called by DataManager.execute.
     */
    public final void start(DataManager dataManager) {
        try {
            run(dataManager);
        } catch (Exception e) {
            finish(null, e);
        }
    }

    /**
     * Hands the result or the error to the listener on the main thread.
     */
    protected final void finish(final T result, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && listener != null) {
                    listener.handleResult(result, error);
                }
            }
        });
    }

    /**
     * What the caller keeps with the action, for its listener to read back.
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * A name for the action, by what it loads; the caller keeps the action under it, and nothing here reads it.
     */
    public void setTag(String tag) {
    }

    /**
     * The listener hears nothing more of this action.
     */
    public void cancel() {
        cancelled = true;
    }
}
