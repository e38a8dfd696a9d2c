/*
 * Builds SDK payoffs from rich payoff objects or resolver results. A resolver result holding a
 * simple payoff becomes a WebPayoff once its URL passes Android's web URL pattern. One holding a
 * rich payoff is validated and then copied into a LayoutPayoff2, whose action icons are replaced
 * by lookups in the icon repository. A bare rich payoff is converted without validation. Every
 * failure becomes PayoffParseException, except an unsupported version, which becomes
 * PayoffException.
 */
package com.hp.linkreadersdk.payoff.builders;

import android.support.annotation.Nullable;
import android.util.Patterns;

import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.coins.icon.Icon;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.Payoff;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.coins.payoff.ResolverResult;
import com.hp.linkreadersdk.coins.payoff.UnsupportedContentTypeException;
import com.hp.linkreadersdk.coins.payoff.validator.InvalidRichPayoffException;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.coins.payoff.validator.UnsupportedRichPayoffVersionException;
import com.hp.linkreadersdk.payload.TriggerType;

import java.util.List;

public class RichPayoffHandler implements PayoffHandler
{
    private IconRepositoryService iconRepository;
    private RichPayoffValidator validator = new RichPayoffValidator();

    @Override
    public boolean canHandle(final Object rawData)
    {
        return rawData instanceof Payoff.RichPayoff || rawData instanceof ResolverResult;
    }

    @Override
    public com.hp.linkreadersdk.payoff.Payoff createPayoff(final Object rawData, final TriggerType triggerType) throws PayoffException,PayoffParseException
    {
        com.hp.linkreadersdk.payoff.Payoff payoff = null;
        // The catch order is required, because the two specific exceptions must precede Throwable.
        // Throwable also catches a PayoffParseException thrown inside, runtime errors such as
        // NullPointerException, and anything else, rethrowing each as a new PayoffParseException.
        try
        {
            if (rawData instanceof ResolverResult)
            {
                ResolverResult res = (ResolverResult) rawData;

                if(res.isSimplePayoff())
                {
                    String url = res.getPayoff().getURL();
                    if(Patterns.WEB_URL.matcher(url).matches())
                    {
                        payoff = new WebPayoff(url,triggerType);
                    }
                    else
                    {
                        throw new PayoffParseException();
                    }
                }
                else if(res.isRichPayoff())
                {
                    validator.validatePayoff(res.getPayoff().getLrRichPayoff());
                    payoff = convertRichPayoff(res.getPayoff().getLrRichPayoff(), triggerType);
                }
                else
                {
                    // A result that is neither simple nor rich gives nothing to build.
                    throw new PayoffParseException();
                }
            }
            else if (rawData instanceof Payoff.RichPayoff)
            {
                payoff = convertRichPayoff(rawData, triggerType);
            }

        }
        catch (InvalidRichPayoffException ire)
        {
            throw new PayoffParseException();
        }
        catch (UnsupportedRichPayoffVersionException up)
        {
            throw new PayoffException();
        }
        catch (Throwable e)
        {
            throw new PayoffParseException();
        }
        return payoff;
    }

    @Nullable
    private com.hp.linkreadersdk.payoff.Payoff convertRichPayoff(final Object rawData, final TriggerType triggerType)
    {
        final Payoff.RichPayoff richPayoff = (Payoff.RichPayoff) rawData;

        LayoutPayoff2 dest = null;
        // A null rich payoff yields null, which PayoffFactory then reports as PayoffException.
        if (richPayoff != null)
        {
            dest = new LayoutPayoff2(triggerType);
            dest.setLabel(richPayoff.getLabel());
            dest.setAnalyticId(richPayoff.getAnalyticId());
            dest.setActions(richPayoff.getActions());
            dest.setData(richPayoff.getDeserializedData().getData());
            // Resolves icons on the list just stored in dest; a null actions list makes the loop
            // throw, and createPayoff maps that to PayoffParseException.
            resolveIcons(dest.getActions());

            // An unsupported content type is only logged: contentType stays null and the payoff is
            // still returned.
            try
            {
                dest.setContentType(richPayoff.getContentType().label);
            }
            catch (UnsupportedContentTypeException ucte)
            {
                ucte.printStackTrace();
            }
        }
        return dest;
    }

    /**
     * Only actions with both an icon and an icon id are looked up, and the icon on each
     * PayoffAction is replaced in place. An IllegalStateException from the lookup substitutes an
     * empty Icon, so one failed lookup does not fail the whole payoff.
     */
    private void resolveIcons(final List<PayoffAction> actions)
    {

        for (final PayoffAction a : actions)
        {
            if (a.getIcon() != null && a.getIcon().getId() != null)
            {
                try
                {
                    a.setIcon(fetchIcon(a));
                }
                catch (IllegalStateException ex)
                {
                    a.setIcon(new Icon());
                }
            }
        }
    }

    private Icon fetchIcon(final PayoffAction action)
    {
        // The repository is fetched from the injector's object graph on every call and kept in the
        // field.
        iconRepository = Injector.getObjectGraph().get(IconRepositoryService.class);
        return iconRepository.getIconById(action.getIcon().getId());
    }
}
