/*
 * Moves payload resolution results and errors onto the main thread. onPayloadResolved and onError
 * post a Message to a Handler bound to the main looper. When the message is handled, the handler
 * first calls the resolver itself, then every listener the ProvideListenerInterface returns at
 * that moment. The handler holds this object weakly and drops messages once it is gone.
 */
package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.imported.resolver.PayloadResolver;
import com.talbemex.dms.payload.Payload;

import java.lang.ref.WeakReference;
import java.util.List;

public class ResolverNotify {
    /**
     * Always notified first, ahead of the queried listeners; replaceable through setResolver.
     */
    private PayloadResolver mResolver;

    /**
     * Queried at delivery time, not at post time, so listeners added after a post but before it is
     * handled still get that result.
     */
    public interface ProvideListenerInterface {
        List<PayloadResolver.ResolverListener> getListeners();
    }

    private ProvideListenerInterface mListenerQuery;

    /**
     * Values of Message.what that handleMessage switches on.
     */
    private static final int MSG_NOTIFY_RESOLVE = 1;
    private static final int MSG_NOTIFY_ERROR = 2;

    /**
     * Packs the payload and error code into the single Message.obj slot.
     */
    private class ErrorData {
        Payload mPayload;
        PayloadResolver.ResolverError mErrorCode;

        ErrorData(Payload payload, PayloadResolver.ResolverError errorCode) {
            mPayload = payload;
            mErrorCode = errorCode;
        }
    }

    public ResolverNotify(PayloadResolver payloadResolver, ProvideListenerInterface listenerQuery) {
        mResolver = payloadResolver;
        mListenerQuery = listenerQuery;
    }

    public void setResolver(PayloadResolver payloadResolver) {
        mResolver = payloadResolver;
    }

    /**
     * A field initializer, so the handler exists before either notify method can be called.
     */
    private ResolverNotify.ResolveNotifyHandler mNotifyHandler = new ResolverNotify.ResolveNotifyHandler(this);

    /**
     * Static, with a weak reference back, so pending messages do not keep the ResolverNotify
     * alive.
     */
    private static class ResolveNotifyHandler extends Handler {
        private final static String TAG = "ResolveNotifyHandler";
        private final WeakReference<ResolverNotify> mState;

        ResolveNotifyHandler(ResolverNotify readNotify) {
            // Callbacks always run on the UI thread, whichever thread posted them.
            super(Looper.getMainLooper());
            mState = new WeakReference<>(readNotify);
        }

        @Override
        public void handleMessage(Message msg) {
            ResolverNotify theState = mState.get();

            if (theState == null) {
                return;
            }

            switch (msg.what) {
                case MSG_NOTIFY_RESOLVE:
                    ApiResponse results;
                    try {
                        // If obj is not an ApiResponse, the resolver and the listeners all receive
                        // null.
                        results = (ApiResponse) msg.obj;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        results = null;
                    }
                    // The resolver gets the result before any listener, so listeners can count on
                    // it having seen the response.
                    theState.mResolver.onPayloadResolved(results);
                    if (theState.mListenerQuery != null) {
                        List<PayloadResolver.ResolverListener> listeners = theState.mListenerQuery.getListeners();
                        if (listeners != null) {
                            for (PayloadResolver.ResolverListener listener : listeners) {
                                // Each listener call is wrapped on its own, so an exception from
                                // one listener neither stops the loop nor reaches the resolver.
                                try {
                                    listener.onPayloadResolved(results);
                                }
                                catch (Exception thrown) {

                                }
                            }
                        }
                    }
                    break;

                case MSG_NOTIFY_ERROR:
                    ErrorData data;
                    try {
                        data = (ErrorData) msg.obj;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        data = null;
                    }
                    // The same order as for results: the resolver first, then each listener with
                    // the same payload and code.
                    theState.mResolver.onError(data.mPayload, data.mErrorCode);
                    if (theState.mListenerQuery != null) {
                        List<PayloadResolver.ResolverListener> listeners = theState.mListenerQuery.getListeners();
                        if (listeners != null) {
                            for (PayloadResolver.ResolverListener listener : listeners) {
                                try {
                                    listener.onError(data.mPayload, data.mErrorCode);
                                }
                                catch (Exception thrown) {

                                }
                            }
                        }
                    }
                    break;

                default:
                    Log.d(TAG, "unknown msg received");
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }

    /**
     * Safe to call from any thread; delivery happens later on the main looper.
     */
    public void onPayloadResolved(ApiResponse payloadContent) {
        mNotifyHandler.obtainMessage(MSG_NOTIFY_RESOLVE, payloadContent).sendToTarget();
    }

    /**
     * Builds the ErrorData holder on the caller's thread; it is read once on the main thread.
     */
    public void onError(Payload p, PayloadResolver.ResolverError error) {
        ErrorData data = new ErrorData(p, error);

        mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, data).sendToTarget();
    }
}
