package com.rentatix.aurasmasdk.jackson;

import com.rentatix.aurasmasdk.Overlay;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class representing a document containing all the data about an
 * Rentatix Overlay
 */
public class OverlayIdRevDoc extends IdRevDoc<Overlay> {

    private Overlay doc;

    /**
     * Jackson fills this from the "id", "rev" and "doc" fields; doc is null when that field is
     * absent.
     */
    @JsonCreator
    public OverlayIdRevDoc(@JsonProperty("id") String id,
                           @JsonProperty("rev") String rev,
                           @JsonProperty("doc") Overlay doc) {
        super(id, rev);
        this.doc = doc;
    }

    @Override
    public Overlay getDoc() {
        return doc;
    }
}
