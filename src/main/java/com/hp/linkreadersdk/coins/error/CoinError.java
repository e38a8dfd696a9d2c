/*
 * Defines a checked Throwable family for coin actions. Static factories build network or
 * unexpected errors, each holding either free text or a message naming the failed PayoffAction.
 * Three small event classes each wrap one error instance so it can be passed around as a value.
 * All constructors are private, so outside code creates network and unexpected errors through the
 * factories.
 */
package com.hp.linkreadersdk.coins.error;

import com.hp.linkreadersdk.coins.payoff.PayoffAction;

/**
 * Extends Throwable directly rather than Exception, so a catch (Exception e) block does not catch
 * these errors; callers must catch CoinError, one of its subclasses, or Throwable.
 */
public class CoinError extends Throwable {
    public static CoinNetworkError coinNetworkError(final PayoffAction payoffAction) {
        return new CoinNetworkError(payoffAction);
    }

    public static CoinNetworkError coinNetworkError(final String message) {
        return new CoinNetworkError(message);
    }

    public static CoinUnexpectedError coinUnexpectedError(final String message) {
        return new CoinUnexpectedError(message);
    }

    public static CoinUnexpectedError coinUnexpectedError(final PayoffAction payoffAction) {
        return new CoinUnexpectedError(payoffAction);
    }

    /**
     * String concatenation uses the action's toString, and a null action gives "Could not perform
     * action for null".
     */
    private CoinError(final PayoffAction payoffAction) {
        super("Could not perform action for " + payoffAction);
    }

    public static final class CoinNoTelephonyError extends CoinError {
        private CoinNoTelephonyError(PayoffAction payoffAction) {
            super(payoffAction);
        }

        private CoinNoTelephonyError(String message) {
            super(message);
        }
    }

    private CoinError(String message) {
        super(message);
    }

    public static final class CoinUnexpectedError extends CoinError {
        private CoinUnexpectedError(final PayoffAction payoffAction) {
            super(payoffAction);
        }

        private CoinUnexpectedError(String message) {
            super(message);
        }
    }

    public static final class CoinNetworkError extends CoinError {
        private CoinNetworkError(final PayoffAction payoffAction) {
            super(payoffAction);
        }

        private CoinNetworkError(final String message) {
            super(message);
        }
    }

    /**
     * Immutable holder for one error: the final field is set once in the constructor and only read
     * afterwards; the other two event classes follow the same pattern.
     */
    public static class CoinNetworkErrorEvent {
        private final CoinNetworkError coinNetworkError;

        public CoinNetworkErrorEvent(final CoinNetworkError coinNetworkError) {
            this.coinNetworkError = coinNetworkError;
        }

        public CoinNetworkError getCoinNetworkError() {
            return coinNetworkError;
        }
    }

    public static class CoinUnexpectedErrorEvent {
        private final CoinUnexpectedError coinUnexpectedError;

        public CoinUnexpectedErrorEvent(final CoinUnexpectedError coinUnexpectedError) {
            this.coinUnexpectedError = coinUnexpectedError;
        }

        public CoinUnexpectedError getCoinUnexpectedError() {
            return coinUnexpectedError;
        }
    }

    public static class CoinNoTelephonyErrorEvent {
        private final CoinNoTelephonyError coinNoTelephonyError;

        public CoinNoTelephonyErrorEvent(final CoinNoTelephonyError coinUnexpectedError) {
            this.coinNoTelephonyError = coinUnexpectedError;
        }

        public CoinNoTelephonyError getCoinNoTelephonyError() {
            return coinNoTelephonyError;
        }
    }
}
