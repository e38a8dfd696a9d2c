package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.util.List;

/**
 * List featured channels.
 */
public final class FeaturedService
{
    /**
     * Instances cannot be created outside this class.
     */
    private FeaturedService() {
        // Not implemented.
    }

    /**
     * Get the service.
     */
    public static FeaturedService getService(RentatixContext rentatixContext) throws RentatixException
    {
        // A null context is rejected with RENTATIX_CONTEXT_IS_NULL, as in the other services.
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        return null;
    }

    /**
     * List featured channels
     *
     * @param options options for the list
     * @param callback to receive result
     */

    public void listChannels(ListOptions options, ResultHandler<List<String>> callback)
    {

    }
}
