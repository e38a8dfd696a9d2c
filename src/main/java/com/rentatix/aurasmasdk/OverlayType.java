/*
 * Lists overlay kinds, each paired with an integer code and a lowercase string name, with a lookup
 * by either one that falls back to Unknown.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.JniObject;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

@KeepFullSDK
@JniObject
public enum OverlayType {
    @KeepFullSDK
    Unknown (0, "unknown"),
    @KeepFullSDK
    Empty (11, "empty"),
    @KeepFullSDK
    Image (1, "image"),
    @KeepFullSDK
    Video (2, "video"),
    @KeepFullSDK
    Animation (6, "animation"),
    @KeepFullSDK
    Model (8, "modelagf"),
    @KeepFullSDK
    Web (10, "web"),
    @KeepFullSDK
    Audio (12, "audio"),
    @KeepFullSDK
    Script (13, "script");

    private final int cVal;
    final String name;

    OverlayType(final int cValInt, final String name) {
        cVal = cValInt;
        this.name = name;
    }

    /**
     * Linear scan over values(); a code no constant has, such as 3, gives Unknown.
     */
    public static OverlayType getFromCVal(final int val) {
        for (OverlayType type : values()) {
            if (type.cVal == val) {
                return type;
            }
        }
        return Unknown;
    }

    /**
     * Matches the string names, not the constant names, ignoring case: "MODELAGF" gives Model,
     * while "model" or null gives Unknown.
     */
    public static OverlayType fromString(final String value) {
        if (value != null) {
            for (OverlayType type : values()) {
                if (type.name.equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return Unknown;
    }

    public int getcVal() {
        return cVal;
    }
}
