package com.rentatix.rentatix2.exceptions;

/**
 * A grid was asked for its content before it was given a data source.
 */
public class NullAdapterException extends RuntimeException {

    public NullAdapterException(String view) {
        super(view + " has no adapter");
    }
}
