/*
 * Exception that records a payoff status value and an optional integer code, which defaults to 0.
 * Equality and hashing use only that pair, e.g. new PayoffStatus(OK) equals new PayoffStatus(OK,
 * 0) but not new PayoffStatus(OK, 1).
 */
package com.hp.linkreadersdk.payoff;

public class PayoffStatus extends Exception {

    private StatusCode statusCode;
    private int code;

    public PayoffStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public PayoffStatus(StatusCode statusCode, int code) {
        this.statusCode = statusCode;
        this.code = code;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public int getCode() {
        return code;
    }

    public enum StatusCode {
        /**
         * PayoffResultHandler passes these values to ErrorPresenter, which shows dialogs only for
         * UNSUPPORTED_TYPE, INVALID_PAYOFF and UNEXPECTED.
         */
        OK, UNSUPPORTED_TYPE, INCOMPLETE_PAYOFF, INVALID_PAYOFF, UNEXPECTED, RESOLVER_ERROR
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PayoffStatus that = (PayoffStatus) o;

        if (code != that.code) return false;
        if (statusCode != that.statusCode) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = statusCode.hashCode();
        result = 31 * result + code;
        return result;
    }
}
