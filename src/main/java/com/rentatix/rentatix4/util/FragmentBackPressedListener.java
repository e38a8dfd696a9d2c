package com.rentatix.rentatix4.util;

/**
 * Single-method callback, so it can be implemented inline by an anonymous class.
 */
public interface FragmentBackPressedListener {
    /**
     * Called when the fragment becomes live again
     */
    public void fragmentBecameLive();
}
