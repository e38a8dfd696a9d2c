package com.hp.linkreadersdk.api.linkApiCalls.handlers;

import com.hp.linkreadersdk.api.LinkHttpResponse;

/**
 * Told, on the main thread, how a request ended: a 200 response, another status, or an exception.
 */
public interface HttpResponseHandler {

    void onSuccess(LinkHttpResponse response);

    void onException(Exception exception);

    void onResponseCode(int responseCode);
}
