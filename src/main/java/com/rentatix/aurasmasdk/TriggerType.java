/*
 * Pairs each trigger type with a short lower-case name and turns a name back into its constant,
 * ignoring case and falling back to Unknown.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.JniObject;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

/**
 * Describes the type of data or recognition a Trigger requires.
 */
@JniObject
@KeepFullSDK
public enum TriggerType {
    @KeepFullSDK Unknown("unknown"),
    @KeepFullSDK Visual("visual"),
    @KeepFullSDK Audio("audio"),
    @KeepFullSDK Geographic("geo");

    String name;

    TriggerType(String theName) {
        name = theName;
    }

    /**
     * Only the stored name is compared, so "GEO" gives Geographic, but "geographic" or null gives
     * Unknown.
     */
    public static TriggerType fromString(String str) {
        if (str != null) {
            for (TriggerType type : TriggerType.values()) {
                if (type.name.equalsIgnoreCase(str)) {
                    return type;
                }
            }
        }
        return Unknown;
    }
}
