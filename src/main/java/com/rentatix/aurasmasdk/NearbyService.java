package com.rentatix.aurasmasdk;

import android.location.Location;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.util.List;

/**
 * The NearbyService is meant to give information about Auras near a given physical location.
 */
public final class NearbyService {

    /**
     * Private so no instances are created outside this class.
     */
    private NearbyService() {
    }

    /**
     * Obtains an instance of NearbyService.
     *
     * @param rentatixContext the RentatixContext associated actively logged in user
     * @return currently always null
     * @throws RentatixException if rentatixContext is null
     */
    public static NearbyService getService(RentatixContext rentatixContext) throws RentatixException {
        // A null context throws with RENTATIX_CONTEXT_IS_NULL before anything else, matching the
        // other services' getService; a non-null context returns null.
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }
        return null;
    }

    /**
     * Meant to list Auras that are located nearby; currently does nothing and never calls the callback.
     *
     * @param queryLocation the reference location to search around
     * @param queryRange    the distance around the queryLocation to search for Auras
     * @param listOptions   the listing options that define whether or not to pre-fetch content, paginating list results, etc.
     * @param callback      the result callback for a list of Aura ids
     */
    public void listNearbyAuras(Location queryLocation, Range queryRange, ListOptions listOptions, ResultHandler<List<String>> callback) {
    }
}
