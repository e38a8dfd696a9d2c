/*
 * Enumerates fill modes and parses their string names, falling back to Unknown.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.annotations.KeepPublicClassMembers;

@Keep @KeepPublicClassMembers
enum FillMode
{
    Unknown,
    AspectFill,
    AspectFit,
    Stretch;

    static FillMode getFillMode(String name) {
        // Matching is exact and case-sensitive: null or "AspectFill" yields Unknown.
        return "aspectFill".equals(name) ? FillMode.AspectFill : (
                "aspectFit".equals(name)  ? FillMode.AspectFit : (
                        "stretch".equals(name) ? FillMode.Stretch
                                : FillMode.Unknown));
    }
}
