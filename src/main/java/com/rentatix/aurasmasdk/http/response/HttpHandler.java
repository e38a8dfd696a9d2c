/*
 * Callback pair: onResult receives the value on success, and handleException receives the failure.
 */
package com.rentatix.aurasmasdk.http.response;

public interface HttpHandler<RESULTTYPE> {
    void onResult(RESULTTYPE object);
    void handleException(Throwable throwable);
}
