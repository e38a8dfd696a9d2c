package com.rentatix.rentatix.exceptions;

/**
 * The device's location is not known.
 */
public class LocationNotFoundException extends Exception {

    public LocationNotFoundException() {
        super("No location fix");
    }
}
