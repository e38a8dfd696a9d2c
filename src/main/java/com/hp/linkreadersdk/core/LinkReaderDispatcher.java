/*
 * Connects the capture manager to resolution. canHandleUrl decides whether a URL belongs to the
 * link service's domains. inspectUrl and resolveWatermark start the resolver work, tagged with the
 * app id. Results then come back through notifyPayoffFound, onResolveError and onPayoffError,
 * which pass them to the capture manager's detection callback. The payoff validator is
 * field-injected rather than set by the constructor, so it stays null until the object graph
 * injects this instance.
 */
package com.hp.linkreadersdk.core;

import android.content.Context;

import com.hp.linkreadersdk.AppUtils;
import com.hp.linkreadersdk.LinkReaderCaptureManager;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffError;
import com.hp.linkreadersdk.payoff.ResolveError;
import com.hp.linkreadersdk.payoff.rich.PayloadInspector;
import com.hp.linkreadersdk.resolver.DomainPayoffChecker;
import com.hp.linkreadersdk.resolver.ResolverResponseHandler;
import com.hp.linkreadersdk.resolver.ResolverService;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class LinkReaderDispatcher {

    private final Context context;
    private final PayloadInspector payloadInspector;
    private final ResolverService resolverService;
    private LinkReaderCaptureManager captureManager;
    @Inject
    RichPayoffValidator payoffValidator;

    public LinkReaderDispatcher(final LinkReaderCaptureManager capturemanager, final Context context, final PayloadInspector payloadInspector,
                                final ResolverService resolveservice) {
        this.captureManager = capturemanager;
        this.context = context;
        this.payloadInspector = payloadInspector;
        this.resolverService = resolveservice;
    }

    public boolean canHandleUrl(String url) throws MalformedURLException, URISyntaxException {
        // Only the link service's own codes go to the resolver: both domain lists stored and the
        // URL's host among the LPP domains.
        return DomainPayoffChecker.domainsAvailable(context) && DomainPayoffChecker.isFromLPP(context,url);
    }

    public void notifyPayoffFound(Payoff payoff){
        // The callback is fetched from the manager at call time rather than stored here.
        captureManager.getDetectionCallback().didFindPayoff(payoff);
    }



    /**
     * The context parameter shadows the field, so the app id here comes from the caller's context,
     * while resolveWatermark uses the stored one.
     */
    public void inspectUrl(String url, String rawPayload, Context context, ResolverResponseHandler resolverResponseHandler) {
        String appId = AppUtils.getAppId(context);
        // The injected validator is passed along with the URL, raw payload and app id, and the
        // handler receives the outcome.
        payloadInspector.executeInspectUrlTask(url, appId, rawPayload, payoffValidator, resolverResponseHandler, context);
    }
    public void onResolveError(ResolveError resolveError) {
        // With no detection callback registered, the error is dropped without any other notice.
        if(captureManager.getDetectionCallback() != null) {
            captureManager.getDetectionCallback().didFailWithError(resolveError);
        }
    }

    public void onPayoffError(PayoffError payoffError) {
        if(captureManager.getDetectionCallback() != null){
            captureManager.getDetectionCallback().didFailWithError(payoffError);
        }
    }

    /**
     * Unlike inspectUrl, this takes no context argument and reads the app id from the context
     * given at construction.
     */
    public void resolveWatermark(String rawPayload, String imageData, ResolverResponseHandler resolverWatermarkResponseHandler) {
        String appId = AppUtils.getAppId(context);
        resolverService.resolveWatermarkPayload(rawPayload, appId,
                                                imageData, resolverWatermarkResponseHandler);
    }
}
