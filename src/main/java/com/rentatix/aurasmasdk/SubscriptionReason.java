/*
 * Converts subscription reasons to and from their JSON keys through Jackson, using one fixed key
 * table.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

@Keep
public enum SubscriptionReason {
    @Keep
    Unknown,
    @Keep
    User,
    @Keep
    Auto,
    @Keep
    Viewed,
    @Keep
    Studio;
    
    /**
     * Keys differ from the constant names: "nearby" maps to Auto, and Unknown has no key.
     */
    private static Map<String, SubscriptionReason> namesMap = new HashMap<String, SubscriptionReason>();
    static {
        namesMap.put("user", User);
        namesMap.put("nearby", Auto);
        namesMap.put("viewed", Viewed);
        namesMap.put("studio", Studio);
    }

    @JsonCreator
    @Keep
    public static SubscriptionReason forKey(String key) {
        // A key that is not in the table, or null, gives Unknown rather than null.
        return namesMap.containsKey(key) ? namesMap.get(key) : Unknown;
    }
    
    @JsonValue
    public String toValue() {
        // Reverse lookup by scanning the table. Unknown has no entry, so it serializes as null.
        for (Map.Entry<String, SubscriptionReason> entry : namesMap.entrySet()) {
            if (entry.getValue() == this) {
                return entry.getKey();
            }
        }
        
        return null;
    }
}
