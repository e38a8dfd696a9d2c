package com.hp.linkreadersdk.payoff.builders;

/**
 * Checked exception with no message or fields; callers tell it apart only by its type.
 */
public class PayoffException extends Exception {}
