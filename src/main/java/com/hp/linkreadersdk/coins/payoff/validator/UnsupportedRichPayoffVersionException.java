package com.hp.linkreadersdk.coins.payoff.validator;

/**
 * A rich payoff whose layout version this library does not support.
 */
public class UnsupportedRichPayoffVersionException extends Exception {
    public UnsupportedRichPayoffVersionException(int version, int supportedVersion) {
        super("Rich payoff version " + version + " is not supported; supported version is " + supportedVersion);
    }
}
