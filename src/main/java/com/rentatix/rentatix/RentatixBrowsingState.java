package com.rentatix.rentatix;

/**
 * What the AR view is doing, as it tells the browsing-state listener: nothing, looking for auras, or
 * showing one.
 */
public enum RentatixBrowsingState {
    IDLE,
    SEARCHING,
    VIEWING
}
