/*
 * Exception for a failed server reply. It keeps the raw error code, the description and the status
 * code, and uses getRentatixErrorTypeFromServerMessage to map the code to a RentatixErrorType. A
 * ConnectException describing the reply becomes the cause.
 */
package com.rentatix.aurasmasdk.errors;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

import java.net.ConnectException;

@KeepBasicSDK
public class RentatixServerException extends RentatixException {
    private final String error;
    private final String errorDescription;
    private final int statusCode;

    public RentatixServerException(String errorDescription, String error, int statusCode) {
        // For example, error "invalid_token", description "revoked" and status 401 give the type
        // INVALID_TOKEN, the message "invalid_token: revoked" and the cause text "Error code: 401,
        // message: revoked". An unknown code gives UNDEFINED and the message "Undefined: revoked".
        super(errorDescription,
                new ConnectException("Error code: "+statusCode+", message: " + errorDescription),
                RentatixErrorType.getRentatixErrorTypeFromServerMessage(error));
        this.error = error;
        this.errorDescription = errorDescription;
        this.statusCode = statusCode;
    }

    @KeepBasicSDK
    public String getError(){
        return error;
    }

    @KeepBasicSDK
    public String getErrorDescription(){
        return errorDescription;
    }

    @KeepBasicSDK
    public int getStatusCode(){
        return statusCode;
    }

}
