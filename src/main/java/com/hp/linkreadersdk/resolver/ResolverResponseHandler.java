/*
 * Callback for the outcome of a resolve, with one method for each kind of result. A success brings
 * a layout payoff, a plain URL or a raw response. Resolve errors, network failures, unsupported
 * types and invalid rich payoffs each have their own method.
 */
package com.hp.linkreadersdk.resolver;

import com.hp.linkreadersdk.coins.payoff.resolving.NetworkError;
import com.hp.linkreadersdk.coins.payoff.validator.InvalidRichPayoffException;
import com.hp.linkreadersdk.models.responses.PayoffResponse;
import com.hp.linkreadersdk.payoff.ResolveError;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;

/**
 * Receives the outcome of resolving a payload.
 */
public interface ResolverResponseHandler {

    void onSuccess(LayoutPayoff richPayoff);

    void onSuccess(String url);

    void onSuccess(PayoffResponse payoffResponse);

    void onError(ResolveError error);

    void onNetworkError(NetworkError networkError);

    void onUnsupportedType();

    void onInvalidPayoff(InvalidRichPayoffException e, String originalUrl);
}
