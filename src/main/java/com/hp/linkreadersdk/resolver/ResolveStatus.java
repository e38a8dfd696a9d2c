/*
 * Exception that carries a resolve outcome as a StatusCode plus an optional numeric code, which
 * stays 0 unless the two-argument constructor sets it. Two factories build it, one from an HTTP
 * status and one from a thrown Throwable, and equality compares only those two fields.
 */
package com.hp.linkreadersdk.resolver;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Payoff status code returned by the Payoff Service
 */
@SuppressWarnings("UNUSED")
public class ResolveStatus extends Exception {

    private static final int NOT_FOUND_ERROR_CODE = 404;
    private static final int NOT_ACCEPTABLE_ERROR_CODE = 406;
    private static final int UNPROCESSABLE_ENTITY_ERROR_CODE = 422;

    private StatusCode statusCode;
    private int code;

    public ResolveStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public ResolveStatus(StatusCode statusCode, int code) {
        this.statusCode = statusCode;
        this.code = code;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public int getCode() {
        return code;
    }

    public static ResolveStatus createByResponseError(int httpResponseCode) {
        ResolveStatus resolveStatus;

        // 404 and 406 give LINK_NO_LONGER_ACTIVE and 422 gives LINK_OUT_OF_RANGE, all with code 0.
        // Any other status of 400 or more keeps its number, so 500 gives HTTP_ERROR with code 500,
        // while 302 gives UNEXPECTED.
        switch (httpResponseCode) {
            case NOT_FOUND_ERROR_CODE:
            case NOT_ACCEPTABLE_ERROR_CODE: {
                //Link is no longer active
                resolveStatus = new ResolveStatus(StatusCode.LINK_NO_LONGER_ACTIVE);
                break;
            }
            case UNPROCESSABLE_ENTITY_ERROR_CODE: {
                //Link is out of range
                resolveStatus = new ResolveStatus(StatusCode.LINK_OUT_OF_RANGE);
                break;
            }
            default: {
                if (httpResponseCode >= 400) {
                    resolveStatus = new ResolveStatus(StatusCode.HTTP_ERROR, httpResponseCode);
                } else {
                    resolveStatus = new ResolveStatus(StatusCode.UNEXPECTED);
                }
                break;
            }
        }
        return resolveStatus;
    }

    public static ResolveStatus getByException(Throwable e) {
        ResolveStatus resolveStatus;

        // SocketTimeoutException is a subclass of IOException, so it must be tested first, or
        // timeouts would be reported as NETWORK_ERROR.
        if (e instanceof SocketTimeoutException) {
            resolveStatus = new ResolveStatus(StatusCode.NETWORK_TIMEOUT);
        } else if (e instanceof IOException) {
            resolveStatus = new ResolveStatus(StatusCode.NETWORK_ERROR);
        } else {
            resolveStatus = new ResolveStatus(StatusCode.UNEXPECTED);
        }
        return resolveStatus;
    }

    public enum StatusCode {
        NON_LPP_TYPE,
        OK,
        NETWORK_ERROR,
        LINK_NO_LONGER_ACTIVE,
        LINK_OUT_OF_RANGE,
        UNEXPECTED,
        NETWORK_TIMEOUT,
        HTTP_ERROR,
        UNKNOWN_HOST
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The message and stack trace are ignored, and two instances are equal when their class,
        // status code and numeric code all match.
        if (o == null || getClass() != o.getClass()) return false;

        ResolveStatus that = (ResolveStatus) o;

        if (code != that.code) return false;
        return statusCode == that.statusCode;
    }

    @Override
    public int hashCode() {
        int result = statusCode != null ? statusCode.hashCode() : 0;
        // Combines the same two fields that equals compares, which keeps hashCode consistent with
        // it.
        result = 31 * result + code;
        return result;
    }
}
