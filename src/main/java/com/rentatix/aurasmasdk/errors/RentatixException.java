/*
 * Checked exception built around a RentatixErrorType. It takes its message and retry answer from
 * that constant and writes extras back onto it.
 */
package com.rentatix.aurasmasdk.errors;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

/**
 * Base class for Rentatix exceptions.
 */
@KeepBasicSDK
public class RentatixException extends Exception {
    private final RentatixErrorType errorType;

    public RentatixException(String extra, Throwable cause, RentatixErrorType errorType) {
        // The errorType must not be null, because its message is read here. For example, NOT_FOUND
        // with extra "id 7" gives "not_found: id 7", and with a null extra gives "not_found".
        super(extra!=null?errorType.getMessage() + ": " + extra : errorType.getMessage(), cause);
        this.errorType = errorType;
    }

    @KeepBasicSDK
    public boolean canRetry() {
        return errorType.shouldRetry();
    }

    @KeepBasicSDK
    public RentatixErrorType getErrorType() {
        return errorType;
    }

    public void putExtra(String extra){
        this.errorType.putExtra(extra);
    }

}
