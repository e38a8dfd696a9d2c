package com.rentatix.rentatix4.util;

/**
 * Globals for all Rentatix code
 *
 * Handy place to put little bits of code that can be used generally - e.g. standard list sizes
 * Note: this is not enums or interfaces - go put those in their own classes
 *
 */
public class RentatixGlobals {

    /**
     * Shared list sizes; changing one changes every list that uses it.
     */
    public static final int LARGE_LIST_NUM = 100;
    public static final int MEDIUM_LIST_NUM = 20;

}
