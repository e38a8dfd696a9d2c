package com.rentatix.rentatix.exceptions;

import android.content.Context;

/**
 * A failure that the user is told of with one of the app's strings, given by its resource id.
 */
public class RentatixNumberedException extends Exception {

    private final int stringId;

    public RentatixNumberedException(int stringId) {
        super("string resource " + stringId);
        this.stringId = stringId;
    }

    /**
     * The string's text is the exception's message.
     */
    public RentatixNumberedException(Context context, int stringId) {
        super(context.getString(stringId));
        this.stringId = stringId;
    }

    public final int getStringId() {
        return stringId;
    }

    public final int getMessageId() {
        return getStringId();
    }
}
