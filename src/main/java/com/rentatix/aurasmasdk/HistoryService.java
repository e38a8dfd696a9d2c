package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.util.List;

/**
 * The HistoryService is meant to give access to the user's history of activity within the Rentatix SDK.
 */
public final class HistoryService {
    /**
     * Private so no instances are created outside this class.
     */
    private HistoryService() {
    }

    /**
     * Obtains an instance of HistoryService.
     *
     * @param rentatixContext the RentatixContext associated actively logged in user
     * @return currently always null
     * @throws RentatixException if rentatixContext is null
     */
    public static HistoryService getService(RentatixContext rentatixContext) throws RentatixException {
        // The null check runs before the null return, so a null context still throws with
        // RENTATIX_CONTEXT_IS_NULL instead of being accepted.
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"),
                    RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        return null;
    }

    /**
     * Meant to list the IDs of the Auras the user has seen previously; currently does nothing and
     * never calls the callback.
     *
     * @param options  The ListOptions to define certain characteristics of the list and how the ListResult is returned
     * @param callback A ResultHandler for a List of Aura IDs
     */
    public void listAuras(ListOptions options, ResultHandler<List<String>> callback) {
    }
}
