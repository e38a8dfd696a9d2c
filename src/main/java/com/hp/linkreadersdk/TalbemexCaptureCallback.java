/*
 * Routes each read payload to whichever of two dispatchers it was built with. Each constructor
 * sets one dispatcher field and leaves the other null, and every method checks the headless one
 * first. A payload with no QR representation is resolved as a watermark. QR text goes to the
 * dispatcher's URL inspection when the dispatcher can handle it; otherwise it goes straight to the
 * handler's onSuccess. Each payload gets its own ResolverResponseHandlerBase, which is given this
 * object; the send methods then forward payoffs and errors to the same dispatcher.
 */
package com.hp.linkreadersdk;

import android.content.Context;

import com.hp.linkreadersdk.core.LinkReaderDispatcher;
import com.hp.linkreadersdk.core.headless.HeadlessDispatcher;
import com.hp.linkreadersdk.internal.payoff.ResolverResultToPayoffFactory;
import com.hp.linkreadersdk.models.responses.PayoffResponse;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffError;
import com.hp.linkreadersdk.payoff.ResolveError;
import com.hp.linkreadersdk.resolver.ResolverResponseHandlerBase;
import com.talbemex.dms.payload.Payload;

/**
 * Takes what the reader library read to the dispatcher: a QR code's text is inspected when the
 * dispatcher handles it and parsed here otherwise, a watermark is resolved. The results come back
 * here and go on to the dispatcher.
 */
public class TalbemexCaptureCallback {
    private final LinkReaderDispatcher linkReaderDispatcher;
    private final HeadlessDispatcher headlessDispatcher;
    private final Context context;

    /**
     * Scanning-screen path: headlessDispatcher stays null, so every branch below takes
     * linkReaderDispatcher.
     */
    public TalbemexCaptureCallback(LinkReaderDispatcher linkReaderDispatcher, Context context) {
        this.linkReaderDispatcher = linkReaderDispatcher;
        this.headlessDispatcher = null;
        this.context = context;
    }

    /**
     * Headless path: linkReaderDispatcher stays null, so every branch below takes
     * headlessDispatcher.
     */
    public TalbemexCaptureCallback(HeadlessDispatcher headlessDispatcher, Context context) {
        this.linkReaderDispatcher = null;
        this.headlessDispatcher = headlessDispatcher;
        this.context = context;
    }

    /**
     * The dispatchers take the client id first and the payload second.
     */
    public void didReadPayload(Payload payload) {
        // Looked up for each payload, so it needs the Injector graph to exist already. It is null
        // if no authorisation has been started.
        String clientId = Injector.getObjectGraph().get(LinkReaderManager.class).getClientID();
        String qrCode = payload.getRepresentation(Payload.BasicRepresentation.QRCode);
        // No QR representation is taken to mean a watermark, the same test HeadlessCaptureManager
        // uses to pick the trigger type.
        if (qrCode == null) {
            ResolverResponseHandlerBase handler = new ResolverResponseHandlerBase(this, TriggerType.WATERMARK);
            if (headlessDispatcher != null) {
                headlessDispatcher.resolveWatermark(clientId, payload.getPayloadString(), handler);
            } else {
                linkReaderDispatcher.resolveWatermark(clientId, payload.getPayloadString(), handler);
            }
        } else {
            ResolverResponseHandlerBase handler = new ResolverResponseHandlerBase(this, TriggerType.QRCODE);
            // Text the dispatcher can't handle skips the dispatcher and is passed to the handler's
            // onSuccess unchanged.
            if (!canHandleUrl(qrCode)) {
                handler.onSuccess(qrCode);
            } else if (headlessDispatcher != null) {
                headlessDispatcher.inspectUrl(clientId, qrCode, context, handler);
            } else {
                linkReaderDispatcher.inspectUrl(clientId, qrCode, context, handler);
            }
        }
    }

    /**
     * Text that is no URL is never handled by the dispatcher.
     */
    private boolean canHandleUrl(String url) {
        try {
            return headlessDispatcher != null ? headlessDispatcher.canHandleUrl(url) : linkReaderDispatcher.canHandleUrl(url);
        } catch (Exception e) {
            // Any exception from the check counts as "can't handle", so the code falls back to the
            // handler's onSuccess and the read goes on.
            return false;
        }
    }

    public void sendDidFindPayoffEvent(Payoff payoff) {
        if (headlessDispatcher != null) {
            headlessDispatcher.notifyPayoffFound(payoff);
        } else {
            linkReaderDispatcher.notifyPayoffFound(payoff);
        }
    }

    /**
     * Builds a watermark payoff from the response's LPP payoff. If the factory throws a
     * PayoffError, that error is sent in place of a found payoff, so only one of the two reaches
     * the dispatcher.
     */
    public void sendDidFindPayoffEvent(PayoffResponse payoffResponse) {
        try {
            sendDidFindPayoffEvent(Injector.getObjectGraph().get(ResolverResultToPayoffFactory.class)
                    .createPayoff(payoffResponse.getLppPayoff(), TriggerType.WATERMARK));
        } catch (PayoffError payoffError) {
            sendPayoffResolveError(payoffError);
        }
    }

    public void sendPayoffResolveError(PayoffError payoffError) {
        if (headlessDispatcher != null) {
            headlessDispatcher.onPayoffError(payoffError);
        } else {
            linkReaderDispatcher.onPayoffError(payoffError);
        }
    }

    public void sendResolverError(ResolveError resolveError) {
        if (headlessDispatcher != null) {
            headlessDispatcher.onResolveError(resolveError);
        } else {
            linkReaderDispatcher.onResolveError(resolveError);
        }
    }
}
