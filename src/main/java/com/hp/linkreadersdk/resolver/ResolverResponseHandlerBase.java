/*
 * Turns resolver outcomes into events on a TalbemexCaptureCallback. Found payoffs go out through
 * sendDidFindPayoffEvent, resolver and network failures through sendResolverError, and payoff
 * build or validation failures through sendPayoffResolveError. Layout and URL results are first
 * converted by the PayoffFactory singleton using the trigger source given at construction, while a
 * ready PayoffResponse is forwarded as is.
 */
package com.hp.linkreadersdk.resolver;

import com.hp.linkreadersdk.TalbemexCaptureCallback;
import com.hp.linkreadersdk.coins.payoff.resolving.NetworkError;
import com.hp.linkreadersdk.coins.payoff.validator.InvalidRichPayoffException;
import com.hp.linkreadersdk.models.responses.PayoffResponse;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.PayoffError;
import com.hp.linkreadersdk.payoff.ResolveError;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.payoff.builders.PayoffException;
import com.hp.linkreadersdk.payoff.builders.PayoffFactory;
import com.hp.linkreadersdk.payoff.builders.PayoffParseException;

import java.net.SocketTimeoutException;

/**
 * Base class for the handler for resolve operations
 */
public class ResolverResponseHandlerBase implements ResolverResponseHandler {

    private static final String NOT_FOUND_REDIRECT_TO = "http://www.vendor.example/mobileapplanding";
    /**
     * The trigger source passed to PayoffFactory with every layout or URL payoff.
     */
    private TriggerType source;
    private TalbemexCaptureCallback talbemexCaptureCallback;

    public ResolverResponseHandlerBase(TalbemexCaptureCallback talbemexCaptureCallback, TriggerType source) {
        this.talbemexCaptureCallback = talbemexCaptureCallback;
        this.source = source;
    }

    /**
     * Called when it detects a Link Payoff (coins)
     *
     * @param richPayoff - coins payoff
     */
    @Override
    public void onSuccess(LayoutPayoff richPayoff) {
        // A failure here is printed and sent to the callback as a payoff error,
        // as in onSuccess(String).
        try {
            // ClassCastException and PayoffParseException both map to INVALID_PAYOFF, and
            // PayoffException maps to UNSUPPORTED_TYPE.
            talbemexCaptureCallback.sendDidFindPayoffEvent(PayoffFactory.getInstance().payoffForData(richPayoff, source));
        } catch (ClassCastException cce) {
            cce.printStackTrace();
            talbemexCaptureCallback.sendPayoffResolveError(new PayoffError(PayoffError.ErrorCode.INVALID_PAYOFF));
        } catch (PayoffException e) {
            e.printStackTrace();
            talbemexCaptureCallback.sendPayoffResolveError(new PayoffError(PayoffError.ErrorCode.UNSUPPORTED_TYPE));
        } catch (PayoffParseException e) {
            e.printStackTrace();
            talbemexCaptureCallback.sendPayoffResolveError(new PayoffError(PayoffError.ErrorCode.INVALID_PAYOFF));
        }

    }

    @Override
    public void onSuccess(String url) {
        try {
            // Uses the same mapping as the layout overload, but prints nothing, and a
            // ClassCastException is not caught here.
            talbemexCaptureCallback.sendDidFindPayoffEvent(PayoffFactory.getInstance().payoffForData(url, source));
        } catch (PayoffException e) {
            talbemexCaptureCallback.sendPayoffResolveError(new PayoffError(PayoffError.ErrorCode.UNSUPPORTED_TYPE));
        } catch (PayoffParseException e) {
            talbemexCaptureCallback.sendPayoffResolveError(new PayoffError(PayoffError.ErrorCode.INVALID_PAYOFF));
        }
    }

    @Override
    public void onSuccess(PayoffResponse payoffResponse) {
        // No conversion happens here: the response is passed to the callback unchanged.
        talbemexCaptureCallback.sendDidFindPayoffEvent(payoffResponse);
    }

    @Override
    public void onError(ResolveError error) {
        // Resolver errors arrive already built and are passed through unchanged.
        talbemexCaptureCallback.sendResolverError(error);
    }

    @Override
    public void onNetworkError(NetworkError networkError) {
        Throwable exception = networkError.getException();
        // Only a SocketTimeoutException counts as a timeout. Any other exception, including a null
        // one, is reported as NETWORK_ERROR.
        if (exception instanceof SocketTimeoutException) {
            talbemexCaptureCallback.sendResolverError
                    (new ResolveError(ResolveError.ErrorCode.NETWORK_TIMEOUT));
        } else {
            talbemexCaptureCallback.sendResolverError
                    (new ResolveError(ResolveError.ErrorCode.NETWORK_ERROR));
        }
    }

    @Override
    public void onUnsupportedType() {
        talbemexCaptureCallback.
                sendPayoffResolveError(new PayoffError(PayoffError.ErrorCode.UNSUPPORTED_TYPE));
    }

    @Override
    public void onInvalidPayoff(InvalidRichPayoffException e, String originalUrl) {
        // The exception and original URL are not used, so every invalid payoff produces the same
        // INVALID_PAYOFF error.
        talbemexCaptureCallback.sendPayoffResolveError(new PayoffError(PayoffError.ErrorCode.INVALID_PAYOFF));
    }
}
