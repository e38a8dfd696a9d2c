/*
 * Exception describing why resolving a link failed, holding a category and an optional HTTP-style
 * code. The static factory maps a response status to a category, and equality and hashing use the
 * category and code together.
 */
package com.hp.linkreadersdk.payoff;

public class ResolveError extends Exception {
    private static final int NOT_FOUND_ERROR_CODE = 404;
    private static final int NOT_ACCEPTABLE_ERROR_CODE = 406;
    private static final int UNPROCESSABLE_ENTITY_ERROR_CODE = 422;

    /**
     * 404 and 406 both mean the link is no longer active and 422 means out of range, all with code
     * 0. Any other status of 400 or above becomes HTTP_ERROR and keeps the status, e.g. 500 gives
     * (HTTP_ERROR, 500). Anything below 400, such as 200 or 302, gives UNEXPECTED.
     */
    public static ResolveError getErrorFromStatusCode(int statusCode) {
        if (404 == statusCode || 406 == statusCode) {
            return new ResolveError(ErrorCode.LINK_NO_LONGER_ACTIVE);
        } else if (422 == statusCode) {
            return new ResolveError(ErrorCode.LINK_OUT_OF_RANGE);
        } else if (statusCode >= 400) {
            return new ResolveError(ErrorCode.HTTP_ERROR, statusCode);
        } else {
            return new ResolveError(ErrorCode.UNEXPECTED);
        }
    }

    public enum ErrorCode {
        NETWORK_ERROR, LINK_NO_LONGER_ACTIVE, LINK_OUT_OF_RANGE, UNEXPECTED, NETWORK_TIMEOUT, HTTP_ERROR
    }

    private ErrorCode errorCode;
    private int code;

    public ResolveError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ResolveError(ErrorCode errorCode, int code) {
        this.errorCode = errorCode;
        this.code = code;
    }

    /**
     * Returns the stored category and does no mapping, unlike the static method of the same name.
     */
    public ErrorCode getErrorFromStatusCode() {
        return errorCode;
    }

    public int getCode() {
        return code;
    }


    @Override
    public int hashCode() {
        int result = errorCode.hashCode();
        result = 31 * result + code;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResolveError that = (ResolveError) o;

        if (code != that.code) return false;
        if (errorCode != that.errorCode) return false;

        return true;
    }
}
