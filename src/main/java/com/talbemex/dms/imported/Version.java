/*
 * Exposes a fixed version string as a single public compile-time constant.
 */
package com.talbemex.dms.imported;

public class Version {
    public static final String VERSION_STRING = "2.7.2";
}
