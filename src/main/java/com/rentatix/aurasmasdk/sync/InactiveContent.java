/*
 * Holds id lists for auras, triggers and overlays read from JSON properties of the same names;
 * SyncResults uses one for deleted content and one for inactive content, and both sync tasks
 * remove entries by these ids.
 */
package com.rentatix.aurasmasdk.sync;

import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class InactiveContent extends JacksonConstructable {

    public List<String> auras;
    public List<String> triggers;
    public List<String> overlays;

    @JsonCreator
    public InactiveContent(
            @JsonProperty("auras") List<String> auras,
            @JsonProperty("triggers") List<String> triggers,
            @JsonProperty("overlays") List<String> overlays) {
        this.auras = auras;
        this.triggers = triggers;
        this.overlays = overlays;
    }

}
