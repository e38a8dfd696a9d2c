package com.rentatix.rentatix.data;

import com.rentatix.rentatix.network.RequestCallback;

/**
 * A caller's callback in the session's queue: once the requests before it have run (a login among them), the
 * caller hears of it on the queue's handler thread.
 */
final class SessionCallback extends SessionRequest {

    private final RequestCallback callerCallback;

    SessionCallback(SessionManager manager, RequestCallback callerCallback, int callerId) {
        super(manager, null, true, false, callerId);
        this.callerCallback = callerCallback;
    }

    @Override
    void run() {
        manager.pendingRequests.remove(id);
        manager.requestQueue.getHandler().post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (!cancelled) {
                    callerCallback.onResult(null);
                }
            }
        });
    }
}
