package com.rentatix.rentatix.exceptions;

/**
 * A failure that the user is told of with one of the app's strings, given by its resource id.
 */
public class RentatixNumberedException extends Exception {

    private final int stringId;

    public RentatixNumberedException(int stringId) {
        super("string resource " + stringId);
        this.stringId = stringId;
    }

    public final int getStringId() {
        return stringId;
    }
}
