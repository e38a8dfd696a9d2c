/*
 * Checked exception with no message or cause, thrown by the payoff parsers when input cannot be
 * turned into a payoff.
 */
package com.hp.linkreadersdk.payoff.builders;

public class PayoffParseException extends Exception {

}
