package com.hp.linkreadersdk;

/**
 * Why a client authorisation failed.
 */
public enum ErrorCode {
    /** The portal refused the client id and secret. */
    INVALID_CREDENTIALS,
    /** The portal could not be reached. */
    NETWORK_ERROR,
    /** The portal answered with another error or a token it did not explain. */
    SERVER_ERROR
}
