package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

/**
 * Receives the result of an asynchronous SDK call: the result on success, or the throwable that
 * ended the call (the result is then null).
 */
@KeepBasicSDK
public interface ResultHandler<T> {
    @KeepBasicSDK
    void handleResult(T result, Throwable throwable);
}
