package com.talbemex.dms.readers;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * Thrown by the readers when they are given arguments they cannot work with, or a module is missing. The message is
 * meant for the user.
 */
public class ReaderException extends Exception {

    /**
     * @param stringResId Id of the string resource holding the message.
     */
    public ReaderException(int stringResId) {
        super(SdkInitProvider.getAppContext().getString(stringResId));
    }

    public ReaderException(String message) {
        super(message);
    }
}
