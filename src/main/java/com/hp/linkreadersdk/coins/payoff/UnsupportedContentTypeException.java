package com.hp.linkreadersdk.coins.payoff;

/**
 * A rich payoff content type that no content view shows.
 */
public class UnsupportedContentTypeException extends Exception {
    public UnsupportedContentTypeException(String contentType) {
        super("Unsupported content type: " + contentType);
    }
}
