package com.rentatix.rentatix2.organizer;

/**
 * What the Explore grid shows: recent auras, featured channels or viewed auras.
 */
public enum FilterMode {
    AURAS,
    FEATURED,
    VIEWED
}
