/*
 * Exception for a rich payoff that fails validation; the message carries the payoff's string form.
 */
package com.hp.linkreadersdk.coins.payoff.validator;

import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;

public class InvalidRichPayoffException extends Exception {

    public InvalidRichPayoffException(LayoutPayoff richPayoff) {
        super("Malformed RichPayoff " + richPayoff);
    }
}
