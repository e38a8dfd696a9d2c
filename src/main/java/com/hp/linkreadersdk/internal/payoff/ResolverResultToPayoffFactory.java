/*
 * Converts an LppPayoff from the resolver into a public Payoff by switching on its LPP type and
 * casting it to the matching class. An AR result is already a payoff, a URL result becomes a
 * WebPayoff, custom data becomes a CustomDataPayoff, and an HTML result hands back the payoff it
 * holds. A rich result is built into a LayoutPayoff with the icon repository, checked by the
 * validator, then finished by PayoffFactory. A null input, the ERROR type, unlisted types and the
 * caught checked exceptions all end as a PayoffError with INVALID_PAYOFF or UNSUPPORTED_TYPE.
 */
package com.hp.linkreadersdk.internal.payoff;

import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.validator.InvalidRichPayoffException;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.coins.payoff.validator.UnsupportedRichPayoffVersionException;
import com.hp.linkreadersdk.models.payoffs.LppCustomPayoff;
import com.hp.linkreadersdk.models.payoffs.LppHtmlPayoff;
import com.hp.linkreadersdk.models.payoffs.LppPayoff;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.models.payoffs.LppURLPayoff;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffError;
import com.hp.linkreadersdk.payoff.builders.ArPayoff;
import com.hp.linkreadersdk.payoff.builders.CustomDataPayoff;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.payoff.builders.PayoffException;
import com.hp.linkreadersdk.payoff.builders.PayoffFactory;
import com.hp.linkreadersdk.payoff.builders.PayoffParseException;
import com.hp.linkreadersdk.payoff.builders.WebPayoff;

import javax.inject.Inject;

/**
 * Turns what the resolver returned into the public payoff types. Rich payoffs are validated first
 * and become Layout payoffs; invalid ones and the kinds the host can't show are errors.
 */
public class ResolverResultToPayoffFactory {
    private final IconRepositoryService iconRepositoryService;
    private final RichPayoffValidator richPayoffValidator;

    @Inject
    public ResolverResultToPayoffFactory(IconRepositoryService iconRepositoryService, RichPayoffValidator richPayoffValidator) {
        this.iconRepositoryService = iconRepositoryService;
        this.richPayoffValidator = richPayoffValidator;
    }

    public Payoff createPayoff(LppPayoff lppPayoff, TriggerType source) throws PayoffError {
        // A null result is reported as an invalid payoff rather than as an unsupported one.
        if (lppPayoff == null) {
            throw new PayoffError(PayoffError.ErrorCode.INVALID_PAYOFF);
        }
        try {
            switch (lppPayoff.getLppPayoffType()) {
                case AR:
                    return (ArPayoff) lppPayoff;
                case URL:
                    // Only the url is used; the name is dropped. The source records which trigger
                    // kind produced the payoff.
                    return new WebPayoff(((LppURLPayoff) lppPayoff).getUrl(), source);
                case RICH:
                    LayoutPayoff layoutPayoff = LayoutPayoff.fromLppPayoff((LppRichPayoff) lppPayoff, iconRepositoryService);
                    // Validation runs before PayoffFactory, so a bad layout throws here and never
                    // reaches the factory.
                    richPayoffValidator.validatePayoff(layoutPayoff);
                    return PayoffFactory.getInstance().payoffForData(layoutPayoff, source);
                case CUSTOM_DATA:
                    LppCustomPayoff customPayoff = (LppCustomPayoff) lppPayoff;
                    return new CustomDataPayoff(customPayoff.getPrivateDataData(), customPayoff.getPublicData(),
                            source, customPayoff.getVersion());
                case HTML:
                    return ((LppHtmlPayoff) lppPayoff).getPayoff();
                case ERROR:
                    // A resolver error payoff carries a message, but only the INVALID_PAYOFF code
                    // is passed on.
                    throw new PayoffError(PayoffError.ErrorCode.INVALID_PAYOFF);
                default:
                    // This reached for any LPP type not listed above.
                    throw new PayoffError(PayoffError.ErrorCode.UNSUPPORTED_TYPE);
            }
        } catch (InvalidRichPayoffException | PayoffParseException e) {
            throw new PayoffError(PayoffError.ErrorCode.INVALID_PAYOFF);
        } catch (UnsupportedRichPayoffVersionException | PayoffException e) {
            throw new PayoffError(PayoffError.ErrorCode.UNSUPPORTED_TYPE);
        }
    }
}
