/*
 * Headless counterpart of the dispatcher. It does the same URL check, inspection and watermark
 * resolution, but outcomes fall through a priority of listeners. A detection callback on the
 * manager takes everything. Otherwise the reveal callback sees payoffs and errors, and the manager
 * presents any payoff left unhandled. Both error kinds share one notification path. The validator
 * is field-injected and stays null until injection runs on this instance.
 */
package com.hp.linkreadersdk.core.headless;

import android.content.Context;

import com.hp.linkreadersdk.AppUtils;
import com.hp.linkreadersdk.HeadlessCaptureManager;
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

public class HeadlessDispatcher {

  private final Context context;
  private final PayloadInspector payloadInspector;
  private final ResolverService resolverService;
  private HeadlessCaptureManager captureManager;
  @Inject
  RichPayoffValidator payoffValidator;

  public void resolveWatermark(String url, String imageData,
      ResolverResponseHandler resolverResponseHandler) {
    String appId = AppUtils.getAppId(context);
    // The url argument is sent to the resolver as the raw payload, and the app id comes from the
    // stored context.
    resolverService.resolveWatermarkPayload(url, appId, imageData, resolverResponseHandler);
  }

  public HeadlessDispatcher(final HeadlessCaptureManager headlessCaptureManager, final Context context, final PayloadInspector payloadInspector,
                            final ResolverService resolveservice) {
    this.captureManager = headlessCaptureManager;
    this.context = context;
    this.payloadInspector = payloadInspector;
    this.resolverService = resolveservice;
  }

  public boolean canHandleUrl(String url) throws MalformedURLException, URISyntaxException {
    // Only the link service's own codes go to the resolver: both domain lists stored and the
    // URL's host among the LPP domains.
    return DomainPayoffChecker.domainsAvailable(context) && DomainPayoffChecker.isFromLPP(context,url);
  }

  // Detection callback first, then the reveal callback; unhandled payoffs are presented by the manager
  public void notifyPayoffFound(Payoff payoff){
    if (captureManager.getDetectionCallback() != null){
        captureManager.getDetectionCallback().didFindPayoff(payoff);
    }else{
      if(captureManager.getHpRevealCallback() != null){
        // handlePayoff returning false means the reveal callback did not consume the payoff, so
        // the manager presents it instead.
        if(!captureManager.getHpRevealCallback().handlePayoff(payoff)) {
          captureManager.presentPayoff(payoff);
        }
      }else{
        captureManager.presentPayoff(payoff);
      }
    }
  }

  public void inspectUrl(String url, String rawPayload, Context context, ResolverResponseHandler resolverResponseHandler) {
    // The context parameter shadows the field, so the app id comes from the caller's context here.
    String appId = AppUtils.getAppId(context);
    payloadInspector.executeInspectUrlTask(url, appId, rawPayload, payoffValidator, resolverResponseHandler, context);
  }

  public void onResolveError(ResolveError resolveError) {
    notifyFailure(resolveError);
  }

  public void onPayoffError(PayoffError payoffError) {
    notifyFailure(payoffError);
  }

  /**
   * This follows the same order as payoffs but has no final fallback: when neither callback is
   * set, the error is discarded.
   */
  private void notifyFailure(Exception error) {
    if (captureManager.getDetectionCallback() != null){
        captureManager.getDetectionCallback().didFailWithError(error);
    }else{
      if(captureManager.getHpRevealCallback() != null){
        captureManager.getHpRevealCallback().didFailWithError(error);
      }
    }
  }
}
