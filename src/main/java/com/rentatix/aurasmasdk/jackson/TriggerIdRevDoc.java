package com.rentatix.aurasmasdk.jackson;

import com.rentatix.aurasmasdk.Trigger;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class representing a document containing all the data about an
 * Rentatix Trigger
 */
public class TriggerIdRevDoc extends IdRevDoc<Trigger> {

    private Trigger doc;

    /**
     * Jackson fills this from the "id", "rev" and "doc" fields; doc is null when that field is
     * absent.
     */
    @JsonCreator
    public TriggerIdRevDoc(@JsonProperty("id") String id,
                           @JsonProperty("rev") String rev,
                           @JsonProperty("doc") Trigger doc) {
        super(id, rev);
        this.doc = doc;
    }

    @Override
    public Trigger getDoc() {
        return doc;
    }
}
