package com.rentatix.aurasmasdk.jni.interfaces;

/**
 * Native code reports its errors here.
 */
public interface ErrorHandler {
    void onError(int domain, int code, String functionName, String message);
}
