/*
 * Holds one payoff and sorts it into one of four kinds, using a fixed priority order over which of
 * its fields are set. Each is-check calls the private classifier, which throws PayoffException
 * when nothing matches. The static factory builds a Gson that deserializes ResolverResult through
 * ResolverResultAdapter, handing it the icon repository service. Equality and hash code depend on
 * the payoff alone.
 */
package com.hp.linkreadersdk.coins.payoff;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.payoff.builders.PayoffException;
import com.hp.linkreadersdk.resolver.gson.ResolverResultAdapter;

public class ResolverResult {
    private LRPayoff payoff;

    /**
     * Each call builds a new Gson. Only instances made here route ResolverResult parsing through
     * the adapter that holds the given service.
     */
    public static Gson getGson(IconRepositoryService iconRepositoryService) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(ResolverResult.class, new ResolverResultAdapter(iconRepositoryService));

        return gsonBuilder.create();
    }

    public LRPayoff getPayoff() {
        return payoff;
    }

    public void setPayoff(LRPayoff payoff) {
        this.payoff = payoff;
    }

    /**
     * Like the other three checks, this propagates PayoffException for a null or unclassifiable
     * payoff instead of returning false.
     */
    public boolean isSimplePayoff() throws PayoffException {
        return getPayoffType().equals(PayoffType.SIMPLE);
    }

    public boolean isRichPayoff() throws PayoffException {
        return getPayoffType().equals(PayoffType.RICH);
    }

    public boolean isHtmlPayoff() throws PayoffException {
        return getPayoffType().equals(PayoffType.HTML);
    }

    public boolean isCustomDataPayoff() throws PayoffException {
        return getPayoffType().equals(PayoffType.CUSTOM_DATA);
    }

    /**
     * The order decides the type when several fields are set: a payoff with both data and a URL
     * counts as CUSTOM_DATA, and one with a URL and a rich payoff counts as SIMPLE. HTML is chosen
     * only when none of the first three match and the type string equals html, ignoring case.
     */
    private PayoffType getPayoffType() throws PayoffException {
        PayoffType payoffType;

        if(payoff != null &&  payoff.getData() != null)   {
            payoffType = PayoffType.CUSTOM_DATA;
        } else if(payoff != null &&  !TextUtils.isEmpty(payoff.getURL()))   {
            payoffType = PayoffType.SIMPLE;
        } else if(payoff != null && payoff.getLrRichPayoff() != null)   {
            payoffType = PayoffType.RICH;
        } else if(payoff != null && payoff.getType() != null && payoff.getType().equalsIgnoreCase("html"))   {
            payoffType = PayoffType.HTML;
        } else    {
            throw new PayoffException();
        }

        return payoffType;
    }

    public enum PayoffType {
        SIMPLE, RICH, HTML, CUSTOM_DATA
    }

    @Override
    public int hashCode() {
        return payoff != null ? payoff.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ResolverResult that = (ResolverResult) o;

        return payoff != null ? payoff.equals(that.payoff) : that.payoff == null;

    }

}
