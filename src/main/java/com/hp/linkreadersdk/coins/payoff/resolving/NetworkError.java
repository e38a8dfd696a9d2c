package com.hp.linkreadersdk.coins.payoff.resolving;

/**
 * A request that failed before any response arrived.
 */
public class NetworkError {
    private final Throwable exception;
    private final boolean retried;

    public NetworkError(Throwable exception, boolean retried) {
        this.exception = exception;
        this.retried = retried;
    }

    public Throwable getException() {
        return exception;
    }
}
