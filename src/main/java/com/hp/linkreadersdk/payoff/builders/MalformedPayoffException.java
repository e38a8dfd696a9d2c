package com.hp.linkreadersdk.payoff.builders;

/**
 * Signals a payload that looked like a URL but is not a valid one.
 */
public class MalformedPayoffException extends PayoffParseException {

}
