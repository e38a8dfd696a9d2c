package com.rentatix.aurasmasdk.http;

/**
 * An invalidGrantFound callback method
 * which is meant to be called whenever an invalid grant is found.
 *
 * <small>
 * Some object descriptions may also apply to objects that are under reorganization.<br/>
 * All methods and classes of this package are subject to change without notice.
 * </small>
 */
public interface InvalidGrantNotifier {

    /**
     * Client calls this after a request fails with INVALID_GRANT, ACCESS_TOKEN_IS_NULL or
     * REFRESH_TOKEN_IS_NULL.
     */
    void invalidGrantFound();

}
