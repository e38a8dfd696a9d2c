package com.rentatix.rentatix.network;

/**
 * Told how a request of the session ended: its answer, or the error that ended it.
 */
public interface RequestCallback<T> {

    void onResult(T result);

    void onError(Exception error);
}
