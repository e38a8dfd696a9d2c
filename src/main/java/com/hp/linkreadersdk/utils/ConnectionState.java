package com.hp.linkreadersdk.utils;

import javax.inject.Inject;

/**
 * Named in the library's module; no code of the library asks it for the connection yet.
 */
public class ConnectionState {

    @Inject
    public ConnectionState() {
    }
}
