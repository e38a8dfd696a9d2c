package com.rentatix.aurasmasdk;

import java.net.URL;

/**
 * Provides access to a help URL for the Rentatix SDK.
 */
public final class HelpService {
    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private HelpService() {
    }

    /**
     * Obtains the general help link.
     *
     * @return currently always null
     */
    public static URL getHelpLink() {
        return null;
    }

}
