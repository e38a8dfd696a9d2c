/*
 * Exception carrying a payoff error category and an optional integer code, which stays 0 when the
 * one-argument constructor is used. Equality and hashing use only that pair, so two errors with
 * the same category and code compare equal whatever their message or stack trace.
 */
package com.hp.linkreadersdk.payoff;

public class PayoffError extends Exception {

    private ErrorCode errorCode;
    private int code;

    public PayoffError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public PayoffError(ErrorCode errorCode, int code) {
        this.errorCode = errorCode;
        this.code = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return code;
    }

    public enum ErrorCode {
        UNSUPPORTED_TYPE, INVALID_PAYOFF, UNEXPECTED
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PayoffError that = (PayoffError) o;

        if (code != that.code) return false;
        if (errorCode != that.errorCode) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = errorCode.hashCode();
        result = 31 * result + code;
        return result;
    }
}
