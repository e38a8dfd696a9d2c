/*
 * Maps status strings to constants, matching without regard to case and falling back to Unknown.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;

@KeepFullSDK
public enum Status {
    @KeepFullSDK
    Unknown("unknown"),
    @KeepFullSDK
    Pending("pending"),
    @KeepFullSDK
    Complete("complete"),
    @KeepFullSDK
    Failed("failed");
    
    String name;
    
    Status(String name) {
        this.name = name;
    }
    
    /**
     * Null or unmatched input returns Unknown, never null. For example, "COMPLETE" gives Complete
     * and "done" gives Unknown.
     */
    public static Status fromString(String name) {
        if (name != null) {
            for (Status status : Status.values()) {
                if (status.name.equalsIgnoreCase(name)) {
                    return status;
                }
            }
        }
        
        return Status.Unknown;
    }
}
