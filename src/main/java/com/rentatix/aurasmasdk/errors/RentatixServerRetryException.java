package com.rentatix.aurasmasdk.errors;

/**
 * Provides access to the time suggested to retry a request after a
 * ServerRetryLater error.
 * A negative value means it is indefinite.<br/><br/>
 * <small>
 * Some object descriptions may also apply to objects that are under reorganization.<br/>
 * All methods and classes of this package are subject to change without notice.
 * </small>
 */
public class RentatixServerRetryException
        extends RentatixServerException {

    /** The suggested retry time in seconds. Or -1 if the wait is indefinite. */
    private final int retryTime;

    /**
     * Creates a new RentatixServerRetryException.
     * @param retryTimeSecs - The time, in seconds, to retry the request.
     * A negative value means it is indefinite.
     * @param error - The error returned by the server or null if there is none.
     * @param errorDescription - Description of the error reported by the server
     * or null if there is none.
     * @param responseCode - The HTTP response code sent by the server on error
     * or zero if there was none.
     */
    public RentatixServerRetryException( final int retryTimeSecs,
            final String errorDescription, final String error,
            final int responseCode ) {
        // The superclass receives the description first and the error second, in the order this
        // constructor declares them.
        super( errorDescription, error, responseCode );
        retryTime = retryTimeSecs;
    }

    /**
     * Returns the suggested timeout.
     * @return - The suggested retry time in seconds.<br/>
     * Or -1 if the wait is indefinite.
     */
    // Note: we aren't checking for negative retry times.
    public int getRetryTime() {
        // The value is returned as passed in, so callers should treat any negative value as
        // indefinite, not only -1.
        return retryTime;
    }
}
