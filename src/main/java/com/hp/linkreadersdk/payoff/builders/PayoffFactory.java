/*
 * Turns raw payload data into a Payoff by asking an ordered list of handlers in turn. The first
 * handler whose canHandle returns true builds the result, and no later handler is consulted. A
 * shared eager instance is exposed through getInstance, while the public constructor still allows
 * separate ones.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffFactoryInterface;

public class PayoffFactory implements PayoffFactoryInterface
{

    private static PayoffFactory instance = new PayoffFactory();
    private PayoffHandler[] handlers;

    public PayoffFactory()
    {
        // Order matters: RichPayoffHandler is checked first, and input accepted by two handlers
        // goes to the earlier one.
        handlers = new PayoffHandler[]
        {
            new RichPayoffHandler(), new UrlPayoffParser(), new CalendarEventParser(),
            new VCardParser(), new EmailPayoffParser(), new TelephoneHandler(),new SmsMmsHandler(),
            new GeoPayoffParser(), new ShareTextPayoffParser(), new CustomDataParser()
        };
    }

    public static PayoffFactory getInstance()
    {
        return instance;
    }

    @Override
    public Payoff payoffForData(final Object payloadData, final TriggerType triggerType) throws PayoffException,PayoffParseException
    {
        Payoff payoff = null;
        for (final PayoffHandler h : handlers)
        {
            if (h.canHandle(payloadData))
            {
                payoff = h.createPayoff(payloadData, triggerType);
                break;
            }
        }
        // A null result, whether because no handler matched or because the chosen handler returned
        // null, becomes PayoffException; exceptions thrown by createPayoff propagate unchanged.
        if (payoff == null)
            throw new PayoffException();

        return payoff;

    }
}
