package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * Provides the ability to identify what type of object is being managed via the SDK.
 */
@KeepFullSDK
public enum ObjectType {
    @KeepFullSDK
    Unknown("unknown"),
    @KeepFullSDK
    Aura("aura"),
    @KeepFullSDK
    Channel("channel");

    /**
     * Lowercase name that fromString matches against, not the constant's own name.
     */
    final String name;

    private ObjectType(String string) {
        name = string;
    }

    /**
     * Matches case-insensitively, so "AURA" gives Aura; null or an unmatched string gives Unknown.
     */
    public static ObjectType fromString(String text) {
        ObjectType theObjectType = Unknown;

        if (text != null) {
            for (ObjectType type : ObjectType.values()) {
                if (type.name.equalsIgnoreCase(text)) {
                    theObjectType = type;
                }
            }
        }
        return theObjectType;
    }
}
