package com.hp.linkreadersdk.utils;

public class HttpStatusValidator {

    /**
     * Client and server errors, 400 and above.
     */
    public static boolean isErrorStatus(int statusCode) {
        return statusCode >= 400;
    }
}
