package com.rentatix.rentatix.interfaces;

/**
 * Takes the web pages that the AR screen's augmentations open, in place of the AR screen.
 */
public interface AugLoadUrlListener {

    /**
     * Whether it takes them.
     */
    boolean handlesUrl();
}
