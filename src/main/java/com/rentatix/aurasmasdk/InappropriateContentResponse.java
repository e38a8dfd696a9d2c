/*
 * Carries the id and flagged state from a JSON reply, built by Jackson through the annotated
 * constructor.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@KeepFullSDK
public class InappropriateContentResponse extends JacksonConstructable {

    final String id;
    final boolean flagged;

    @JsonCreator
    public InappropriateContentResponse(@JsonProperty("id") String id, @JsonProperty("flagged") Boolean flagged) {
        this.id = id;
        // A missing or null flagged value becomes false, so unboxing never throws.
        this.flagged = flagged == null ? false : flagged;
    }
}
